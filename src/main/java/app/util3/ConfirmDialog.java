/*
 * Builds a themed confirmation dialog from the confirm_dialog layout. The Builder's setters record
 * the message and the positive and negative button texts and listeners. create() then inflates the
 * layout, hides the message, buttons and divider whose texts are unset, attaches click handlers to
 * buttons that have listeners, and installs the inflated view as the dialog's content. Setters
 * must run before create(), since create() reads the fields only once.
 */
package app.util3;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import lib.R;

public class ConfirmDialog extends Dialog {

	public ConfirmDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		private OnClickListener positiveListener;
		private OnClickListener negativeListener;
		private TextView messageView;
		private TextView positiveButton;
		/**
		 * Defaults to false; while it is false, create() makes the close button invisible.
		 */
		private boolean closeable = false;

		/**
		 * Set by create() and read by the click handlers, so they act on the dialog returned by
		 * the most recent create().
		 */
		private ConfirmDialog dialog;

		public Builder(Context context) {
			this.context = context;
		}

		public ConfirmDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			dialog = new ConfirmDialog(context, R.style.confirm_dialog);
			// Content is set again at the end with the separately inflated layout, which is the
			// one the rest of this method configures, so that view is what the dialog shows.
			dialog.setContentView(R.layout.confirm_dialog);

			// Inflated with no parent, so its root's layout params are not applied.
			View layout = inflater.inflate(R.layout.confirm_dialog,
					null);
			messageView = (TextView) layout
					.findViewById(R.id.message);
			positiveButton = (TextView) layout
					.findViewById(R.id.positive_button);

			// set the message
			if (message == null) {
				// GONE removes the message from the layout entirely instead of leaving an empty
				// gap.
				messageView.setVisibility(View.GONE);
			} else {
				messageView.setText(message);
			}

			if (closeable) {
				layout.findViewById(R.id.close_button).setVisibility(View.VISIBLE);
				layout.findViewById(R.id.close_button).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dialog.dismiss();

							}
						});
			} else {
				// INVISIBLE hides the button but keeps its space, unlike GONE.
				layout.findViewById(R.id.close_button).setVisibility(
						View.INVISIBLE);
			}

            // set the positive button
            if (null != positiveText) {
                ((TextView) layout.findViewById(R.id.positive_button))
                        .setText(positiveText);
                // With text but no listener, the button is shown without a click handler and does
                // not dismiss the dialog.
                if (positiveListener != null) {
                    layout.findViewById(R.id.positive_button)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        positiveListener.onClick(
                                                dialog,
                                                DialogInterface.BUTTON_POSITIVE);
                                        // Dismissal happens only after the listener returns
                                        // normally.
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                    }

                                }
                            });
                }
            } else {
                positiveButton.setVisibility(View.GONE);
            }

            if (null != negativeText) {
                ((TextView) layout.findViewById(R.id.negative_button))
                        .setText(negativeText);
                if (negativeListener != null) {
                    layout.findViewById(R.id.negative_button)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Unlike the positive button, this does not dismiss the
                                    // dialog; the listener must do so if needed.
                                    negativeListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.negative_button).setVisibility(View.GONE);
            }

            // The divider belongs between two buttons, so it is hidden when either text is
            // missing; for example, setting only a positive text leaves one button and no divider.
            if (null == negativeText || null == positiveText) {
                layout.findViewById(R.id.button_divider).setVisibility(View.GONE);
            }

            // A null title leaves whatever text the layout defines.
            if (null != title) {
                ((TextView) layout.findViewById(R.id.title)).setText(title);
            }

            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * Setters return the Builder for chaining; a null message hides the message view.
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * A null text hides this button; the listener is stored even when it is null.
         */
        public Builder setNegativeButton(String negativeText,
                                         android.content.DialogInterface.OnClickListener listener) {
            this.negativeText = negativeText;
            this.negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveText,
                                         android.content.DialogInterface.OnClickListener listener) {
            this.positiveText = positiveText;
            this.positiveListener = listener;
            return this;
        }

    }
}
