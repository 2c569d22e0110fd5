/*
 * Provides a screen that backs up and restores the app's database file, AppPaths.basePath +
 * "se_data", either to a server or from copies kept in AppPaths.backupPath. A cloud backup uploads
 * that file through ServerApi. A cloud restore fetches a download link, copies the current
 * database into the backup folder, downloads to "down.tmp" and renames that over the database. A
 * local restore lists the backup folder, asks for confirmation once a file id is set, then swaps
 * the chosen copy in on a worker thread. Server replies arrive on networkHandler, which also
 * dismisses the shared progressDialog; download outcomes arrive on restoreHandler.
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;
import app.loading.MessageDialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.database.AppPaths;
import app.database.DatabaseUpgrader;
import app.util3.FileUtils;
import app.net.ServerApi;
import app.dao.SysPassDao;
import app.util2.DownloadManager;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.PickerDialogs;
import app.util2.SettingsStore;
import app.util2.ToastUtils;

import com.alibaba.fastjson.JSON;
import com.jalnevio.se.requestBean.ResultBean;
import com.jalnevio.se.util.snake.TopSnackbar;
import com.jalnevio.se.util.snake.TopSnackbarView;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class BackupActivity extends AppCompatActivity {
    /**
     * lastBackupView shows the stored backup time, while fileNameView and fileIdView are handed to
     * the picker; a text change on fileIdView is what starts a local restore.
     */
    private TextView lastBackupView, fileNameView, fileIdView;
    /**
     * Shared loading dialog, replaced by each upload or list request and dismissed by
     * networkHandler on every message it handles.
     */
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        // initViews must run before setupClickListeners, because the listeners attach to
        // fileIdView and would hit a null field otherwise.
        initViews();
        setupClickListeners();
        refreshLastBackupTime();
    }

    private void setupClickListeners() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnUpload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUploadConfirm();
            }
        });
        findViewById(R.id.btnDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listing cloud backups requires the all-files storage permission; without it the
                // user is first shown a dialog explaining why.
                if (XXPermissions.isGranted(BackupActivity.this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    fetchBackupList();
                } else {
                    showStoragePermissionDialog();
                }
            }
        });
        findViewById(R.id.btnRestore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocalRestoreDialog();
            }
        });
        // Any change to the id view's text opens the restore confirmation for that text, so
        // writing a file name into this view is what triggers a local restore.
        fileIdView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showRestoreConfirmDialog(fileIdView.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });
    }

    private void initViews() {
        TextView tv = findViewById(R.id.tvTitle);
        tv.setText(R.string.config_backup);

        lastBackupView = (TextView) findViewById(R.id.tvLast);
        fileNameView = (TextView) findViewById(R.id.tvFileName);
        fileIdView = (TextView) findViewById(R.id.tvFileId);
    }

    private void showStoragePermissionDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("请开启手机存储访问授权，以便我们可以恢复数据文件！");
        builder.setCancelable(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A stored "Storage" value of "Never" sends the user to MyPermission with request
                // code 702; any other value goes straight on to fetch the backup list.
                String past_status = SettingsStore.getString(BackupActivity.this, "Storage");
                if (past_status.equals("Never")) {
                    Intent intent = new Intent(BackupActivity.this, MyPermission.class);
                    intent.putExtra("Message","请开启手机存储访问授权，以便我们可以恢复数据文件！");
                    startActivityForResult(intent, 702);
                } else {
                    fetchBackupList();
                }
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Declining the permission closes the whole screen, not just the dialog.
                dialogInterface.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Cache of backup-folder entries for the picker; it is filled only when empty and is cleared
     * by copyFile after every copy, so the next local restore rescans the folder.
     */
    private List<Map<String, Object>> mapList = new ArrayList<>();
    /**
     * Reports cloud download outcomes through message codes: 0 means the file was restored, 1
     * means the downloaded file could not be renamed into place, and any other code means the
     * download failed. It is created on the main thread during activity construction, so its
     * toasts appear there.
     */
    private Handler restoreHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                ToastUtils.createSuccessToast(BackupActivity.this,
                        "数据恢复成功！", Toast.LENGTH_SHORT, true).show();
            } else if (message.what == 1) {
                ToastUtils.createErrorToast(BackupActivity.this, "数据文件恢复失败！", Toast.LENGTH_SHORT, true).show();
            } else {
                ToastUtils.createErrorToast(BackupActivity.this, "备份文件下载失败！", Toast.LENGTH_SHORT, true).show();
            }
        }
    };

    /**
     * Returns false without trying when the source or its parent directory is missing; otherwise
     * the result of File.renameTo is returned unchanged.
     */
    private boolean renameFile(File source, File dest) {
        if (source.getParentFile().exists() && source.exists()) {
            return source.renameTo(dest);
        }
        return false;
    }

    private void showLocalRestoreDialog() {
        // The folder is scanned only when the cache is empty; if the folder is missing or empty,
        // no picker is shown and the click does nothing.
        if (mapList.size() == 0) {
            loadBackupFiles(mapList);
        }

        if (mapList.size() > 0)
            PickerDialogs.showSimpleSelect(this, mapList,
                    fileNameView, fileIdView, "请选择备份文件：");
    }

    private void showRestoreConfirmDialog(final String fileName) {
        String recoverSelect = fileName;
        // Strips the three known backup prefixes so that only the timestamp part remains for files
        // named by this class.
        recoverSelect = recoverSelect.replace("自动备_", "");
        recoverSelect = recoverSelect.replace("恢复云端备份前备_", "");
        recoverSelect = recoverSelect.replace("恢复本地备份前备_", "");

        String recoverSelectDesc = "";
        // Only a remainder of exactly 14 characters is parsed as a compact timestamp and shown as
        // month, day and time; any other name gets the generic question.
        if (recoverSelect.length() == 14) {
            Calendar calendar = PhoneUtils.parseCompactCalendar(recoverSelect);
            recoverSelectDesc = "是否确认恢复到" + PhoneUtils.formatMonthDayTime(calendar)
                    + "备份的文件？\r\n\n确认后，APP原有数据将被替换，请谨慎操作！";
        } else {
            recoverSelectDesc = "是否确认恢复到此备份的文件？\r\n\n确认后，APP原有数据将被替换，请谨慎操作！";
        }

        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage(recoverSelectDesc);

        builder.setPositiveButton("确认恢复", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The database swap runs on a new thread, and its toasts come back through
                // runOnUiThread.
                new Thread(() -> restoreFromFile(fileName)).start();
            }

            // Restores in this order: copy the live database aside, delete it, copy the chosen
            // backup in, re-initialise it through DatabaseUpgrader, log the restore through
            // SysPassDao, then set the restored flag. Any exception stops the remaining steps and
            // shows the failure toast.
            private void restoreFromFile(String fileName) {
                try {
                    String basePath = AppPaths.basePath;
                    String databasePath = basePath + "se_data";
                    String folder = AppPaths.backupPath;
                    // The safety copy uses a prefix that showRestoreConfirmDialog strips, so it
                    // can itself be picked and confirmed with a readable time later.
                    String bakFileName = folder + "恢复本地备份前备_" + PhoneUtils.getCompactNow();
                    copyFile(databasePath, bakFileName);

                    String tmpFile = folder + fileName;
                    File databaseFile = new File(databasePath);
                    if (databaseFile.exists()) {
                        databaseFile.delete();
                    }
                    // fileName is the bare name taken from the id view and is resolved against the
                    // backup folder; copyFile copies nothing and throws nothing when that file is
                    // absent.
                    copyFile(tmpFile, databasePath);
                    DatabaseUpgrader.initDatabase(BackupActivity.this);
                    SysPassDao hio = new SysPassDao(BackupActivity.this);
                    // Records the restore time with the label "Restore offline Data"; the cloud
                    // path uses "Restore Online Data".
                    hio.savePass(PhoneUtils.getNowDateTime(), "Restore offline Data");
                    LoginPrefs.setDataRestored(BackupActivity.this, true);
                } catch (Exception e) {
                    runOnUiThread(() -> showRestoreFailed());
                    return;
                }
                runOnUiThread(() -> showRestoreSuccess());
            }

            private void showRestoreSuccess(){
                ToastUtils.createSuccessToast(BackupActivity.this,
                        "数据恢复成功！", Toast.LENGTH_SHORT, true).show();
            }
            private void showRestoreFailed(){
                ToastUtils.createErrorToast(BackupActivity.this,
                        "备份恢复失败！", Toast.LENGTH_LONG, true).show();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    private void refreshLastBackupTime() {
        // The view is hidden when no backup time has been stored (an empty string); it is
        // refreshed again after a successful upload.
        String bak_time = LoginPrefs.getBackUpDate(this);
        if (bak_time.isEmpty()) {
            lastBackupView.setVisibility(View.GONE);
        } else {
            lastBackupView.setVisibility(View.VISIBLE);
            lastBackupView.setText("最近一次备份时间：" + bak_time);
        }
    }

    private void showUploadConfirm() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("是否将手机本地数据备份到我们的云端服务器？\r\n\n我们承诺会保护您的数据隐私");
        builder.setPositiveButton("确认备份", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String dbPath = AppPaths.basePath + "se_data";
                File dbfile = new File(dbPath);
                // The size is converted to megabytes with two decimals in the US locale, so the
                // decimal point parses back. For example, 15,728,640 bytes gives "15.00", which is
                // 15.0 and above 10, so the longer message with the size is shown; 5,242,880 bytes
                // gives 5.0 and keeps the short message.
                double fileSize = Double.valueOf(new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US)).format(dbfile.length() / 1048576.0));
                String msg = "正在提交备份，请稍等片刻...";
                if (fileSize > 10) {
                    msg = "正在提交备份\n数据有" + fileSize + "MB，请耐心等待...";
                }

                LoadingDialog.Builder dlgbuilder = new LoadingDialog.Builder(BackupActivity.this);
                dlgbuilder.setMessage(msg);
                dlgbuilder.setCountdown(10);
                progressDialog = dlgbuilder.create();
                progressDialog.setCancelable(false);
                progressDialog.show();
                new Thread() {
                    @Override
                    public void run() {
                        // The upload is sent as a single form part named "file" with the file name
                        // "my_data.db", on a background thread; the result is reported to
                        // networkHandler.
                        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), dbfile);
                        RequestBody body = new MultipartBody
                                .Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", "my_data.db", requestFile)
                                .build();
                        ServerApi.getInstance().uploadDbFile(body, networkHandler, BackupActivity.this);

                    }
                }.start();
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
     * Handles every server reply: it dismisses the loading dialog first, then branches on the
     * message code. 999 and 998 show connection snackbars, 997 logs the user out, 133 handles the
     * upload result and 132 handles the backup-list result.
     */
    private final Handler networkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (null != progressDialog) progressDialog.dismiss();
            if (msg.what == 999) {
                TopSnackbarView snackbar = TopSnackbar.make(getWindow().getDecorView(),
                        "\n网络连接失败，请检查手机网络...", 0);

                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                snackbar.show();
            } else if (msg.what == 998) {
                TopSnackbarView snackbar = TopSnackbar.make(getWindow().getDecorView(),
                        "\n网络连接超时，请检查手机网络...", 0);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                snackbar.show();
            } else if (msg.what == 997) {
                // Clears the logged-in flag and stores the current phone number as the last one
                // used, then opens LoginActivity.
                LoginPrefs.setHasLogin(BackupActivity.this, false);
                LoginPrefs.setLastPhone(BackupActivity.this, LoginPrefs.getPhoneNumber(BackupActivity.this));
                ToastUtils.createErrorToast(BackupActivity.this,
                        "请重新登录！", Toast.LENGTH_LONG, true).show();
                Intent intent = new Intent();
                intent.setClass(BackupActivity.this, LoginActivity.class);
                startActivity(intent);
            } else if (msg.what == 133) {
                ResultBean rb = JSON.parseObject(bundle.getString("result"), ResultBean.class);
                // A result code of 10000 is the only one treated as success; any other code shows
                // the server's message as an error toast.
                if (rb.getCode() == 10000) {
                    LoginPrefs.setBackUpDate(BackupActivity.this, PhoneUtils.getNowDateTime());
                    refreshLastBackupTime();
                    ToastUtils.createSuccessToast(BackupActivity.this,
                            "数据备份成功！", Toast.LENGTH_SHORT, true).show();
                } else {
                    ToastUtils.createErrorToast(BackupActivity.this, rb.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            } else if (msg.what == 132) {
                ResultBean rb = JSON.parseObject(
                        bundle.getString("result"), ResultBean.class);
                if (rb.getCode() == 10000) {
                    String dbFileLink = (String) rb.getResult().get("db_file_link");
                    String uploadTime = (String) rb.getResult().get("upload_time");
                    // An empty upload_time means no cloud backup exists; otherwise the time is
                    // shown to the user and the link is passed on for the download.
                    if (!uploadTime.isEmpty()) {
                        showCloudRestoreConfirm(dbFileLink, uploadTime);
                    } else {
                        ToastUtils.createInfoToast(BackupActivity.this,
                                "您尚未做过备份！", Toast.LENGTH_SHORT, true).show();
                    }
                } else {
                    ToastUtils.createErrorToast(BackupActivity.this, rb.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            }
        }
    };

    /**
     * Copies oldPath byte by byte into newPath in 4096-byte chunks, creating or overwriting
     * newPath. When oldPath does not exist, nothing is copied and no exception is thrown.
     */
    private void copyFile(String oldPath, String newPath) throws IOException {
        File dbfile = new File(oldPath);
        if (dbfile.exists()) {
            InputStream inStream = new FileInputStream(oldPath);
            FileOutputStream fs = new FileOutputStream(newPath);

            byte[] buffer = new byte[4096];
            int length = -1;
            while ((length = inStream.read(buffer)) != -1) {
                fs.write(buffer, 0, length);
            }
            inStream.close();
            fs.close();
        }
        // Runs whether or not anything was copied, so the picker rebuilds its list after any
        // backup or restore.
        mapList.clear();
    }

    /**
     * Shows a non-cancelable loading dialog and asks the server for the latest backup; the reply
     * is the 132 branch of networkHandler, which dismisses the dialog.
     */
    private void fetchBackupList() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(BackupActivity.this);
        builder.setMessage("正在获取备份...");
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();
        ServerApi.getInstance().downloadDbFile(networkHandler, BackupActivity.this);
    }

    /***
     * 确认是否需要恢复数据文件到手机
     */
    private void showCloudRestoreConfirm(String dbLink, String dbFileName) {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        // dbFileName holds the server's upload time, not a file name, and is shown in the prompt.
        builder.setMessage("您有一份“" + dbFileName + "”备份的数据，是否需要恢复到您的手机？\r\n\n确认后，本机原有数据将被清除，请谨慎操作！");
        builder.setPositiveButton("确认恢复", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String basePath = AppPaths.basePath;
                    String databasePath = basePath + "se_data";
                    String tmpPath = basePath + "down.tmp";
                    String bakPath = AppPaths.backupPath + "恢复云端备份前备_" + PhoneUtils.getCompactNow();
                    try {
                        // Removes any stale backup with the same timestamped name and any leftover
                        // "down.tmp" before copying, so the download and the safety copy start
                        // from a clean state.
                        File bkFile = new File(bakPath);
                        if (bkFile.exists()) bkFile.delete();
                    } catch (Exception e) {
                    }
                    File tfile = new File(tmpPath);
                    if (tfile.exists()) tfile.delete();

                    // This copy runs on the main thread before the download starts; if it throws,
                    // the download never begins and a dialog shows the exception message.
                    copyFile(databasePath, bakPath);
                    downloadBackupFile(dbLink);
                } catch (Exception e) {
                    PhoneUtils.showMessageDialog(BackupActivity.this, "备份获取失败！\n" + e.getMessage());
                }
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
     * Shows a horizontal 0–100 progress dialog fed by onProgress and downloads the link into
     * basePath as "down.tmp". The result is reported through restoreHandler.
     */
    private void downloadBackupFile(String url) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setTitle("正在下载");
        progress.setMessage("请稍候...");
        progress.setProgress(0);
        progress.setMax(100);
        progress.show();
        progress.setCancelable(false);

        DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {
            @Override
            public void onSuccess(File file) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                String basePath = AppPaths.basePath;
                String databasePath = basePath + "se_data";
                String tmpPath = basePath + "down.tmp";
                File dbFile = new File(databasePath);
                // The live database is deleted before the rename is tried; if the rename then
                // fails, restoreHandler reports code 1.
                if (dbFile.exists()) {
                    dbFile.delete();
                }
                File tmpFile = new File(tmpPath);
                if (renameFile(tmpFile, dbFile)) {
                    DatabaseUpgrader.initDatabase(BackupActivity.this);
                    SysPassDao hio = new SysPassDao(BackupActivity.this);
                    // Only the cloud restore removes the MAC1, MAC2 and MAC3 entries before
                    // logging the restore.
                    hio.deletePass("MAC1");
                    hio.deletePass("MAC2");
                    hio.deletePass("MAC3");
                    hio.savePass(PhoneUtils.getNowDateTime(), "Restore Online Data");
                    LoginPrefs.setDataRestored(BackupActivity.this, true);

                    restoreHandler.sendEmptyMessage(0);
                } else {
                    restoreHandler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onProgress(int progressValue) {
                progress.setProgress(progressValue);
            }

            @Override
            public void onError(Exception e) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                restoreHandler.sendEmptyMessage(2);
            }
        };
        // The target name must match the "down.tmp" path that onSuccess renames and that
        // showCloudRestoreConfirm clears beforehand.
        DownloadManager.getInstance().download(url, AppPaths.basePath, "down.tmp", downloadListener);
    }

    /**
     * Fills the given list with one map per file in the backup folder, using the keys the picker
     * reads: an icon, a title made of the name plus a formatted size line, and the bare name as
     * the id.
     */
    private void loadBackupFiles(List<Map<String, Object>> list) {
        list.clear();
        File folder = new File(AppPaths.backupPath);
        // Leaves the list empty when the folder is missing, unreadable (listFiles returns null) or
        // empty.
        if (!folder.exists() || folder.listFiles() == null || folder.listFiles().length <= 0) return;

        // The files are ordered by PhoneUtils.sortByModifiedDesc before the list is built.
        File[] files = PhoneUtils.sortByModifiedDesc(folder.listFiles());
        for (int i = 0; i < files.length; i++) {
            Map<String, Object> map1 = new HashMap<>();
            map1.put("ListItemImage", R.mipmap.ic_data_file);
            map1.put("ListItemTitle", files[i].getName() + "\n文件大小：" + FileUtils.formatSize(files[i].length()));
            // The id is the bare file name that ends up in the id view and is later joined to
            // AppPaths.backupPath by restoreFromFile.
            map1.put("ListItemId", files[i].getName());
            list.add(map1);
        }
    }
}
