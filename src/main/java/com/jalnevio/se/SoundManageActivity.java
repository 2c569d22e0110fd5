/*
 * Manages the call recordings found in the configured storage folder: it lists them, labels the
 * ones the app's call log refers to, and supports playing, searching, deleting and bulk clearing.
 * Start-up runs onCreate, then the storage permission request, then loadIfEnabled and loadRecords.
 * loadRecords scans on a background thread and hands the results back on the UI thread to
 * updateStorageInfo, filterBySearch and refreshRecordList, which builds a new RecordAdapter each
 * time. allFiles holds the scan result and filteredFiles the subset shown. scrollPosition and
 * deletedNames are shared with the adapter and the delete listeners.
 */
package com.jalnevio.se;

import app.dao.CallDao;
import app.loading.LoadingDialog;
import app.loading.MenuDialog;
import app.loading.MessageDialog;
import app.loading.SoundPlayerPopup;
import app.util2.FileSizeUtil;
import app.util2.PhoneUtils;
import app.util2.SettingsStore;
import app.util2.ToastUtils;
import app.util3.FileUtils;
import app.util3.Storage;
import filter.ExtensionFilter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SoundManageActivity extends AppCompatActivity {

    /**
     * Built once when the class loads and ends with a slash, so a file name such as Delete.txt can
     * be appended directly.
     */
    public static final String CONFIG_DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话/配置文件/";

    private RecyclerView soundList;
    private View emptyView;
    private View loadingView;
    private RefreshLayout refreshLayout;

    private EditText searchInput; // 搜索框
    private ImageView rightIcon;
    private TextView pathText; // 路径
    private TextView recordCountText; // 录音文件数
    private View rightLayout;
    private View clearButton; // 清理按钮

    private LoadingDialog loadingDialog;
    /**
     * Sum of the sizes of the scanned files whose paths appear in the call-record list;
     * loadRecords sets it before each scan and scanRecordFiles adds to it from its worker thread.
     */
    private long totalBytes; // APP通话录音总大小
    /**
     * Row the rebuilt list scrolls to and highlights. -1 turns the highlight off, loads and
     * successful deletes set 0, and a failed delete keeps the clicked row.
     */
    int scrollPosition;
    private CallDao recordStore; // 录音文件
    /**
     * Paths taken from CallDao by the last scan; the adapter labels a row as an app call recording
     * when its path is in this list.
     */
    private List<String> appRecordPaths = new ArrayList<>();
    private int appRecordCount = 0;
    /**
     * Newline-separated names of files the app could not delete itself, kept in step with
     * Delete.txt; the adapter and ConfirmDeleteListener match names against it with substring
     * checks.
     */
    String deletedNames = "";
    private int deletedCount = 0;
    private long deletedBytes = 0;
    private String storagePath;
    private SoundPlayerPopup soundPlayer;
    /**
     * Null until the first scan finishes; after a scan it holds only regular files, because
     * scanRecordFiles removes directories.
     */
    private List<File> allFiles;
    /**
     * At most 2000 entries, as built by filterBySearch; it is the list given to each new
     * RecordAdapter.
     */
    private List<File> filteredFiles; // 录音列表

    /**
     * Counts every regular file in the last scan, whether or not it is an app recording, and is
     * shown in the path line.
     */
    private int totalFileCount = 0; // 目录下文件总数

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The player's dismissAndRestore runs only when the activity is really closing, not on a
        // pause caused by opening another screen.
        if (isFinishing()) {
            soundPlayer.dismissAndRestore();
        }
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_manage);
        // 绑定控件
        initViews();

        // 绑定事件
        bindListeners();

        // 创建录音控件
        soundPlayer = new SoundPlayerPopup(this, false);

        // 录音初始化
        if (XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
            checkStoragePermission();
        } else {
            showPermissionRequest();
        }
    }

    /**
     * 检查存储权限
     */
    private void checkStoragePermission() {
        // Records the outcome under the "Storage" setting as "True", "False" or "Never", which
        // showPermissionRequest reads later; the grant callback loads only when every requested
        // permission was granted.
        XXPermissions.with(this).permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean all) {
                        if (all) {
                            SettingsStore.putString(SoundManageActivity.this, "Storage", "True");

                            // 获取已经删除的录音文件名称
                            File deletedFile = new File(CONFIG_DIR_PATH + "Delete.txt");
                            if (deletedFile.exists()) {
                                // Trimming removes the leading newline left by an append, e.g.
                                // "\na.m4a" becomes "a.m4a"; if the file is missing, deletedNames
                                // keeps its current value.
                                String deletedNames = app.util2.FileUtils.readTextFile(deletedFile);
                                deletedNames = deletedNames.trim();
                                SoundManageActivity.this.deletedNames = deletedNames;
                            }

                            // Loading waits until deletedNames has been read, so the first bind
                            // can already show the "已删除" flags.
                            loadIfEnabled();
                        }
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {
                        if (never) {
                            // 记录被永久拒绝
                            SettingsStore.putString(SoundManageActivity.this, "Storage", "Never");
                        } else {
                            SettingsStore.putString(SoundManageActivity.this, "Storage", "False");
                        }
                        showPermissionDenied();
                    }
                });
    }

    /**
     * 绑定事件
     */
    private void bindListeners() {
        // 返回
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 查看通话录音提示
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent();
                    intent.setClass(SoundManageActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_sound_manage);
                    intent.putExtra("Event", "EventWeb");
                    intent.putExtra("WebTitle", "通话录音常见问题");
                    intent.putExtra("WebUrl", "https://m.example/h-nd-80.html");
                    startActivity(intent);
                }
            }
        });

        // 监听输入
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters the in-memory allFiles on every keystroke, with no new disk scan.
                filterBySearch(); // 按照关键词筛选
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Clears the highlight before the permission check; if access is granted,
                // loadIfEnabled sets it back to 0 and rescans.
                scrollPosition = -1;
                checkStoragePermission();
            }
        });

        // 清除记录
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    showClearOptions();
                }
            }
        });
    }

    private void initViews() {
        // 标题
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.sound_title);

        // 内容
        emptyView = findViewById(R.id.layNoData);
        loadingView = findViewById(R.id.layLoading);
        soundList = findViewById(R.id.sound_item_list);
        refreshLayout = findViewById(R.id.refreshLayout);

        // 录音存储路径
        this.recordCountText = findViewById(R.id.tvRecordCount);
        this.pathText = findViewById(R.id.tvPath);
        this.clearButton = findViewById(R.id.btnClear);
        this.searchInput = findViewById(R.id.etSearch);

        // 通话录音提示
        this.rightLayout = findViewById(R.id.layRight);
        rightLayout.setVisibility(View.VISIBLE);
        this.rightIcon = findViewById(R.id.ivRight);
        rightIcon.setImageResource(R.mipmap.ic_tip);
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rightIcon.startAnimation(rotateAnimation);

        findViewById(R.id.tvOther).setVisibility(View.VISIBLE);

        // 设置路径图标
        Drawable drawable;
        // The brand is lower-cased so the comparisons ignore case; any brand not listed gets the
        // generic phone icon.
        String brand = Build.BRAND.toLowerCase();
        if (brand.equals("huawei")) {
            drawable = getResources().getDrawable(R.mipmap.phone_huawei);
        } else if (brand.equals("honor")) {
            drawable = getResources().getDrawable(R.mipmap.phone_honor);
        } else if (brand.equals("xiaomi") || brand.equals("redmi")) {
            drawable = getResources().getDrawable(R.mipmap.phone_mi);
        } else if (brand.equals("oppo")) {
            drawable = getResources().getDrawable(R.mipmap.phone_oppo);
        } else if (brand.equals("vivo")) {
            drawable = getResources().getDrawable(R.mipmap.phone_vivo);
        } else if (brand.equals("meizu")) {
            drawable = getResources().getDrawable(R.mipmap.phone_meizu);
        } else if (brand.equals("samsung")) {
            drawable = getResources().getDrawable(R.mipmap.phone_samsung);
        } else if (brand.equals("realme")) {
            drawable = getResources().getDrawable(R.mipmap.phone_realme);
        } else if (brand.equals("oneplus")) {
            drawable = getResources().getDrawable(R.mipmap.phone_oneplus);
        } else {
            drawable = getResources().getDrawable(R.mipmap.phone_other);
        }

        // setCompoundDrawables draws using the drawable's own bounds, so the bounds are set to its
        // minimum size first; without this the icon would have empty bounds and not appear.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        pathText.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * 弹出权限申请对话框
     */
    private void showPermissionRequest() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("请开启手机存储访问授权，以便我们可以加载录音文件！");
        builder.setCancelable(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After a permanent denial, a new runtime request would show no system prompt, so
                // the MyPermission screen is opened instead; its result comes back to
                // onActivityResult with code 702.
                String storageDeny = SettingsStore.getString(SoundManageActivity.this, "Storage");
                if (storageDeny.equals("Never")) {
                    Intent intent = new Intent(SoundManageActivity.this, MyPermission.class);
                    intent.putExtra("Message", "请开启手机存储访问授权，以便我们可以加载录音文件！");
                    startActivityForResult(intent, 702);
                } else {
                    checkStoragePermission();
                }
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Declining access closes the screen, because nothing can be listed without it.
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * 弹出无权限提示窗口
     */
    private void showPermissionDenied() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("您未同意存储访问权限，无法加载本地录音。\n您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setCancelable(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Closing this dialog also finishes the activity, which otherwise would stay on an
                // empty list.
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * 加载录音记录
     */
    void loadRecords() {

        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setMessage("正在加载");
        loadingDialog = builder.create();
        loadingDialog.setCancelable(true);
        loadingDialog.show();

        // The counters and the path list are reset before the worker thread starts, because
        // scanRecordFiles only adds to them.
        totalBytes = -1;
        appRecordCount = 0;
        totalFileCount = 0;
        appRecordPaths.clear();
        // A new CallDao is created for each load and used by scanRecordFiles on the worker thread.
        recordStore = new CallDao(this);
        // 开始录音线程
        new Thread(this::scanRecordFiles).start();
    }

    /**
     * 载入录音记录
     */
    private void loadIfEnabled() {
        scrollPosition = 0;
        SharedPreferences sharedPreferences = getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
        // The flag defaults to false when it was never stored, so the enable prompt also appears
        // on first use.
        boolean soundOpen = sharedPreferences.getBoolean("soundOpen", false);
        if (!soundOpen) {
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
            builder.setMessage("您尚未开启手机通话录音！");
            builder.setPositiveButton("立刻开启", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 开启录音按钮
                    Intent intent = new Intent();
                    intent.setClass(SoundManageActivity.this, SoundConfigActivity.class);
                    // The result with code 806 goes to onActivityResult, which repeats the
                    // permission check and so reaches loadIfEnabled again.
                    startActivityForResult(intent, 806);
                }
            });
            builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.create().show();
        } else {
            loadRecords(); // 加载录音文件
        }
    }

    /**
     * 扫描录音文件
     */
    private void scanRecordFiles() {
        // 读取APP通话记录中的录音列表
        List<String> recordPaths = new ArrayList<>();
        // Runs on the worker thread and fills recordPaths with the paths the app's call records
        // point to.
        recordStore.loadRecordPaths(recordPaths);

        // 从SP中读取录音存储路径
        SharedPreferences sharedPreferences = getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
        // An empty default leaves storagePath empty; updateStorageInfo then leaves the path label
        // as it is.
        storagePath = sharedPreferences.getString("soundStorage", "");

        // 录音文件 或目录解析
        ExtensionFilter filter = new ExtensionFilter(new String[]{"m4a", "mp3", "amr", "aac", "3gp", "wav", "raw", "ogg", "awb"});

        // Only names ending in one of the listed audio extensions are kept by the filter.
        List<File> files = FileUtils.listFilesFiltered(storagePath, filter, true, 1);

        // 计算录音文件列表中 APP通话录音的数量和空间，并移除目录
        Iterator<File> iterator = files.iterator();
        while (iterator.hasNext()) {
            File file = iterator.next();
            // Regular files are counted and directories removed, e.g. 5 files of which 2 are in
            // recordPaths give totalFileCount 5 and appRecordCount 2.
            if (file.isFile()) {
                if (recordPaths.contains(file.getPath())) {
                    totalBytes += FileUtils.getFileSize(file);
                    appRecordCount++;
                }
                totalFileCount++;
            } else {
                iterator.remove();
            }
        }

        // allFiles and appRecordPaths are replaced only on the UI thread, so the adapter and the
        // filter never see a list that is still being built.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                allFiles = files;
                appRecordPaths = recordPaths;
                // 更新路径信息
                updateStorageInfo();
            }
        });
    }

    /**
     * 更新路径信息并刷新列表
     */
    private void updateStorageInfo() {
        String internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String externalPath = Storage.getExternalSdPath();
        // With no configured path, the label is left alone but the list is still filtered and
        // shown.
        if (!storagePath.isEmpty()) {
            String relativePath;
            // A storage path made of the internal root followed by "/Rec" is shown as
            // Storage.internalStorageName followed by "/Rec"; the SD-card root is handled the same
            // way below.
            if (storagePath.contains(internalPath)) {
                // 内部存储
                relativePath = storagePath.replace(internalPath, Storage.internalStorageName);
            } else {
                // 外部存储卡
                if (!externalPath.isEmpty() && storagePath.contains(externalPath)) {
                    relativePath = storagePath.replace(externalPath, Storage.externalStorageName);
                } else {
                    // A path on neither storage root gets an empty prefix, so only the size and
                    // count text follows.
                    relativePath = "";
                }
            }

            // 统计录音文件总大小
            double MB = FileSizeUtil.getFileSize(storagePath, 3);
            // A positive size appends it and the file count, e.g. "<path> 12.5 MB， 共 40 条";
            // otherwise the "暂无录音" note is appended.
            if (MB > 0) {
                relativePath = relativePath + " " + (MB) + " MB， 共 " + totalFileCount + " 条";
            } else {
                relativePath = relativePath + "，暂无录音";
            }
            pathText.setText(relativePath);
        }
        // Runs even when storagePath is empty, so every scan ends by rebuilding the list.
        filterBySearch(); // 过滤录音
    }

    /**
     * 按照关键词过滤录音文件
     */
    private void filterBySearch() {
        String keyword = searchInput.getText().toString();
        // Before the first scan allFiles is null, so the method returns without refreshing and the
        // loading view stays visible.
        filteredFiles = new ArrayList<>();

        if (allFiles == null) {
            return;
        }
        for (int i = 0; i < allFiles.size(); i++) {
            // A case-sensitive substring match on the file name; an empty keyword matches every
            // file.
            if (allFiles.get(i).getName().contains(keyword)) {
                // Only the first 2000 matches, in scan order, are kept; later matches are skipped.
                if (filteredFiles.size() < 2000) {
                    filteredFiles.add(allFiles.get(i));
                }
            }
        }
        refreshRecordList();
    }

    /**
     * 刷新录音列表
     */
    private void refreshRecordList() {
        // Ends the pull-to-refresh animation on every rebuild, whatever started it.
        refreshLayout.finishRefresh();
        String countText;
        if (filteredFiles.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            soundList.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            // An empty result shows zeros for all three counts, whatever the scan found.
            countText = MessageFormat.format("显示{0}条录音；有{1}条为APP外呼，共{2} ", 0, 0, 0);
        } else {
            // Each refresh gets a new adapter; the cast requires the list's layout manager to be a
            // LinearLayoutManager.
            soundList.setAdapter(new RecordAdapter(this, filteredFiles));
            LinearLayoutManager layoutManager = (LinearLayoutManager) soundList.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(SoundManageActivity.this.scrollPosition, 0);

            emptyView.setVisibility(View.GONE);
            soundList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            // Shows the number of rows displayed, the number of app recordings, and their total
            // size formatted by FileUtils.formatSize.
            countText = MessageFormat.format("显示{0}条录音；有{1}条为APP外呼，共{2} ", filteredFiles.size(), appRecordCount, FileUtils.formatSize(totalBytes));
            if (filteredFiles.size() > 10000) {
                // 提示清理上万条录音
                ToastUtils.createInfoToast(this, "当前录音文件有" + filteredFiles.size() + "条，录音太多会影响手机速度，建议清理！", Toast.LENGTH_LONG, true).show();
            }
        }
        recordCountText.setText(countText);
        // Any exception from dismissing the loading dialog is ignored, so the list update above
        // still stands.
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes lead back to the permission check, but only when access is now granted;
        // otherwise nothing happens.
        if (requestCode == 702 || requestCode == 806) {
            if (XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
                // 已经开启了权限
                checkStoragePermission();
            }
        }
    }

    /**
     * 清除数据
     */
    private void showClearOptions() {
        MenuDialog.Builder menuBuilder = new MenuDialog.Builder(this);
        // The menu items, in order, map to 12, 6 and 1 months in onClearOptionSelected.
        menuBuilder.setItems(new String[]{"清理一年以前所有录音", "清理半年以前所有录音", "清理一个月以前的录音"},
                        (dialog, which) -> onClearOptionSelected(dialog, which))
                .setCancelButton(R.string.dialog_cancel, (dialog, which) -> onClearCancelled(dialog, which))
                .create().show();
    }

    /**
     * 取消
     */
    private static void onClearCancelled(DialogInterface dialog, int which) {
    }

    /**
     * 清理提示框
     */
    private void onClearOptionSelected(DialogInterface dialog, int which) {
        // For example, the second item (which == 1) asks to clear files older than 6 months; any
        // other index does nothing.
        if (which == 0) {
            showClearConfirm(12);
        } else if (which == 1) {
            showClearConfirm(6);
        } else if (which == 2) {
            showClearConfirm(1);

        }
    }


    /**
     * 显示清理信息
     */
    private void showClearConfirm(int months) {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("系统将批量删除 " + months + " 个月前的所有录音文件，是否确认？");

        // The dialog can only be left through its buttons, so a clear never starts without an
        // explicit confirm.
        builder.setCancelable(false);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearRecordsOlderThan(months);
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
     * 删除超过指定时限的文件。
     *
     * @param expireMonths 超过指定月数的文件
     */
    private void clearRecordsOlderThan(int expireMonths) {
        // A local dialog, separate from the loadingDialog field, that cannot be cancelled; it is
        // passed through the worker thread to onClearFinished, which dismisses it.
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setMessage("正在清理录音文件...");
        LoadingDialog loadingDialog = builder.create();
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // 后台线程删除文件
        new Thread(() -> deleteExpiredFiles(expireMonths, loadingDialog)).start();
    }

    /**
     * 删除文件
     *
     * @param expireMonths 月数
     * @param loadingDialog 等待窗口
     */
    private void deleteExpiredFiles(int expireMonths, LoadingDialog loadingDialog) {
        // 指定日期
        Calendar cal = Calendar.getInstance();
        // Moves back by calendar months, e.g. expireMonths 6 sets the cutoff to six months before
        // now, and files last modified before the cutoff are deleted.
        cal.add(Calendar.MONTH, -expireMonths);
        long timeMillis = cal.getTimeInMillis();

        // The counters are reset here, written only by this worker, and read on the UI thread in
        // onClearFinished.
        deletedBytes = 0;
        deletedCount = 0;
        if (allFiles != null) {
            for (File file : allFiles) {
                // Works on allFiles from the last scan, with no new scan; the size is read before
                // delete(), and failed deletes are not counted.
                if (file.isFile() && file.lastModified() < timeMillis) {
                    long sourceSize = FileUtils.getFileSize(file);
                    if (file.delete()) {
                        deletedBytes += sourceSize;
                        deletedCount++;
                    }
                }
            }
        }
        runOnUiThread(() -> onClearFinished(loadingDialog));
    }

    /**
     * 刷新文件
     */
    private void onClearFinished(LoadingDialog loadingDialog) {
        // The summary is built from the counters that deleteExpiredFiles just filled.
        String deleteInfo = "录音文件已清理完毕\n共清理 " + deletedCount + " 条录音，释放空间 " + FileUtils.formatSize(deletedBytes);
        PhoneUtils.showMessageDialog(this, deleteInfo);

        // Rescans so the deleted files disappear and the counts update; the rescan shows its own
        // loading dialog.
        loadRecords(); // 重新加载
        loadingDialog.dismiss();
    }

    /**
     * 录音列表
     */
    class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

        /**
         * The filtered list passed in by refreshRecordList; positions used by the row listeners
         * index into it.
         */
        final List<File> files;
        /**
         * Set by a row tap or by DeleteClickListener; ConfirmDeleteListener deletes whatever file
         * this holds.
         */
        File selectedFile; // 选中的文件
        final SoundManageActivity activity;

        RecordAdapter(SoundManageActivity activity, List<File> files) {
            this.files = files;
            this.activity = activity;
        }

        @NonNull
        @Override
        public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_sound_list, parent, false);
            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecordViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            File file;
            // Only the row equal to scrollPosition is highlighted, and -1 highlights none; every
            // other row gets its normal colours back because holders are reused.
            if (SoundManageActivity.this.scrollPosition != -1 && position == SoundManageActivity.this.scrollPosition) {
                holder.itemView.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimarySelect));
                holder.nameText.setTextColor(activity.getResources().getColor(R.color.colorPrimaryDark));
                holder.detailText.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
            } else {
                holder.itemView.setBackgroundColor(activity.getResources().getColor(R.color.white));
                holder.nameText.setTextColor(activity.getResources().getColor(R.color.colorTextTitle));
                holder.detailText.setTextColor(activity.getResources().getColor(R.color.colorTextAssistant));
            }
            file = files.get(position);
            holder.nameText.setText(file.getName());

            // 文件
            if (file.isFile()) {
                holder.detailText.setText("大小：" + FileUtils.formatSize(file.length()) + "   " + formatModifiedTime(file)); // 文件大小

                // 点击事件
                holder.itemView.setTag(files.get(position));
                // Labels are checked in order: an app recording first, then a name found in
                // deletedNames, otherwise a blank flag.
                if (appRecordPaths.contains(file.getPath())) {
                    // APP拨打的号码
                    holder.flagText.setText("APP通话录音");
                    holder.flagText.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                } else {
                    if (deletedNames.contains(file.getName())) {
                        holder.flagText.setText("已删除");
                        holder.flagText.setTextColor(activity.getResources().getColor(R.color.redPrimaryDark));
                    } else {
                        holder.flagText.setText("");
                        holder.flagText.setTextColor(activity.getResources().getColor(R.color.orangePrimaryDark));
                    }
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PhoneUtils.isNotFastClick()) {
                            // Updates the highlighted row and the selection, resets the player
                            // before loading the new path, then rebinds all rows so the highlight
                            // moves.
                            SoundManageActivity.this.scrollPosition = position;
                            selectedFile = files.get(position);

                            // 关闭旧窗口
                            soundPlayer.dismissAndRestore();
                            SoundManageActivity.this.soundPlayer.load(selectedFile.getPath());
                            SoundManageActivity.this.soundPlayer.showWithDim(SoundManageActivity.this.recordCountText);
                            notifyDataSetChanged();
                        }
                    }
                });

                // 删除事件
                holder.deleteButton.setOnClickListener(new DeleteClickListener(this, position));
            } else {
                // 文件夹
                holder.deleteButton.setVisibility(View.GONE);
                // For a directory row, the delete button is hidden and the row shows how many
                // audio files it contains, with a null result shown as 0.
                holder.playButton.setBackgroundResource(R.mipmap.special_folder);

                ExtensionFilter filter = new ExtensionFilter(new String[]{"m4a", "mp3", "amr", "aac", "3gp", "wav", "raw", "ogg", "awb",});
                List<File> subFileList = FileUtils.listFilesFiltered(file.getAbsolutePath(), filter, true, 1);
                if (subFileList == null) {
                    holder.detailText.setText("0 " + activity.getString(R.string.lfile_LItem));
                } else {
                    holder.detailText.setText(subFileList.size() + " " + activity.getString(R.string.lfile_LItem));
                }
            }
        }

        private String formatModifiedTime(File file) {
            // A new formatter is made for each call; the pattern shows date and 24-hour time to
            // the minute, in the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            return format.format(new Date(file.lastModified()));
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        /**
         * Looks up the row's views once when the row is inflated, so binding only sets their
         * contents.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {
            final TextView nameText; // 文件名称
            final TextView detailText; // 文件大小
            final TextView flagText; // 标识
            final ImageView deleteButton;
            final ImageView playButton;

            RecordViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tvName);
                detailText = itemView.findViewById(R.id.tvDetail);
                flagText = itemView.findViewById(R.id.tvFlag);
                deleteButton = itemView.findViewById(R.id.ivDelete);
                playButton = itemView.findViewById(R.id.ivPlay);
            }
        }
    }
}
