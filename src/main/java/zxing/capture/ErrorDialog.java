/*
 * Shows an alert built from ErrorStrings with one positive button. Pressing the button dismisses
 * the dialog and then calls the optional RefreshListener, and a null listener just closes it.
 * refresh runs only from that button.
 */
package zxing.capture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import strings.ErrorStrings;

public class ErrorDialog {

    public interface RefreshListener {
        void refresh();
    }

    public void show2(Context context, final RefreshListener listener) {

        new AlertDialog.Builder(context)
                .setTitle(ErrorStrings.title)
                .setMessage(ErrorStrings.message)
                .setPositiveButton(ErrorStrings.positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.refresh();
                        }
                    }
                }).show();
    }

}
