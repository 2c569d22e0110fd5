/*
 * Offers three clean-up routes: two rows open other screens for selective deletion of quick-dial
 * or track records, and the third wipes everything after two confirmation dialogs. The wipe runs
 * on a background thread behind a loading dialog that cannot be cancelled. That thread clears all
 * data, recomputes totals for each listed key and vacuums the database. Back on the UI thread it
 * sets the track-reload flag and reports completion.
 */
package com.jalnevio.se;

import app.dao.TrackDao;
import app.loading.LoadingDialog;
import app.loading.MessageDialog;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 数据清理页面
 */
public class DataCleanActivity extends AppCompatActivity {

    /**
     * 显示第二次确认清除对话框
     */
    private void showClearConfirmDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setTitle("确认要清除吗？");
        builder.setMessage("确认后，速拨、我的线索和我的客户的所有数据都将删除，且数据无法恢复 \n\n" +
                "为避免误操作，请再次确认！");

        // This is the second confirmation, reached only from showFinalConfirmDialog, so deletion
        // starts only after the user has confirmed twice.
        builder.setPositiveButton("确认清除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //显示进度框
                LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(DataCleanActivity.this);
                loadBuilder.setMessage("正在清除数据...");
                final LoadingDialog loadingDialog = loadBuilder.create();
                // The progress dialog cannot be cancelled, so the user cannot dismiss it while the
                // thread is still deleting.
                loadingDialog.setCancelable(false);
                loadingDialog.show();
                // The database work runs off the main thread, and the loading dialog stays up
                // until clearDone dismisses it.
                new Thread(() -> {
                    //删除数据
                    TrackDao dataDao = new TrackDao(DataCleanActivity.this);
                    dataDao.clearAllData();
                    //刷新数据
                    dataDao.refreshTrackTotals("quick");
                    dataDao.refreshTrackTotals("8b9d5fc3");
                    dataDao.refreshTrackTotals("8389e165");
                    dataDao.refreshTrackTotals("282c453c");
                    dataDao.refreshTrackTotals("369cf1c0");
                    dataDao.refreshTrackTotals("0ed76aa5");
                    //释放数据库
                    dataDao.vacuumDatabase();
                    //清理完毕
                    runOnUiThread(() -> clearDone(loadingDialog));
                }).start();
            }

            /**
             * 清理完毕
             * @param loadingDialog 进度框
             */
            private void clearDone(LoadingDialog loadingDialog) {
                //通知重新加载用户数据
                LoginPrefs.setReloadTrack(DataCleanActivity.this, true);
                //关闭当前提示框
                loadingDialog.dismiss();
                // clearDone is reached through runOnUiThread, so the dialog dismissal and this
                // toast happen on the main thread; the reload flag is set just before them for
                // LoginPrefs readers.
                ToastUtils.createSuccessToast(DataCleanActivity.this, "数据清除完毕！", Toast.LENGTH_LONG, true).show();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 显示最终确认对话框
     */
    private void showFinalConfirmDialog() {
        // Although named final, this dialog is the first one shown; its confirm button opens
        // showClearConfirmDialog, where the wipe actually starts.
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setTitle("真的要清除吗？");
        builder.setMessage("确认后，速拨、我的线索和我的客户中产生的所有数据都将删除\n\n" +
                "是否确认清除？");

        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showClearConfirmDialog();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_clean);
        TextView textView;
        textView = findViewById(R.id.tvTitle);
        textView.setText("清理系统内的数据");
        //删除快速拨打的数据
        findViewById(R.id.layDeleteQuick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    //跳转到删除记录界面
                    Intent intent = new Intent(DataCleanActivity.this, QuickDeleteActivity.class);
                    startActivity(intent);
                }
            }
        });
        //删除线索跟进的记录
        findViewById(R.id.layDeleteTrack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    //跳转到删除记录界面
                    Intent intent = new Intent(DataCleanActivity.this, TrackListActivity.class);
                    // The same list screen is reused for deletion, opened with the IsDeleteMode
                    // extra set to true.
                    intent.putExtra("IsDeleteMode", true);
                    startActivity(intent);
                }
            }
        });
        //删除所有数据
        findViewById(R.id.layClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // Only the first confirmation opens here; the wipe itself is two dialogs away.
                    showFinalConfirmDialog();
                }
            }
        });
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
