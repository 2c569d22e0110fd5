/*
 * Extends the message dialog builder so that create() also shows a check box and a tip line, and
 * the tip text follows the box, switching between two strings each time the box changes. The
 * parent's create() must run first, since it inflates the shared layout in which the box and tip
 * are then found. After create(), isCheckBoxChecked() reads the live box of the most recently
 * built dialog.
 */
package app.loading;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalnevio.se.R;

/**
 * A message dialog with a check box under the message; the tip below it tells what the box's
 * state means.
 */
public class DialogHelper {
    /**
     * Keeps every setter of the parent; the three new texts take effect only when create() runs.
     */
    public static class DialogHelperBuilder extends MessageDialog.MessageDialogBuilder {
        private String checkBoxText;
        private String tipText;
        private String secondaryTipText;
        /**
         * Set only by create() and replaced on each call, so it points at the box of the newest
         * dialog; null before the first create().
         */
        private CheckBox checkBox;

        public DialogHelperBuilder(Context context) {
            super(context);
        }

        public DialogHelperBuilder setCheckBoxText(String text) {
            this.checkBoxText = text;
            return this;
        }

        public DialogHelperBuilder setTipText(String text) {
            this.tipText = text;
            return this;
        }

        public DialogHelperBuilder setSecondaryTipText(String text) {
            this.secondaryTipText = text;
            return this;
        }

        /**
         * Returns false until create() has run, then the box's current state, so call it from a
         * button listener or later.
         */
        public boolean isCheckBoxChecked() {
            return checkBox != null && checkBox.isChecked();
        }

        @Override
        public MessageDialog create() {
            // Must come first: super.create() inflates layout, and the lookups below would find no
            // views without it.
            MessageDialog dialog = super.create();
            checkBox = layout.findViewById(R.id.cbCheck);
            final TextView tipView = layout.findViewById(R.id.tvTip);
            // Both views are made visible here, whatever visibility the layout gives them.
            checkBox.setVisibility(View.VISIBLE);
            tipView.setVisibility(View.VISIBLE);
            checkBox.setText(checkBoxText);
            // The tip starts with the secondary text whatever state the box starts in, and changes
            // only when that state changes.
            tipView.setText(secondaryTipText);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Checked shows tipText and unchecked shows secondaryTipText; a text that was
                    // never set shows an empty line.
                    tipView.setText(checked ? tipText : secondaryTipText);
                }
            });
            return dialog;
        }
    }
}
