/*
 * A dialog in the MessageDialog style whose whole content is the view given to the builder. The
 * builder only stores the settings, and create() makes a new dialog from them on each call.
 */
package app.loading;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.jalnevio.se.R;

/**
 * Dialog that shows the calculator keypad given as its content view.
 */
public class CalculatorDialog extends Dialog {
    public CalculatorDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class CalculatorDialogBuilder {
        private final Context context;
        private View contentView;
        /**
         * Defaults to false, so unless set otherwise the dialog ignores the back key and touches
         * outside it.
         */
        private boolean cancelable;

        public CalculatorDialogBuilder(Context context) {
            this.context = context;
        }

        public CalculatorDialogBuilder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public CalculatorDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CalculatorDialog create() {
            CalculatorDialog dialog = new CalculatorDialog(context, R.style.MessageDialog);
            dialog.setContentView(contentView);
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
