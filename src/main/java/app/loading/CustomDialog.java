/*
 * The builder collects a title, a content view with its height and up to three buttons, and
 * create() lays them into dialog_custom. Button slots are kept by index (0 negative, 1 neutral, 2
 * positive) in two parallel arrays, and create() walks all three, hiding any slot with no text. A
 * click only calls the slot's listener with the dialog and the matching DialogInterface constant.
 */
package app.loading;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalnevio.se.R;

/**
 * Dialog with a title, a content view and up to three buttons; a button runs its listener, which
 * closes the dialog itself when it should.
 */
public class CustomDialog extends Dialog {
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class DialogBuilder {
        private final Context context;
        private String title;
        private View contentView;
        /**
         * Applies only to the content view; it is WRAP_CONTENT unless set.
         */
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        /**
         * A null text at an index means that button is hidden.
         */
        private final String[] texts = new String[3];
        private final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];

        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public DialogBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        public DialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            // The negative and positive buttons take a string resource, the neutral one a plain
            // text.
            return setButton(0, context.getString(textId), listener);
        }

        public DialogBuilder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            return setButton(1, text, listener);
        }

        public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(2, context.getString(textId), listener);
        }

        /**
         * Setting a slot twice keeps the last text and listener.
         */
        private DialogBuilder setButton(int index, String text, DialogInterface.OnClickListener listener) {
            texts[index] = text;
            listeners[index] = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context, R.style.MessageDialog);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
            TextView titleView = layout.findViewById(R.id.tvTitle);
            // With no title set, the title view is hidden rather than shown empty.
            if (title == null) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
            }
            // The content view fills the width at the builder's height; without one, the content
            // area stays empty.
            if (contentView != null) {
                ((FrameLayout) layout.findViewById(R.id.layContent)).addView(contentView,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            }
            // ids and which follow the same slot order as texts and listeners.
            int[] ids = {R.id.btnNegative, R.id.btnNeutral, R.id.btnPositive};
            int[] which = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
            for (int i = 0; i < 3; i++) {
                TextView button = layout.findViewById(ids[i]);
                if (texts[i] == null) {
                    button.setVisibility(View.GONE);
                    continue;
                }
                final int index = i;
                button.setText(texts[i]);
                // which[index] turns the slot into the DialogInterface constant, so one shared
                // listener can tell the buttons apart; for example, slot 2 reports
                // BUTTON_POSITIVE.
                button.setOnClickListener(v -> listeners[index].onClick(dialog, which[index]));
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
