/*
 * Closes the delete confirmation dialog when the user cancels, without deleting the file or
 * changing any list state.
 */
package com.jalnevio.se;

import android.content.DialogInterface;

/**
 * 取消删除
 */
class CancelDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener clickListener;

    CancelDeleteListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
