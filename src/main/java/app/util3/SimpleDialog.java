/*
 * Builds a themed dialog that shows a single message from the simple_dialog layout; the Builder
 * records the message, and create() inflates the layout, sets its text and installs it as the
 * dialog's content.
 */
package app.util3;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lib.R;

public class SimpleDialog extends Dialog {

	public SimpleDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {

		private Context context;
		private String message;
		/**
		 * Only tested for null in create(); when it is set, a key listener that returns false is
		 * installed.
		 */
		private DialogInterface.OnKeyListener keyListener;

		public Builder(Context context) {
			this.context = context;
		}

		public SimpleDialog create() {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme

			final SimpleDialog dialog = new SimpleDialog(context,
					R.style.simple_dialog);
			View layout = inflater.inflate(R.layout.simple_dialog,
					null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// set the message
			((TextView) layout.findViewById(R.id.dialog_message))
					.setText(message);
			// set the key listener
			if (keyListener != null) {
				// Returning false leaves every key, including back, to the dialog's default
				// handling.
				dialog.setOnKeyListener(new OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return false;
					}
				});
			}
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * A null message shows as empty text in the TextView.
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}
	}
}
