/*
 * Lets the user browse device storage and return either chosen file paths or a chosen folder to
 * the calling activity, driven by a PickerConfig passed under the "param" extra. onCreate reads
 * the config, binds views, then calls loadDirectory, which lists the current folder through
 * FileUtils, builds a fresh adapter and rebinds every click listener. Navigation shares
 * currentPath, currentFiles, isExternalRoot and rootPrefix: entering a folder lists it on a
 * background thread and refreshes through refreshHandler, while the up button and shortcut buttons
 * set currentPath and reload. Picked paths collect in selectedPaths, and finishWithSelection
 * returns them with the displayed folder path.
 */
package com.jalnevio.filepicker.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.jalnevio.filepicker.widget.EmptyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import res.R;

import app.filepicker.FilePickerAdapter;

import app.util3.FileUtils;
import app.util3.FirstRunPrefs;
import app.util3.SimpleDialog;
import app.util3.ConfirmDialog;
import app.util3.Storage;
import app.util3.StringUtils;
import filter.ExtensionFilter;
import config.PickerConfig;

public class FilePickerActivity extends Activity {

    private final String TAG = FilePickerActivity.class.getSimpleName();
    /**
     * Absolute path of the folder being listed, or "/" while the up button shows the list of
     * storage roots.
     */
    private String currentPath;
    private String externalRootPath;
    /**
     * Root of the secondary storage as reported by Storage; an empty string means there is none,
     * and every use checks for that.
     */
    private String secondaryRootPath;
    /**
     * Which root currentPath lies under; updatePathText uses it to choose the storage name that
     * replaces rootPrefix in the displayed path.
     */
    private boolean isExternalRoot;
    private String rootPrefix;
    private PickerConfig config;
    /**
     * Absolute paths of picked files, returned under "paths"; the up button and clearing
     * select-all empty it.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private ExtensionFilter fileFilter;
    private EmptyRecyclerView fileList;
    private Button confirmButton;
    private TextView pathView;
    private View emptyView;
    private TextView upButton;
    private View cancelButton;
    private View bottomBar;
    private TextView selectAllButton;
    /**
     * Mirrors the adapter's all-checked state so the select-all button can toggle it and show the
     * matching label.
     */
    private boolean allSelected = false;
    private TextView titleView;
    private View sdcardButton;
    private TextView wechatReceiveButton;
    private TextView wechatSaveButton;
    private View qqButton;
    private View helpView;
    /**
     * The files shown by the adapter; positions passed to the item click listener index into this
     * list.
     */
    private List<File> currentFiles;
    private FilePickerAdapter adapter;
    private SimpleDialog loadingDialog;
    private ImageView loadingIndicator;
    private View tipButton;
    /**
     * Time in milliseconds of the last accepted click; it starts at 0, so the first click is
     * always accepted.
     */
    private long lastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The config must be read first because setTheme, initViews and applyConfigVisibility all
        // depend on it.
        config = (PickerConfig) getIntent().getExtras().getSerializable("param");
        // The theme is set before setContentView inflates the layout so the views pick up its
        // styling.
        setTheme(config.getThemeId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filepicker_layout);

        initViews();
        applyConfigVisibility();

        currentPath = config.getPath();
        externalRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        secondaryRootPath = Storage.getExternalSdPath();
        // Start by assuming the primary root; loadDirectory switches to the secondary root if
        // currentPath lies under it.
        isExternalRoot = true;
        rootPrefix = externalRootPath;
        String path;
        // On Android 11 and newer the receive shortcut is hidden, and a requested path under the
        // old download folder is redirected to the Download subfolder used by the save shortcut.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            wechatReceiveButton.setVisibility(View.GONE);
            path = currentPath;
            if (path.contains("/tencent/MicroMsg/Download")) {
                currentPath = Environment.getExternalStorageDirectory() + "/Download/Weixin";
                loadDirectory();
                titleView.setText("微信文件保存目录");
            } else {
                loadDirectory();
            }
        } else {
            // Older versions list the requested folder first; the adapter's item count then
            // decides whether to fall back to the folder under Android/data.
            loadDirectory();
            // 微信旧下载目录为空时，改用 Android/data 下的微信下载目录
            if (adapter.getItemCount() == 0 && currentPath.contains("/tencent/MicroMsg/Download")) {
                currentPath = Environment.getExternalStorageDirectory() + "/Android/data/com.tencent.mm/MicroMsg/Download";
                loadDirectory();
                titleView.setText("微信文件接收目录");

            }
            // The first-run help screen is only offered on the pre-Android-11 path.
            showHelpIfNeeded();
        }

        if (config.isMultiMode()) {
            selectAllButton.setVisibility(View.VISIBLE);
        } else {
            selectAllButton.setVisibility(View.GONE);
        }
        // Shortcut mode controls the bottom bar, file manager button, tip button and help view
        // together.
        if (config.isShowShortcuts()) {
            bottomBar.setVisibility(View.VISIBLE);
            helpView.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_fp_filemanager).setVisibility(View.VISIBLE);
            tipButton.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
            helpView.setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_fp_filemanager).setVisibility(View.GONE);
            tipButton.setVisibility(View.GONE);
        }

        // Runs after the shortcut block, so isShowHelp has the final say over the help view's
        // visibility.
        if(config.isShowHelp()) {
            helpView.setVisibility(View.VISIBLE);
        } else {
            helpView.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Called at the end of every loadDirectory, because each load builds a new adapter that needs
     * its own item click listener; the other listeners are simply replaced.
     */
    private void bindClickListeners() {

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(FilePickerActivity.this, ShowTipActivity.class);
                intent.putExtra("ImageSrcId", R.drawable.tip_help);
                startActivity(intent);
            }
        });

        upButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                File parent = new File(currentPath);
                String parentPath = parent.getParent();

                // At the list of storage roots there is no parent to go to.
                if (pathView.getText().equals("/"))
                    return;

                // 已在存储根目录时，返回到存储卷列表
                if (pathView.getText().equals("/" + Storage.internalStorageName) || pathView.getText().equals("/" + Storage.externalStorageName)) {
                    // From a storage root, going up shows a synthetic list of the primary root
                    // and, if present, the secondary root instead of listing the real parent
                    // folder.
                    currentPath = "/";
                    currentFiles = new ArrayList<>();
                    currentFiles.add(new File(externalRootPath));
                    if (!secondaryRootPath.isEmpty()) {
                        currentFiles.add(new File(secondaryRootPath));
                    }
                } else {
                    // Otherwise list the real parent folder with the same filter and size rules
                    // used elsewhere.
                    currentPath = parentPath;
                    currentFiles = FileUtils.listFilesFiltered(currentPath, fileFilter, config.isGreater(), config.getFileSize());
                }

                adapter.setFiles(currentFiles);
                // Leaving a folder resets select-all and drops every picked path, so selections
                // never carry over to the parent.
                adapter.setAllChecked(false);
                allSelected = false;
                updateSelectAllText();

                confirmButton.setText(getString(R.string.button_select));
                fileList.scrollToPosition(0);
                updatePathText(currentPath);
                selectedPaths.clear();
                // Overwrites the label set just above with the configured text when there is one.
                if (config.getAddText() != null) {
                    confirmButton.setText(config.getAddText());
                } else {
                    confirmButton.setText(R.string.button_select);
                }
            }
        });

        adapter.setItemClickListener(new FilePickerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // In multi mode a tap on a file toggles it in selectedPaths; a tap on a folder
                // opens it and resets the select-all state.
                if (config.isMultiMode()) {
                    if (currentFiles.get(position).isDirectory()) {
                        enterDirectory(position);
                        adapter.setAllChecked(false);
                        allSelected = false;
                        updateSelectAllText();
                        confirmButton.setText(getString(R.string.button_select));
                    } else {
                        // Toggle by absolute path, so tapping a picked file again removes it.
                        if (selectedPaths.contains(currentFiles.get(position).getAbsolutePath())) {
                            selectedPaths.remove(currentFiles.get(position).getAbsolutePath());
                        } else {
                            selectedPaths.add(currentFiles.get(position).getAbsolutePath());
                        }
                        if (config.getAddText() != null) {
                            // Shows the count in the label, for example two picked files give the
                            // configured text followed by "( 2 )".
                            confirmButton.setText(config.getAddText() + "( " + selectedPaths.size() + " )");
                        } else {
                            confirmButton.setText(getString(R.string.button_select) + "( " + selectedPaths.size() + " )");
                        }

                        // Going over a positive maxNum only warns here; the selection is kept and
                        // finishWithSelection checks the limit again.
                        if (config.getMaxNum() > 0 && selectedPaths.size() > config.getMaxNum()) {
                            Toast.makeText(FilePickerActivity.this, R.string.tip_msg_exceed_max_file, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                } else {
                    if (currentFiles.get(position).isDirectory()) {
                        enterDirectory(position);
                    } else {
                        // In single mode a tap on a file returns it at once in file mode, while
                        // folder mode rejects files with a prompt to choose a folder.
                        if (config.isFileMode()) {
                            selectedPaths.add(currentFiles.get(position).getAbsolutePath());
                            finishWithSelection();
                        } else {
                            Toast.makeText(FilePickerActivity.this, R.string.tip_msg_choose_dir, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });


        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps that come within 800 ms of the previous accepted click.
                if (!isClickAllowed()) return;
                // File mode needs at least one picked file and shows the configured hint, or a
                // default message, when there is none; folder mode returns the current folder even
                // with nothing picked.
                if (config.isFileMode()) {
                    if (selectedPaths.size() < 1) {
                        String hint = config.getEmptySelectionHint();
                        if (TextUtils.isEmpty(hint)) {
                            Toast.makeText(FilePickerActivity.this, R.string.tip_select_file, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(FilePickerActivity.this, hint, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        finishWithSelection();
                    }
                } else {
                    finishWithSelection();
                }
            }
        });


        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!isClickAllowed()) return;

                // Flips the adapter's check marks and allSelected together so they stay in step.
                adapter.setAllChecked(!allSelected);
                allSelected = !allSelected;
                if (allSelected) {

                    // Adds every non-folder in the current list, skipping paths already present so
                    // repeated select-all does not duplicate them.
                    for (File file : currentFiles) {
                        if (!file.isDirectory()) {
                            if (!selectedPaths.contains(file.getAbsolutePath())) {
                                selectedPaths.add(file.getAbsolutePath());
                            }
                        }
                        if (config.getAddText() != null) {
                            confirmButton.setText(config.getAddText() + "( " + selectedPaths.size() + " )");
                        } else {
                            confirmButton.setText(getString(R.string.button_select) + "( " + selectedPaths.size() + " )");
                        }
                    }
                } else {
                    // Turning select-all off clears every picked path, not only those in the
                    // current folder.
                    selectedPaths.clear();
                    confirmButton.setText(getString(R.string.button_select));
                }
                updateSelectAllText();

            }
        });


        // Each shortcut button sets a title and an absolute folder under external storage, then
        // reloads through loadDirectory.
        sdcardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClickAllowed()) return;

                titleView.setText("手机存储卡根目录");
                currentPath = Environment.getExternalStorageDirectory().getPath();
                loadDirectory();
            }
        });


        wechatReceiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClickAllowed()) return;

                titleView.setText("微信文件接收目录");
                currentPath = Environment.getExternalStorageDirectory() + "/tencent/MicroMsg/Download";
                loadDirectory();

                // 旧下载目录为空时改用 Android/data 下的微信下载目录
                if (adapter.getItemCount() == 0) {
                    currentPath = Environment.getExternalStorageDirectory() + "/Android/data/com.tencent.mm/MicroMsg/Download";
                    loadDirectory();
                }
            }
        });


        wechatSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClickAllowed()) return;

                titleView.setText("微信文件保存目录");
                currentPath = Environment.getExternalStorageDirectory() + "/Download/Weixin";
                loadDirectory();
            }
        });


        qqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClickAllowed()) return;

                titleView.setText("QQ文件接收目录");
                currentPath = Environment.getExternalStorageDirectory() + "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv";
                loadDirectory();
            }
        });

        tipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClickAllowed()) return;

                // The title set by the shortcut buttons decides which tip image is shown; any
                // other title gets the storage tip.
                String titleContent = titleView.getText().toString();

                Intent intent = new Intent();
                intent.setClass(FilePickerActivity.this, ShowTipActivity.class);

                if (titleContent.equals("微信文件接收目录")) {
                    intent.putExtra("ImageSrcId", R.drawable.tip_wechat);
                } else if (titleContent.equals("微信文件保存目录")) {
                    intent.putExtra("ImageSrcId", R.drawable.tip_wechat);
                } else if (titleContent.equals("QQ文件接收目录")) {
                    intent.putExtra("ImageSrcId", R.drawable.tip_qq);
                } else {
                    intent.putExtra("ImageSrcId", R.drawable.tip_sdcard);
                }
                // Started for a result so onActivityResult can offer the first-run help screen
                // after the tip closes.
                startActivityForResult(intent, 1212);
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        tipButton = findViewById(R.id.tipButton);
        fileList = (EmptyRecyclerView) findViewById(R.id.fastscroll);
        // Allows the list to raise context menus, handled in onContextItemSelected.
        registerForContextMenu(fileList);
        bottomBar = findViewById(R.id.bottomBar);
        pathView = (TextView) findViewById(R.id.path);
        upButton = (TextView) findViewById(R.id.up);
        confirmButton = (Button) findViewById(R.id.confirm);
        emptyView = findViewById(R.id.empty);
        cancelButton = findViewById(R.id.cancel);
        selectAllButton = (TextView) findViewById(R.id.btn_fp_selectall);
        titleView = (TextView) findViewById(R.id.title);
        sdcardButton = findViewById(R.id.btn_fp_sdcard);
        wechatReceiveButton = (TextView) findViewById(R.id.btn_fp_wechat_receive);
        wechatSaveButton = (TextView) findViewById(R.id.btn_fp_wechat_save);
        qqButton = findViewById(R.id.btn_fp_qq);
        helpView = findViewById(R.id.help);
        helpView.setVisibility(View.VISIBLE);
        loadingIndicator = (ImageView) findViewById(R.id.loading);
        loadingIndicator.setImageResource(R.drawable.ic_loading);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        // The loading indicator starts its rotation once, when the views are bound.
        loadingIndicator.startAnimation(anim);
        findViewById(R.id.toolbarWhole).setVisibility(View.VISIBLE);//显示隐藏的工具条按钮
        // Config text overrides the layout's default title and confirm label.
        if (config.getTitle() != null) {
            titleView.setText(config.getTitle());
        }
        if (config.getAddText() != null) {
            confirmButton.setText(config.getAddText());
        }
    }

    /**
     * Accepts a click only when at least 800 ms have passed since the last accepted one; for
     * example, with the last accepted click at 1000 a click at 1500 is rejected and lastClickTime
     * stays 1000, while one at 1900 is accepted.
     */
    private boolean isClickAllowed() {
        // 防止快速重复点击
        long current = System.currentTimeMillis();
        long timeD = current - lastClickTime;
        if (0 < timeD && timeD < 800) {
            return false;
        } else {
            lastClickTime = current;
            return true;
        }
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs there and can
     * touch views after enterDirectory's background listing.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadingDialog.dismiss();
            adapter.notifyDataSetChanged();
            fileList.scrollToPosition(0);
        }
    };

    private void loadDirectory() {
        // An empty path falls back to the primary storage root; in that case the root flags are
        // left as they were.
        if (StringUtils.isEmpty(currentPath)) {
            currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            // The primary root is tested first; the secondary root needs the isEmpty check because
            // every string contains the empty string. If neither matches, the previous flags stay.
            if (currentPath.contains(externalRootPath)) {
                isExternalRoot = true;
                rootPrefix = externalRootPath;
            } else if (currentPath.contains(secondaryRootPath) && !secondaryRootPath.isEmpty()) {
                isExternalRoot = false;
                rootPrefix = secondaryRootPath;
            }
        }

        updatePathText(currentPath);
        // Each load rebuilds the filter, the file list, the adapter and the layout manager, then
        // rebinds listeners for the new adapter.
        fileFilter = new ExtensionFilter(config.getFileTypes());
        currentFiles = FileUtils.listFilesFiltered(currentPath, fileFilter, config.isGreater(), config.getFileSize());
        adapter = new FilePickerAdapter(currentFiles, FilePickerActivity.this, fileFilter, config.isMultiMode(), config.isGreater(), config.getFileSize());
        fileList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter.setIconType(config.getIconType());
        fileList.setAdapter(adapter);
        fileList.setmEmptyView(emptyView);
        bindClickListeners();
    }

    /**
     * Shows the path relative to its storage root; for example "/storage/emulated/0/Download"
     * under root "/storage/emulated/0" becomes "/" plus Storage.internalStorageName plus
     * "/Download".
     */
    private void updatePathText(String currentPath) {
        if (isExternalRoot) {
            pathView.setText(currentPath.replace(rootPrefix, "/" + Storage.internalStorageName));
        } else {
            pathView.setText(currentPath.replace(rootPrefix, "/" + Storage.externalStorageName));
        }
    }

    /**
     * Shows the help screen only in shortcut mode and only while the "FileHelp" preference is
     * true, then stores false so it appears once.
     */
    private void showHelpIfNeeded() {
        if(config.isShowShortcuts() && FirstRunPrefs.getPrefBoolean(this, "FileHelp")) {
            Intent intent = new Intent();
            intent.setClass(FilePickerActivity.this, ShowTipActivity.class);
            intent.putExtra("ImageSrcId", R.drawable.tip_help);
            startActivity(intent);
            FirstRunPrefs.putPrefBoolean(this, "FileHelp", false);
        }
    }

    /**
     * In folder mode the confirm button is always shown with the confirm-selection label, and
     * multi mode is switched off in the config whatever the caller asked.
     */
    private void applyConfigVisibility() {
        if (!config.isMultiMode()) {
            confirmButton.setVisibility(View.GONE);
        }


        if (!config.isFileMode()) {
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setText(getString(R.string.confirm_selection));
            config.setMultiMode(false);
        }
    }

    /**
     * Updates the root flags and the displayed path at once, then lists the folder on a worker
     * thread behind a loading dialog the user cannot cancel; refreshHandler dismisses it and
     * refreshes the list.
     */
    private void enterDirectory(int position) {
        this.currentPath = currentFiles.get(position).getAbsolutePath();
        if (currentPath.contains(externalRootPath)) {
            isExternalRoot = true;
            rootPrefix = externalRootPath;
        } else if (currentPath.contains(secondaryRootPath) && !secondaryRootPath.isEmpty()) {
            isExternalRoot = false;
            rootPrefix = secondaryRootPath;
        }
        updatePathText(currentPath);
        SimpleDialog.Builder dialogBuilder = new SimpleDialog.Builder(this);
        dialogBuilder.setMessage("正在加载");
        loadingDialog = dialogBuilder.create();
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                currentFiles = FileUtils.listFilesFiltered(currentPath, fileFilter, config.isGreater(), config.getFileSize());
                adapter.setFiles(currentFiles);
                refreshHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    private void finishWithSelection() {

        // Only file mode enforces a positive maxNum; folder mode returns whatever is in
        // selectedPaths.
        if (config.isFileMode()) {
            if (config.getMaxNum() > 0 && selectedPaths.size() > config.getMaxNum()) {
                Toast.makeText(FilePickerActivity.this, R.string.tip_msg_exceed_max_file, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The folder path returned under "path" is built from the displayed path text, with any
        // remaining root prefix replaced by the storage name without a leading slash.
        String userCenterShowPath;
        if (isExternalRoot) {
            userCenterShowPath = pathView.getText().toString().trim().replace(rootPrefix, Storage.internalStorageName);
        } else {
            userCenterShowPath = pathView.getText().toString().trim().replace(rootPrefix, Storage.externalStorageName);
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra("paths", selectedPaths);
        intent.putExtra("path", userCenterShowPath);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void confirmDelete(String filename, final String filePath) {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setMessage("请确认是否删除文件“" + filename + "”？");
        builder.setPositiveButton("确认删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On success the folder is reloaded with loadDirectory; any failed delete is
                // reported with the permission message.
                boolean b = new File(filePath).delete();
                if(b) {
                    Toast.makeText(FilePickerActivity.this, "文件删除成功！", Toast.LENGTH_SHORT).show();
                    loadDirectory();
                } else {
                    Toast.makeText(FilePickerActivity.this, "APP没有删除文件的权限！", Toast.LENGTH_SHORT).show();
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

    public void updateSelectAllText() {
        if (allSelected) {
            selectAllButton.setText(getString(R.string.button_cancel_selectall));
        } else {
            selectAllButton.setText(getString(R.string.button_selectall));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1212) {
            showHelpIfNeeded();
        }
    }

    /**
     * 长按菜单项处理：删除文件
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only menu item id 10 triggers deletion; the adapter's clicked path is used as the name
        // in the prompt and the long-pressed path is the file deleted.
        if (item.getItemId() == 10) {
            String clickedPath = adapter.getClickedPath();
            String longPressedPath = adapter.getLongPressedPath();
            confirmDelete(clickedPath, longPressedPath);
        }
        return super.onContextItemSelected(item);
    }

}
