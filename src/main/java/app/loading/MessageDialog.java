/*
 * Builds a themed Dialog from an inflated layout: the builder stores the title, message, button
 * texts, listeners and flags, and create() applies them all to a new view tree in one pass. Inside
 * create() the order is fixed: inflate, fill the title and message, wire the two buttons, insert
 * the optional import options, set the content view, then set up line spacing and a countdown that
 * starts once the dialog is shown. Views from the latest create() stay reachable through the
 * builder, so the option getters read live state after the dialog is built. Builder adds only a
 * one-button shorthand.
 */
package app.loading;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalnevio.se.R;

/**
 * Message dialog with a title, a message and up to two buttons. A button runs its listener and
 * then closes the dialog, unless setAutoDismiss(false) was called.
 */
public class MessageDialog extends Dialog {
    /**
     * theme is the style resource handed to Dialog; create() always passes R.style.MessageDialog.
     */
    public MessageDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class MessageDialogBuilder {
        protected Context context;
        /**
         * Protected so subclasses can look up their own views after super.create(); it is
         * reassigned on every create(), so it holds the latest dialog's views.
         */
        protected View layout;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * Defaults: the back key cancels, a touch outside does not, and a button click closes the
         * dialog.
         */
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = false;
        private boolean autoDismiss = true;

        public MessageDialogBuilder(Context context) {
            this.context = context;
        }

        public MessageDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MessageDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public MessageDialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public MessageDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public MessageDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public MessageDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public MessageDialogBuilder setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public MessageDialog create() {
            final MessageDialog dialog = new MessageDialog(context, R.style.MessageDialog);
            // Inflated without a parent; the views are found through this root and the root then
            // becomes the content view.
            layout = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
            TextView titleView = layout.findViewById(R.id.tvTitle);
            // A null title hides the title view instead of showing it empty; the message has no
            // such check.
            if (title == null) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
            }
            ((TextView) layout.findViewById(R.id.tvMessage)).setText(message);
            // Each button is hidden when its text is null, so setting neither leaves the dialog
            // with no buttons.
            bindButton(dialog, (TextView) layout.findViewById(R.id.btnPositive), positiveText, positiveListener,
                    DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, (TextView) layout.findViewById(R.id.btnNegative), negativeText, negativeListener,
                    DialogInterface.BUTTON_NEGATIVE);
            // Runs before setContentView, so the options view is already inside layout when the
            // dialog shows it.
            addImportOptions();
            dialog.setContentView(layout);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            // Called after the buttons are bound, so the countdown's performClick goes through the
            // click handler set in bindButton.
            applyCountdown(dialog, layout.findViewById(R.id.tvMessage), layout.findViewById(R.id.btnPositive));
            return dialog;
        }

        private void bindButton(final MessageDialog dialog, TextView button, String text,
                                final DialogInterface.OnClickListener listener, final int which) {
            // A null text hides the button, and any listener passed with it is never called.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listener still lets the click close the dialog.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                    // autoDismiss is read from the builder at click time, so calling
                    // setAutoDismiss after create() still changes how this dialog's buttons
                    // behave.
                    if (autoDismiss) {
                        dialog.dismiss();
                    }
                }
            });
        }

        /**
         * 0 by default, which means no countdown; only a positive value starts one.
         */
        private int countdown;
        private boolean autoConfirm;
        private boolean multiLineMessage;

        /** Seconds shown on the positive button, counting down while the dialog is open. */
        public MessageDialogBuilder setCountdown(int countdown) {
            this.countdown = countdown;
            return this;
        }

        /** With a countdown, the positive button is pressed when it reaches 0. */
        public MessageDialogBuilder setAutoConfirm(boolean autoConfirm) {
            this.autoConfirm = autoConfirm;
            return this;
        }

        /** Spaces the lines of a message of several lines. */
        public MessageDialogBuilder setMultiLineMessage(boolean multiLineMessage) {
            this.multiLineMessage = multiLineMessage;
            return this;
        }

        private void applyCountdown(final MessageDialog dialog, TextView messageView, final TextView positive) {
            if (multiLineMessage) {
                messageView.setLineSpacing(0, 1.3f);
            }
            // There is no countdown without a positive button, since the number is shown on that
            // button.
            if (countdown <= 0 || positiveText == null) {
                return;
            }
            // A one-element array lets the Runnable change the count, which it could not do with a
            // captured local int.
            final int[] left = {countdown};
            positive.setText(positiveText + "(" + left[0] + ")");
            // Example with countdown 3 and text OK: the button reads OK(3); ticks at 1, 2 and 3
            // seconds after showing set OK(2), OK(1), then plain OK, and with autoConfirm they
            // then click it.
            final Runnable tick = new Runnable() {
                @Override
                public void run() {
                    // Ends the chain once the dialog is closed, so no further ticks are posted and
                    // auto-confirm cannot fire on a hidden dialog.
                    if (!dialog.isShowing()) {
                        return;
                    }
                    left[0]--;
                    if (left[0] > 0) {
                        positive.setText(positiveText + "(" + left[0] + ")");
                        // Reposts itself each second until the count reaches 0; nothing is posted
                        // after that, so the chain stops.
                        positive.postDelayed(this, 1000);
                    } else {
                        positive.setText(positiveText);
                        if (autoConfirm) {
                            // performClick runs the same handler as a tap: the positive listener,
                            // then dismissal when autoDismiss is set.
                            positive.performClick();
                        }
                    }
                }
            };
            // The first tick is posted only when the dialog is shown, so time before show() does
            // not count down.
            dialog.setOnShowListener(d -> positive.postDelayed(tick, 1000));
        }

        private boolean showCheckRoot;
        private boolean showRandom;
        /**
         * The inflated options view; it stays null unless create() ran with showCheckRoot or
         * showRandom set, and while it is null the getters below return false or 0.
         */
        private View options;

        /** Offers a box that leaves out numbers imported in the last days (getImportOption). */
        public MessageDialogBuilder setShowCheckRoot(boolean showCheckRoot) {
            this.showCheckRoot = showCheckRoot;
            return this;
        }

        /** Offers a box that shuffles the numbers' order. */
        public MessageDialogBuilder setShowRandom(boolean showRandom) {
            this.showRandom = showRandom;
            return this;
        }

        public boolean isCheckRoot() {
            return options != null && ((android.widget.CheckBox) options.findViewById(R.id.cbCheckRoot)).isChecked();
        }

        public boolean isRandom() {
            return options != null && ((android.widget.CheckBox) options.findViewById(R.id.cbRandom)).isChecked();
        }

        /** The days of the repeat check; 0 when none are typed. */
        public int getImportOption() {
            // An empty field gives 0, the same as having no options view; text that is not an
            // integer makes parseInt throw NumberFormatException.
            String days = options == null ? "" : ((TextView) options.findViewById(R.id.etRepeatDays)).getText().toString();
            return days.isEmpty() ? 0 : Integer.parseInt(days);
        }

        private void addImportOptions() {
            if (!showCheckRoot && !showRandom) {
                return;
            }
            // The cast requires the layout's root to be a ViewGroup, since the options are added
            // into it.
            android.view.ViewGroup root = (android.view.ViewGroup) layout;
            // Inflated with root to get layout params but not attached, so addView below decides
            // its position.
            options = LayoutInflater.from(context).inflate(R.layout.dialog_import_options, root, false);
            // An option whose flag is off is hidden, not removed, so its views still exist for the
            // getters.
            options.findViewById(R.id.layCheckRoot).setVisibility(showCheckRoot ? View.VISIBLE : View.GONE);
            options.findViewById(R.id.cbRandom).setVisibility(showRandom ? View.VISIBLE : View.GONE);
            // Index childCount - 1 puts the options just before the root's last child: with 4
            // children it goes in at index 3, ahead of the old last one.
            root.addView(options, root.getChildCount() - 1);
        }
    }

    /**
     * The same dialog; setButton gives it a single button.
     */
    public static class Builder extends MessageDialogBuilder {
        public Builder(Context context) {
            super(context);
        }

        /**
         * Sets only the positive button; the negative stays null and hidden unless
         * setNegativeButton is also called.
         */
        public Builder setButton(String text, DialogInterface.OnClickListener listener) {
            setPositiveButton(text, listener);
            return this;
        }
    }
}
