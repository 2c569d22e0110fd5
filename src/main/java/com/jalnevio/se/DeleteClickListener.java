/*
 * Opens the delete confirmation dialog for one row of the recording list. Before showing the
 * dialog it records the row's file as the adapter's selectedFile, which is where
 * ConfirmDeleteListener finds it. This listener is passed to both dialog buttons so they can reach
 * the adapter and the row position.
 */
package com.jalnevio.se;

import app.loading.MessageDialog;
import app.util2.PhoneUtils;

import android.view.View;

/**
 * 删除点击事件
 */
class DeleteClickListener implements View.OnClickListener {
    final SoundManageActivity.RecordAdapter adapter;
    /**
     * The row index is fixed when the row is bound; ConfirmDeleteListener uses it as the scroll
     * position if deletion fails.
     */
    final int position;

    DeleteClickListener(SoundManageActivity.RecordAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View object) {
        if (PhoneUtils.isNotFastClick()) {
            // The file is looked up again at click time from the adapter's current list.
            adapter.selectedFile = adapter.files.get(position);
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(adapter.activity);
            builder.setMessage("是否确认删除录音文件\n“" + adapter.selectedFile.getName() + "”？");
            builder.setPositiveButton("确认删除", new ConfirmDeleteListener(this));
            builder.setNegativeButton("取消", new CancelDeleteListener(this));
            builder.create().show();
        }
    }
}
