/*
 * Handles the confirm button of the delete dialog by deleting the file that DeleteClickListener
 * stored in the adapter, then reloading the activity's list. On success the name is dropped from
 * the activity's newline-separated deletedNames list. On failure the name is added to that list
 * and a toast is shown. Either way the list is written back to Delete.txt, but only when it
 * actually changed.
 */
package com.jalnevio.se;

import android.content.DialogInterface;
import android.widget.Toast;

import app.util2.FileUtils;
import app.util2.ToastUtils;

/**
 * 确认删除
 */
class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener clickListener;

    ConfirmDeleteListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The name is read before delete() because the name-list updates below need it in both
        // branches.
        String fileName = clickListener.adapter.selectedFile.getName();
        if (clickListener.adapter.selectedFile.delete()) {
            // The deleted row no longer exists, so the rebuilt list goes back to the top.
            clickListener.adapter.activity.scrollPosition = 0;
            // 删除成功，从文本文件中删除相应的记录
            if (clickListener.adapter.activity.deletedNames.contains(fileName)) {
                // Removing a middle entry leaves an empty line that replaceAll closes up, e.g.
                // "a\nb\nc" minus "b" gives "a\n\nc" and then "a\nc".
                clickListener.adapter.activity.deletedNames = clickListener.adapter.activity.deletedNames.replace(fileName, "").replaceAll("\n\n", "\n");
                FileUtils.writeTextFile(clickListener.adapter.activity.deletedNames, SoundManageActivity.CONFIG_DIR_PATH, "Delete.txt");
            }
        } else {
            clickListener.adapter.activity.scrollPosition = clickListener.position; // 删除失败，保持当前位置
            // 删除失败，手动删除，记录下来
            if (!clickListener.adapter.activity.deletedNames.contains(fileName)) {
                // Appending to an empty list gives "\nx"; the leading newline is trimmed when the
                // activity next reads Delete.txt.
                clickListener.adapter.activity.deletedNames = clickListener.adapter.activity.deletedNames + "\n" + fileName;
                FileUtils.writeTextFile(clickListener.adapter.activity.deletedNames, SoundManageActivity.CONFIG_DIR_PATH, "Delete.txt");
            }
            ToastUtils.createInfoToast(clickListener.adapter.activity, "APP没有删除文件的权限！", Toast.LENGTH_SHORT, true).show();
        }
        // Rescans in both branches, so the row disappears or gets its "已删除" flag.
        clickListener.adapter.activity.loadRecords();
    }
}
