/*
 * Collects phone numbers from typed text, a loaded .txt/.csv file, or text recognised in a camera
 * or album photo, and lists them one per line in an editable box. It filters them against saved
 * preferences and hands the accepted list back to the caller as an activity result. The intent
 * extras "FilePath" and "Type" pick the source. The phoneNumbers array is shared state: the text
 * watcher rebuilds it from the box on every edit, and the prefix, reverse and filter steps write
 * their output back into the box, which re-splits it. The photo path runs from the login check to
 * the popup, the permission dialogs and the picker, then recognizeImage, ocrHandler and
 * parseOcrResult, which appends to the box; importNumbers ends the screen with result code 205.
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;
import app.loading.MessageDialog;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.callpopup.CallRecordStore;
import app.lifecycle2.ImagePicker;
import app.lifecycle2.PhotoPickCallback;
import app.net.ServerApi;
import app.popup.OcrFromPopup;
import app.util2.DelayRunner;
import app.util2.FileUtils;
import app.util2.FirstRunPrefs;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.SettingsStore;
import app.util2.ToastUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.se.requestBean.ResultBean;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.zl.tesseract.scanner.ScannerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.imagecompress.CompressOptions;

import codec.Base64Codec;
import codec.FileBytesReader;

import pickeroptions.ImagePickerOptions;

import model.PickError;

/**
 * Every member runs on the main thread except the two worker threads, in processFileInBackground
 * and recognizeImage, which read files and post their results back.
 */
public class ImportInputActivity extends AppCompatActivity {
    private TextView fileNameText;
    private EditText contentEdit;
    private TextView countText;
    private TextView formatText;
    private TextView clearListText;
    private View topLine;
    private String filePath;
    /**
     * Starts null, so the prefix, sort, check and import actions do nothing until the first text
     * change. The watcher replaces it with the split lines each time the box changes, so any
     * setText on contentEdit also overwrites it.
     */
    private String[] phoneNumbers;
    /**
     * Rebuilt by each filterNumbers call with the normalised lines that matched no enabled
     * category. It is shown by the filtered-list screen and returned with the import result.
     */
    private ArrayList<String> clearList = new ArrayList<>();
    /**
     * Lines rejected only because an equal number was already accepted earlier in the same
     * filterNumbers pass. Those entries are kept out of clearList so nothing is counted twice.
     */
    private ArrayList<String> repeatList = new ArrayList<>();
    /**
     * onCreate replaces this default with the "Type" extra. "TypeInput" and "TypeOcr" are checked
     * by name, and any other value is treated as the file-import screen.
     */
    private String inputTypeValue = "";
    private String listName;
    /**
     * "0" is set by onCreate, "1" after scanner results are appended, and "2" or "3" when a .txt
     * or .csv file is loaded. The value is returned as "PhoneListFrom".
     */
    private String listFrom;
    private String imagePath;
    /**
     * Shared by recognizeImage, ocrHandler, parseOcrResult and importNumbers, so whichever flow
     * created the dialog last is the one dismissed. onDestroy dismisses it too.
     */
    private LoadingDialog progressDialog;
    /**
     * Loaded by loadFilterSettings. filterNumbers reads them to decide which categories are
     * accepted and whether duplicates are rejected.
     */
    private boolean importMobile, importTele, importDigital, importRepeat;
    /**
     * Set only by findView and consumed once by onStart.
     */
    private boolean pendingOcr = false; // 拍照取号页面显示后自动拉起OCR流程
    /**
     * Runs on the thread that builds the activity, the main thread, so the login dialog is created
     * on the UI thread after onStart's delay.
     */
    Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            checkLoginAndRun();
        }
    };


    /**
     * Must run after setContentView and after inputTypeValue is read, because it both looks up
     * views and chooses the title and pendingOcr from the type.
     */
    private void findView() {
        TextView titleText = (TextView) findViewById(R.id.tvTitle);
        contentEdit = (EditText) findViewById(R.id.etContent);
        countText = (TextView) findViewById(R.id.tvCount);
        formatText = (TextView) findViewById(R.id.tvFormat);
        fileNameText = (TextView) findViewById(R.id.tvFileName);
        clearListText = (TextView) findViewById(R.id.tvClearList);
        // The file name, the filtered-list link and the divider stay hidden until a file or a
        // filter result gives them something to show.
        fileNameText.setVisibility(View.GONE);
        clearListText.setVisibility(View.GONE);
        topLine = (View) findViewById(R.id.lineTop);
        topLine.setVisibility(View.GONE);

        //title
        try {
            if (inputTypeValue.equals("TypeInput")) {
                titleText.setText(R.string.data_input);
                pendingOcr = false;
            } else if (inputTypeValue.equals("TypeOcr")) {
                titleText.setText(R.string.data_ocr);
                contentEdit.setHint(R.string.import_input_ocr_hint);
                pendingOcr = true;
            } else {
                titleText.setText(R.string.data_file);
                pendingOcr = false;
            }
        } catch (Exception he) {
        }
    }

    /**
     * With a path, the file is parsed only if it exists, and nothing is shown otherwise. Without a
     * path, a tip screen is opened on the first run only.
     */
    private void processFileInBackground() {
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
                builder.setMessage("正在解析文件...");
                LoadingDialog loadingDialog = builder.create();
                // Not cancelable, so the user cannot act on the half-filled screen while the
                // worker thread is still reading.
                loadingDialog.setCancelable(false);
                loadingDialog.show();

                new Thread(() -> {
                    // File reading and the regex scan run on the worker thread. The text is
                    // trimmed first, and the result holds only validated numbers, one per "\r\n"
                    // line.
                    String content = extractPhoneNumbers(FileUtils.readTextFile(file).trim());
                    
                    // View updates must go back to the UI thread. Everything below runs there,
                    // after the worker finishes.
                    runOnUiThread(() -> {
                        fileNameText.setText("载入数据文件：" + file.getName());
                        fileNameText.setVisibility(View.VISIBLE);
                        // Other extensions leave listFrom at "0".
                        if (file.getName().endsWith(".txt")) {
                            this.listFrom = "2";
                        } else if (file.getName().endsWith(".csv")) {
                            this.listFrom = "3";
                        }
                        // Both extensions are removed wherever they occur, so "list.txt" becomes
                        // "list" and "a.csv.txt" becomes "a".
                        this.listName = file.getName().replace(".csv", "").replace(".txt", "");
                        topLine.setVisibility(View.VISIBLE);
                        // setText fires the text watcher, which fills phoneNumbers from the new
                        // text. That must happen before refreshFilteredNumbers, which returns at
                        // once while phoneNumbers is null or empty.
                        contentEdit.setText(content);
                        refreshFilteredNumbers();
                        ToastUtils.createInfoToast(this, "文件以加载完毕，确认后导入即可！", Toast.LENGTH_SHORT, true).show();
                        // Dismissed last, so the dialog covers the whole update.
                        loadingDialog.dismiss();
                    });
                }).start();
            }
        } else {
            // 是否第一次启动预览此功能
            int keyIndex = FirstRunPrefs.isFirstRun(this, "ImportInput") ? 0 : -1;

            // The flag is cleared right after the tip is started, so the tip screen opens only
            // once per install.
            if (keyIndex == 0) {
                Intent intentTip = new Intent();
                intentTip.setClass(this, ShowTipActivity.class);
                intentTip.putExtra("ImageSrcId", R.mipmap.tip_import_input);
                intentTip.putExtra("Event", "EventWeb");
                intentTip.putExtra("WebTitle", "观看拍照取号视频");
                intentTip.putExtra("WebUrl", "https://m.vendor.example/h-nd-82.html");
                startActivity(intentTip);
                FirstRunPrefs.setFirstRun(this, "ImportInput", false);
            }
        }
    }

    private void initButtons() {

        //返回按钮
        findViewById(R.id.ivClose)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        //区号+
        findViewById(R.id.fabPrefix)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isNotFastClick returns false for a tap that follows too soon after the
                        // previous one, so double taps do not open two screens or run the action
                        // twice.
                        if (!PhoneUtils.isNotFastClick()) return;

                        Intent itt = new Intent(ImportInputActivity.this, ImportPrefixActivity.class);
                        itt.putExtra("Mode", "ModeImport");
                        // Request code 802 comes back through onActivityResult with "Number" and
                        // "Type", which feed applyPrefixToNumbers.
                        startActivityForResult(itt, 802);
                    }
                });
        //验证号码
        findViewById(R.id.fabCheck)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!PhoneUtils.isNotFastClick()) return;

                        // Filters the current lines and writes the survivors back, which also
                        // updates the filtered-count link.
                        refreshFilteredNumbers();
                    }

                });
        //反向排序
        findViewById(R.id.fabSort)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!PhoneUtils.isNotFastClick()) return;

                        reverseNumberOrder();
                    }
                });
        //OCR拍照取号
        findViewById(R.id.layOCR)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!PhoneUtils.isNotFastClick()) return;

                        // Clearing the flag stops onStart from starting a second OCR flow after a
                        // manual tap.
                        pendingOcr = false;
                        checkLoginAndRun();
                    }
                });
        //显示过滤设置
        findViewById(R.id.tvFormat)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!PhoneUtils.isNotFastClick()) return;

                        Intent intent = new Intent(ImportInputActivity.this, ImportInputSetActivity.class);
                        // Request code 808 makes onActivityResult reload the filter flags,
                        // whatever result the settings screen sets.
                        ImportInputActivity.this.startActivityForResult(intent, 808);
                    }
                });
        //导入号码
        findViewById(R.id.btnSave)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!PhoneUtils.isNotFastClick()) return;

                        importNumbers();
                    }
                });
        //查看被过滤号码
        clearListText
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!PhoneUtils.isNotFastClick()) return;

                        Intent ite = new Intent(ImportInputActivity.this, ImportInputResultActivity.class);
                        ite.putExtra("ResultType", "TypeCheck");
                        // Passes the lists as they stood after the last filter run. Before any
                        // run, both lists are empty.
                        ite.putStringArrayListExtra("ResultPhoneCheckList", clearList);
                        ite.putStringArrayListExtra("ResultPhoneRepeatList", repeatList);
                        startActivity(ite);
                    }
                });
        //输入框文本变化响应
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // All three line-ending forms become a single "\r" before splitting. For example
                // "a\nb\r\nc" becomes "a\rb\rc", which gives 3 lines.
                String sy, sa;
                sa = contentEdit.getText().toString();
                sa=sa.replaceAll("\r\n","\r").replaceAll("\n\r","\r").replaceAll("\n","\r");
                // String.split drops trailing empty strings, so a final newline adds no line.
                // Empty text still gives one empty line, and text made only of separators, such as
                // "\r\r", gives length 0, which takes the else branch.
                phoneNumbers = sa.split("\r");
                if (phoneNumbers.length > 0) {
                    sy = "共输入 " + phoneNumbers.length + " 行";
                    countText.setText(sy);
                } else {
                    countText.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Prepends prefix in place to lines of at most 11 characters, so already-prefixed longer lines
     * are skipped. "TypeAll" touches every line. Any other type touches only even positions,
     * because addPrefix toggles on each line whether or not a prefix was added. For example, with
     * lines A, B, C, lines A and C get the prefix.
     */
    private void applyPrefixToNumbers(String prefix, String type) {
        String sa;
        StringBuffer buff;
        boolean addPrefix = true;
        if ((phoneNumbers != null) && (phoneNumbers.length > 0)) {
            for (int i = 0; i < phoneNumbers.length; i++) {
                if (type.equals("TypeAll")) {
                    if (phoneNumbers[i].length() <= 11) {
                        phoneNumbers[i] = prefix + phoneNumbers[i];
                    }
                } else {
                    if (addPrefix) {
                        if (phoneNumbers[i].length() <= 11) {
                            phoneNumbers[i] = prefix + phoneNumbers[i];
                        }
                        addPrefix = false;
                    } else {
                        addPrefix = true;
                    }
                }
            }
            // Rebuilding the box text makes the watcher re-split it, so phoneNumbers ends up
            // holding the same prefixed lines.
            buff = new StringBuffer();
            for (int i = 0; i < phoneNumbers.length; i++) {
                buff.append(phoneNumbers[i]);
                buff.append("\r\n");
            }
            contentEdit.setText(buff.toString());
        } else {
            sa = "请先输入电话号码！";
            ToastUtils.createWarningToast(this, sa, Toast.LENGTH_SHORT, true).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bundle extras;
        // Both results go through PhoneUtils.getIntentExtras, and a null bundle is ignored.
        if (requestCode == 802) {//添加前缀
            extras = PhoneUtils.getIntentExtras(data);
            if (extras != null) {
                if (extras.containsKey("Number")) {
                    String sn = extras.getString("Number");
                    String st = extras.getString("Type");
                    applyPrefixToNumbers(sn, st);
                }
            }
        } else if (requestCode == 803) {//拍照取号
            extras = PhoneUtils.getIntentExtras(data);
            if (extras != null) {
                // The presence of "ResultNumber" is the signal, but the numbers are read from
                // "ResultList". If that array is missing, its length check throws and the empty
                // catch drops the result.
                if (extras.containsKey("ResultNumber")) {
                    try {
                        String[] numArray = extras.getStringArray("ResultList");
                        if (numArray.length > 0) {
                            StringBuffer buff = new StringBuffer();
                            for (int i = 0; i < numArray.length; i++) {
                                buff.append(numArray[i]);
                                buff.append("\r\n");
                            }
                            this.listFrom = "1";
                            // append keeps lines already in the box, so several scans add up. The
                            // watcher then re-splits the whole text.
                            contentEdit.append(buff.toString());
                        }
                    } catch (Exception he) {

                    }
                }
            }
        } else if (requestCode == 808) {
            // Runs on every return from the settings screen, including a back press, so the label
            // and flags always match the saved preferences.
            loadFilterSettings();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findView looks up views.
        setContentView(R.layout.activity_import_input);

        Intent inte = getIntent();
        filePath = inte.getStringExtra("FilePath");
        inputTypeValue = inte.getStringExtra("Type");
        listName = "";
        listFrom = "0";
        imagePath = "";

        // The order matters. findView reads inputTypeValue, initButtons needs the views found, and
        // the filter flags must be loaded before the file thread's UI callback calls
        // refreshFilteredNumbers.
        findView();
        initButtons();//设置按钮功能
        loadFilterSettings();
        processFileInBackground();
    }

    @Override
    protected void onDestroy() {
        // A loading dialog left showing by an OCR or import flow is closed here, before the window
        // goes away.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Takes substringRange(text, 0, 11), the first 11 characters, and returns it only if
     * PhoneUtils accepts it as a mobile number. Otherwise it returns "", which parseOcrResult
     * reads as "no number at the front".
     */
    private String extractPrefixNumber(String text) {
        String result;
        String subStr;
        result = "";
        subStr = PhoneUtils.substringRange(text, 0, 11);
        if (PhoneUtils.isMobileNumber(subStr)) {
            result = subStr;
        }
        return result;
    }

    private String extractPhoneNumbers(String text) {
        // 去除横线
        text = text.replaceAll("-", "");
        // The alternatives are tried in order at each position: 17, then 12, 11 and 10 digits. A
        // run of 13 digits yields its first 12 and drops the last one, and runs shorter than 10
        // yield nothing. Hyphens were removed first, so "010-12345678" is matched as one 11-digit
        // run.
        String regex = "[\\d]{17}|[\\d]{12}|[\\d]{11}|[\\d]{10}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        StringBuffer buff = new StringBuffer(64);
        String temp;
        while (matcher.find()) {
            temp = matcher.group();
            buff.append(temp);
            buff.append(",");
        }
        // When nothing matched, the buffer is empty and the method returns "".
        int buffLength = buff.length();
        StringBuffer result = new StringBuffer();
        if (buffLength > 0) {
            // Removes the trailing comma, so split produces no empty last element.
            buff.deleteCharAt(buffLength - 1);
            text = buff.toString();
            // 已经获取到全部电话号
            String[] phonesArray = text.split(",");
            for (String s : phonesArray) {
                // Each match is normalised first and then kept if it passes the mobile check or,
                // failing that, the landline check. Each kept number ends with "\r\n".
                String numberStr = PhoneUtils.normalizeChinaPhone(s);
                boolean validNumber = PhoneUtils.isMobileNumber(numberStr);
                if (!validNumber)
                    validNumber = PhoneUtils.isLandlineNumber(numberStr);
                if (validNumber) {
                    result.append(numberStr);
                    result.append("\r\n");
                }
            }
        }
        String str = result.toString();
        return str;
    }

    /**
     * Returns true only when a regular file existed and was deleted. It returns false for
     * directories and missing paths.
     */
    private boolean deleteLocalFile(String filePath) {
        boolean result;
        File file;
        result = false;
        file = new File(filePath);
        if (file.isFile() && file.exists()) {
            result = file.delete();
        }
        return result;
    }

    /**
     * Deletes every regular file in the given file's parent directory, the file itself included.
     * Subdirectories are left alone, and a missing file or an unreadable directory does nothing.
     */
    private void deleteSiblingFiles(String filePath) {
        File file;
        File parentFolder;
        File[] files;
        file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        parentFolder = file.getParentFile();
        files = parentFolder.listFiles();
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                deleteLocalFile(files[i].getAbsolutePath());
            }
        }
    }

    /**
     * Clears imagePath first, so a failed or cancelled capture leaves no earlier path behind.
     */
    private void openCamera() {
        imagePath = "";

        // Limits the picker to exactly one image.
        ImagePickerOptions options = new ImagePickerOptions.ImagePickerOptionsBuilder()
                .setMaxCount(1)
                .setMinCount(1)
                .setColumnCount(1)
                .setSpanCount(1)
                .setShowCamera(true)
                .build();

        // JPEG output at quality 100.
        CompressOptions compressOptions = new CompressOptions.Builder()
                .setUsePng(false)
                .setQuality(100)
                .build();

        ImagePicker.with(ImportInputActivity.this)
                .camera()
                .setOptions(options)
                .setCrop(false)
                .setCompressOptions(compressOptions)
                .callback(new PhotoPickCallback() {
                    @Override
                    public void onResult(PickError pickError) {
                        ToastUtils.createInfoToast(
                                ImportInputActivity.this,
                                "照片拍摄失败！",
                                Toast.LENGTH_SHORT,
                                true
                        ).show();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onUrisReceived(List<Uri> list) {
                        // Only the first Uri is used. Its path component is passed to
                        // recognizeImage, which reads it as a file path.
                        String sPath = list.get(0).getPath();
                        imagePath = sPath;
                        recognizeImage(imagePath);
                    }
                });

    }

    /**
     * The same setup as openCamera, but the image is chosen from the album. Its error toast has
     * its own wording.
     */
    private void openAlbum() {
        imagePath = "";

        ImagePickerOptions options = new ImagePickerOptions.ImagePickerOptionsBuilder()
                .setMaxCount(1)
                .setMinCount(1)
                .setColumnCount(1)
                .setSpanCount(1)
                .setShowCamera(true)
                .build();

        CompressOptions compressOptions = new CompressOptions.Builder()
                .setUsePng(false)
                .setQuality(100)
                .build();

        ImagePicker.with(ImportInputActivity.this)
                .album()
                .setOptions(options)
                .setCrop(false)
                .setCompressOptions(compressOptions)
                .callback(new PhotoPickCallback() {
                    @Override
                    public void onResult(PickError pickError) {
                        ToastUtils.createInfoToast(
                                ImportInputActivity.this,
                                "相册照片选择失败！",
                                Toast.LENGTH_SHORT,
                                true
                        ).show();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onUrisReceived(List<Uri> list) {
                        // As with the camera, the first Uri's path goes to recognizeImage.
                        String sPath = list.get(0).getPath();
                        imagePath = sPath;
                        recognizeImage(imagePath);
                    }
                });

    }

    //选择拍照或相册后的处理
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The popup from showFilterMenu is given this handler. what 1 starts the camera checks
            // and 2 the album checks, and other values are ignored.
            switch (msg.what) {
                case 1:
                    // open camera
                    openCameraOrRequest();
                    break;
                case 2:
                    openAlbumOrRequest();
                    break;
            }
        }
    };

    /**
     * The camera flow needs both the camera permission and MANAGE_EXTERNAL_STORAGE, checked
     * through XXPermissions. When both are granted, the photo is taken at once; otherwise a
     * rationale dialog for the missing permission is shown first.
     */
    private void openCameraOrRequest() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (XXPermissions.isGranted(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                // Have both permissions
                openCamera();
            } else { // need to ask storage permission
                // Camera permission was already confirmed by the enclosing check, so this branch
                // ends in the storage rationale.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { // no camera permission
                    showCameraRationale();
                } else { // has camera but no storage permission
                    showStorageRationale();
                }
            }
        } // No camera permission, no matter if has storage permission
        else {
            // Camera permission is not granted on this path, so the camera rationale is shown.
            // Storage is asked for later, from requestCameraPermission.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                showCameraRationale();
            } else { // has camera but no storage permission
                showStorageRationale();
            }
        }
    }

    /**
     * The album needs only the storage permission.
     */
    private void openAlbumOrRequest() {
        if (XXPermissions.isGranted(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            openAlbum();
        } else {
            showAlbumRationale();
        }
    }

    /**
     * A non-cancelable notice with a single close button. All three permission-denial paths use
     * it, and so do the rationale dialogs when a refusal was stored as "Never".
     */
    private void showCameraDeniedDialog(String message) {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("您未同意相机权限，无法拍照取号。\n您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(
                "关闭",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }
        );
        MessageDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The popup is anchored to the filter label and reports the user's camera or album choice
     * through resultHandler.
     */
    private void showFilterMenu() {
        OcrFromPopup popup = new OcrFromPopup(formatText, resultHandler);
        popup.showAtLocation();
    }

    /**
     * Asks for the camera permission. A full grant moves on to the storage check and then the
     * camera.
     */
    private void requestCameraPermission() {
        XXPermissions.with(this)
                .permission(Manifest.permission.CAMERA)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // A partial grant does nothing.
                        if (all) {
                            if (XXPermissions.isGranted(ImportInputActivity.this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                                openCamera();
                            } else {
                                showStorageRationale();
                            }
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        String sd;
                        // The refusal is stored under "Camera". "Never" makes showCameraRationale
                        // show the notice instead of asking again.
                        if (never) {
                            SettingsStore.putString(ImportInputActivity.this, "Camera", "Never");
                        } else {
                            SettingsStore.putString(ImportInputActivity.this, "Camera", "False");
                        }
                        sd = "您已经拒绝了：" + "\n使用相机权限";
                        sd = sd + "\n如果需要，可以在“个人中心\\授权管理”中重新开启授权";
                        showCameraDeniedDialog(sd);
                    }
                });
    }

    /**
     * The storage request from the camera flow, so a grant goes straight to openCamera.
     */
    private void requestStoragePermission() {
        XXPermissions.with(this)
                .permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            openCamera();//打开相机拍摄取号流程
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        String sd;
                        // Uses the same "Storage" key as the album flow, so a permanent refusal in
                        // either flow makes both rationale dialogs show the notice instead of
                        // asking again.
                        if (never) {
                            SettingsStore.putString(ImportInputActivity.this, "Storage", "Never");
                        } else {
                            SettingsStore.putString(ImportInputActivity.this, "Storage", "False");
                        }
                        sd = "您已经拒绝了：" + "\n访问存储权限";
                        sd = sd + "\n如果需要，可以在“个人中心\\授权管理”中重新开启授权";
                        showCameraDeniedDialog(sd);
                    }
                });
    }

    /**
     * The storage request from the album flow. It records refusals under the same key as
     * requestStoragePermission.
     */
    private void requestAlbumPermission() {
        XXPermissions.with(this)
                .permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            openAlbum();//打开相册选取图片
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        String sd;
                        if (never) {
                            SettingsStore.putString(ImportInputActivity.this, "Storage", "Never");
                        } else {
                            SettingsStore.putString(ImportInputActivity.this, "Storage", "False");
                        }
                        sd = "您已经拒绝了：" + "\n访问存储权限";
                        sd = sd + "\n如果您以后需要，可以在“个人中心\\授权管理”中重新开启授权";
                        showCameraDeniedDialog(sd);
                    }
                });
    }

    /**
     * Keeps the dialog in the field so that ocrHandler or parseOcrResult can dismiss it when the
     * server answers.
     */
    private void recognizeImage(String sturl) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setMessage("正在识别图片...");
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();
        // File reading, encoding and the request run off the main thread.
        new Thread() {
            public void run() {
                try {
                    JSONObject json;
                    String ss = sturl;
                    // The whole image is read into memory before the request, so deleting the
                    // files afterwards cannot change the request body.
                    byte[] textByteArray = FileBytesReader.read(ss);
                    String imageBase64 = Base64Codec.encode(textByteArray);

                    // Sends the body {"image_base64": ..., "app_version_type": 2}. The reply comes
                    // back to ocrHandler.
                    json = new JSONObject();
                    json.put("image_base64", imageBase64);
                    json.put("app_version_type", 2);
                    ServerApi.getInstance().recognizeOcr(json.toJSONString(), ocrHandler, ImportInputActivity.this);
                    // Removes the picked image together with every other file in its folder.
                    deleteSiblingFiles(sturl);
                } catch (Exception ex) {
                    // Any read, encode or request failure just closes the dialog, with no message
                    // to the user.
                    progressDialog.dismiss();
                }
            }
        }.start();
    }

    private final Handler ocrHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            ResultBean bean;
            JSONArray numberArray;
            // The reply body is read from the message's "result" string, and code 10000 means
            // success. Other what values are ignored.
            switch (msg.what) {

                // what 600 is the OCR reply. On success, the "line_texts" array goes to
                // parseOcrResult, which dismisses the dialog itself.
                case 600:
                    bean = JSON.parseObject(bundle.getString("result"), ResultBean.class);
                    if (bean.getCode() == 10000) {
                        numberArray = (JSONArray) bean.getResult().get("line_texts");
                        parseOcrResult(numberArray);
                    } else {
                        progressDialog.dismiss();
                        ToastUtils.createErrorToast(ImportInputActivity.this, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
                // what 126 carries an access token. On success, the OCR call count is incremented
                // and the scanner screen is opened with request code 803, which onActivityResult
                // appends to the box.
                case 126:
                    bean = JSON.parseObject(bundle.getString("result"), ResultBean.class);
                    if (bean.getCode() == 10000) {
                        CallRecordStore.incrementOcrCallCount(ImportInputActivity.this);
                        String token = (String) bean.getResult().get("baidu_token");
                        Intent itt = new Intent(ImportInputActivity.this, ScannerActivity.class);
                        itt.putExtra("AccessToken", token);
                        itt.putExtra("ForImport", true);
                        startActivityForResult(itt, 803);
                    } else {
                        String sd = bean.getMessage();
                        ToastUtils.createErrorToast(ImportInputActivity.this, sd, Toast.LENGTH_SHORT, true).show();
                    }
                    break;
            }
        }
    };

    /**
     * Each recognised line is reduced to its digits, and empty lines are skipped. Lines under 22
     * digits are appended whole.
     */
    private void parseOcrResult(JSONArray numbers) {
        try {
            String sa, sb;
            StringBuffer buff;
            buff = new StringBuffer();
            if ((numbers != null) && (numbers.size() >= 1)) {
                for (int i = 0; i < numbers.size(); i++) {
                    sa = numbers.getString(i);
                    sa = sa.replaceAll("[^0-9]", "");
                    sa = sa.trim();
                    if (sa.length() > 0) {
                        // A line of 22 or more digits, such as two 11-digit numbers printed side
                        // by side, is split. Up to five mobile numbers are peeled off the front,
                        // each on its own line. The first failed peel appends the remaining digits
                        // as one line, and digits left after a fifth success are dropped.
                        if (sa.length() >= 22) {
                            sb = extractPrefixNumber(sa);
                            if (sb.length() > 0) {

                                buff.append(sb);
                                buff.append("\r\n");
                                // replace removes every occurrence of the peeled number, not only
                                // the one at the front.
                                sa = sa.replace(sb, "");
                                sb = extractPrefixNumber(sa);
                                if (sb.length() > 0) {

                                    buff.append(sb);
                                    buff.append("\r\n");
                                    sa = sa.replace(sb, "");
                                    sb = extractPrefixNumber(sa);
                                    if (sb.length() > 0) {

                                        buff.append(sb);
                                        buff.append("\r\n");
                                        sa = sa.replace(sb, "");
                                        sb = extractPrefixNumber(sa);
                                        if (sb.length() > 0) {

                                            buff.append(sb);
                                            buff.append("\r\n");
                                            sa = sa.replace(sb, "");
                                            sb = extractPrefixNumber(sa);
                                            if (sb.length() > 0) {

                                                buff.append(sb);
                                                buff.append("\r\n");
                                            } else {
                                                buff.append(sa);
                                                buff.append("\r\n");
                                            }
                                        } else {
                                            buff.append(sa);
                                            buff.append("\r\n");
                                        }
                                    } else {
                                        buff.append(sa);
                                        buff.append("\r\n");
                                    }
                                } else {
                                    buff.append(sa);
                                    buff.append("\r\n");
                                }
                            }
                            else {
                                buff.append(sa);
                                buff.append("\r\n");
                            }
                        } else {
                            buff.append(sa);
                            buff.append("\r\n");
                        }
                    }
                }
                // append keeps the lines already in the box, and the watcher re-splits the whole
                // text.
                contentEdit.append(buff.toString());
                progressDialog.dismiss();
                // Warns when every recognised line was empty after stripping.
                if(buff.toString().trim().isEmpty()) {
                    //没有找到一个有效号码
                    ToastUtils.createInfoToastDefault(this, "图片中未识别到有效号码", Toast.LENGTH_LONG).show();
                }
            } else {
                progressDialog.dismiss();
                sb = "未识别到有效内容，请重试";
                ToastUtils.createInfoToastDefault(this, sb, Toast.LENGTH_LONG).show();
            }

        } catch (Exception he) {
            progressDialog.dismiss();
            try {
                String sb = "图片识别失败，请重试";
                ToastUtils.createInfoToastDefault(this, sb, Toast.LENGTH_LONG).show();
            } catch (Exception ex) {

            }
        }
    }

    private void showCameraRationale() {
        StringBuilder message = new StringBuilder();
        message.append("拍摄号码照片，需要您开启：");
        // The camera line is added only while the permission is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            message.append("\n使用相机权限");
        }
        message.append("\n以便我们可以拍摄照片！");
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage(message.toString());
        builder.setCancelable(false);
        builder.setPositiveButton(
                "去授权",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String sd;
                        // A refusal stored as "Never" shows the notice instead of asking again.
                        // Any other stored value asks through requestCameraPermission.
                        if (SettingsStore.getString(ImportInputActivity.this, "Camera").equals("Never")) {
                            sd = "您早先已经拒绝了：";
                            sd = sd + "\n使用相机权限";
                            sd = sd + "\n按照个人信息保护法的规定，如果您现在需要，可以在“个人中心\\授权管理”中手动开启授权";
                            showCameraDeniedDialog(sd);
                        } else {
                            requestCameraPermission();
                        }
                    }
                });
        builder.setNegativeButton(
                "不用了",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        MessageDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Rationale for the storage step of the camera flow. Its grant path ends in openCamera.
     */
    private void showStorageRationale() {
        StringBuilder message = new StringBuilder();
        message.append("拍摄号码照片，还需要您开启：");
        message.append("\n访问存储权限");
        message.append("\n以便我们可以将保存照片并识别照片上的内容！");
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage(message.toString());
        builder.setCancelable(false);
        builder.setPositiveButton(
                "去授权",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String sd;
                        // Same rule as the camera rationale, but read from the shared "Storage"
                        // key.
                        if (SettingsStore.getString(ImportInputActivity.this, "Storage").equals("Never")) {
                            sd = "您早先已经拒绝了：";
                            sd = sd + "\n访问存储权限";
                            sd = sd + "\n按照个人信息保护法的规定，如果您现在需要，可以在“个人中心\\授权管理”中手动开启授权";
                            showCameraDeniedDialog(sd);
                        } else {
                            requestStoragePermission();
                        }
                    }
                });
        builder.setNegativeButton(
                "不用了",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        MessageDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Rationale for the album flow. Its grant path ends in openAlbum.
     */
    private void showAlbumRationale() {
        StringBuilder message = new StringBuilder();
        message.append("相册选取图片，需要您开启：");
        message.append("\n访问存储权限");
        message.append("\n以便我们可以读取照片并识别！");
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage(message.toString());
        builder.setCancelable(false);
        builder.setPositiveButton(
                "去授权",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String sd;
                        // Reads the same "Storage" key that the camera flow's storage refusal
                        // writes.
                        if (SettingsStore.getString(ImportInputActivity.this, "Storage").equals("Never")) {
                            sd = "您早先已经拒绝了：";
                            sd = sd + "\n访问存储权限";
                            sd = sd + "\n按照个人信息保护法的规定，如果您现在需要，可以在“个人中心\\授权管理”中手动开启授权";
                            showCameraDeniedDialog(sd);
                        } else {
                            requestAlbumPermission();
                        }
                    }
                });
        builder.setNegativeButton(
                "不用了",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        MessageDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Filters the current lines. If none pass, the box is cleared and a warning is shown. If some
     * were rejected or duplicated, the user must confirm first; otherwise the result is returned
     * at once. With no lines at all, it only shows and closes the loading dialog.
     */
    private void importNumbers() {
        LoadingDialog.Builder builder;
        String sd, si;
        StringBuffer buff;
        builder = new LoadingDialog.Builder(this);
        builder.setMessage("正在导入号码...");
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();
        if ((phoneNumbers != null) && (phoneNumbers.length > 0)) {
            // filterNumbers also refills clearList and repeatList, which the count and the result
            // bundle below depend on.
            phoneNumbers = filterNumbers(phoneNumbers);
            if (phoneNumbers.length == 0) {
                contentEdit.setText("");
                countText.setText("");
                sd = "请输入电话号码！";
                ToastUtils.createWarningToast(this, sd, Toast.LENGTH_SHORT, true).show();
                progressDialog.dismiss();
            } else {
                buff = new StringBuffer();
                for (int i = 0; i < phoneNumbers.length; i++) {
                    buff.append(phoneNumbers[i]);
                    buff.append("\r\n");
                }
                // Writes only accepted numbers back. Re-splitting by the watcher gives the same
                // array, because filtered lines hold no line breaks.
                contentEdit.setText(buff.toString());
                // The dialog count adds both lists. For example, 2 unmatched lines and 1 duplicate
                // give 3.
                if ((clearList.size() > 0) || (repeatList.size() > 0)) {
                    progressDialog.dismiss();
                    MessageDialog.MessageDialogBuilder mmb = new MessageDialog.MessageDialogBuilder(this);
                    if (inputTypeValue.equals("TypeInput")) {
                        si = "您输入的号码中，有 " + (clearList.size() + repeatList.size()) + " 条不符合过滤规则，将不会导入，是否继续？";
                        mmb.setMessage(si);
                    } else if (inputTypeValue.equals("TypeOcr")) {
                        si = "本次拍照识别的结果中，有 " + (clearList.size() + repeatList.size()) + " 条不符合过滤规则，将不会导入，是否继续？";
                        mmb.setMessage(si);
                    } else {
                        si = "本次加载的数据文件里，有 " + (clearList.size() + repeatList.size()) + " 条不符合过滤规则，将不会导入，是否继续？";
                        mmb.setMessage(si);
                    }
                    mmb.setCanceledOnTouchOutside(true);
                    mmb.setPositiveButton(
                            "继续导入",
                            new DialogInterface.OnClickListener() {

                                // Re-shows the loading dialog while the result is set.
                                // phoneNumbers is read at tap time, so it holds the filtered
                                // array.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    progressDialog.show();
                                    Bundle bd = new Bundle();
                                    bd.putStringArray("PhoneNumberList", phoneNumbers);
                                    bd.putStringArrayList("PhoneNumberClearList", clearList);
                                    bd.putStringArrayList("PhoneNumberRepeatList", repeatList);
                                    bd.putString("PhoneListName", listName);
                                    bd.putString("PhoneListFrom", listFrom);

                                    Intent ite = new Intent();
                                    ite.putExtras(bd);
                                    // Result code 205 carries the accepted array, both rejected
                                    // lists, the list name and the source code.
                                    setResult(205, ite);
                                    finish();
                                }
                            });
                    mmb.setNegativeButton(
                            "查看被过滤号码",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Opens the filtered-list screen through the link's own click
                                    // handler, so both paths pass the same lists.
                                    clearListText.performClick();
                                }
                            });
                    MessageDialog malert = mmb.create();
                    malert.show();
                } else {
                    Bundle bd = new Bundle();
                    bd.putStringArray("PhoneNumberList", phoneNumbers);
                    bd.putStringArrayList("PhoneNumberClearList", clearList);
                    bd.putStringArrayList("PhoneNumberRepeatList", repeatList);
                    bd.putString("PhoneListName", listName);
                    bd.putString("PhoneListFrom", listFrom);

                    Intent ite = new Intent();
                    ite.putExtras(bd);
                    setResult(205, ite);
                    finish();
                }
            }
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Opens the camera/album popup only for a logged-in user; otherwise a login prompt is shown.
     */
    private void checkLoginAndRun() {
        if (!LoginPrefs.getHasLogin(this)) {
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
            builder.setMessage("此项功能需要您先登录您的账号！");
            builder.setCanceledOnTouchOutside(true);
            builder.setPositiveButton(
                    "去登录",
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent;
                            intent = new Intent();
                            intent.setClass(ImportInputActivity.this, LoginActivity.class);
                            startActivityForResult(intent, 101);
                        }
                    });
            builder.setNegativeButton(
                    "下次",
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } else {
            // 已经登录
            showFilterMenu();
        }
    }


    /**
     * Each line is reduced to digits and normalised, then accepted if any enabled category matches
     * it. When importRepeat is on, a line whose value was already accepted in this pass goes to
     * repeatList instead. A line that is neither accepted nor in repeatList goes to clearList.
     */
    private String[] filterNumbers(String[] phoneNumbers) {
        String[] result;
        ArrayList<String> saList = new ArrayList<>();
        String temp;
        // Both lists describe only the current pass, so they are cleared before it starts.
        clearList.clear();
        repeatList.clear();

        for (int i = 0; i < phoneNumbers.length; i++) {
            temp = stripNonDigits(phoneNumbers[i]);
            // Whitespace is already gone after stripNonDigits, so the result depends on
            // normalizeChinaPhone.
            temp = PhoneUtils.normalizeChinaPhone(temp.replaceAll("\\s", ""));
            boolean tag = false;
            // importDigital is on by default, so with default settings a plain digit string that
            // passes PhoneUtils.isDigits is accepted even when it is not a phone number.
            if ((importDigital) && (PhoneUtils.isDigits(temp))) {
                if (importRepeat) {
                    if (saList.contains(temp)) {
                        repeatList.add(temp);
                    } else {
                        tag = true;
                    }
                } else {
                    tag = true;
                }
            }
            if (importMobile) {
                if (PhoneUtils.isMobileNumber(temp)) {
                    if (importRepeat) {
                        if (saList.contains(temp)) {
                            repeatList.add(temp);
                        } else {
                            tag = true;
                        }
                    } else {
                        tag = true;
                    }
                }

                // With a leading zero, the number is tried again without it. The duplicate check
                // looks for the unprefixed form, but saList stores temp with its zero.
                if (temp.startsWith("0")) {
                    String withoutZero = temp.substring(1, temp.length());
                    if (PhoneUtils.isMobileNumber(withoutZero)) {
                        if (importRepeat) {
                            if (saList.contains(withoutZero)) {
                                repeatList.add(temp);
                            } else {
                                tag = true;
                            }
                        } else {
                            tag = true;
                        }
                    }
                }
            }
            // Every category sets the same tag, so a number accepted by any one enabled category
            // is kept.
            if ((importTele) && (PhoneUtils.isLandlineNumber(temp))) {
                if (importRepeat) {
                    if (saList.contains(temp)) {
                        repeatList.add(temp);
                    } else {
                        tag = true;
                    }
                } else {
                    tag = true;
                }
            }

            // Example with importRepeat on: for lines X, X, the first is accepted, and the second
            // is added to repeatList and kept out of clearList by the check below.
            if (tag) {
                saList.add(temp);
            } else {
                if (!repeatList.contains(temp)) {
                    clearList.add(temp);
                }
            }
        }

        // An empty result is a zero-length array, never null, so callers can test length directly.
        result = new String[0];
        if (saList.size() > 0) {
            result = saList.toArray(new String[1]);
        }
//表格下方显示无效的电话号
        if ((clearList.size() > 0) || (repeatList.size() > 0)) {
            // Touches a view, so this method must run on the UI thread.
            clearListText.setVisibility(View.VISIBLE);
            temp= "无效过滤号码，共 " + (clearList.size() + repeatList.size()) + " 条，点击查看详情 ";
            clearListText.setText(temp);
        }
        else {
            clearListText.setVisibility(View.GONE);
        }

        return result;
    }

    /**
     * [^0-9] keeps only ASCII digits, so full-width digits and all separators are removed as well.
     */
    private String stripNonDigits(String input) {
        // Step 1: Define a pattern to match all non-digit characters
        Pattern p = Pattern.compile("[^0-9]");

        // Step 2: Use regular expression operations to replace the matched non-digit characters with an empty string
        Matcher m = p.matcher(input);
        String noDigitsString = m.replaceAll("");

        // Return the numeric string after removing all non-digit characters
        return noDigitsString;
    }

    /**
     * The defaults are mobile off, landline off, digits on and duplicate rejection on. The label
     * lists the enabled categories but not the duplicate setting.
     */
    private void loadFilterSettings() {
        String name, format;
        SharedPreferences sp = ImportInputActivity.this.getSharedPreferences("SysConfig", Activity.MODE_PRIVATE);
        importMobile = sp.getBoolean("ImportMobile", false);
        importTele = sp.getBoolean("ImportTele", false);
        importDigital = sp.getBoolean("ImportDigital", true);
        importRepeat = sp.getBoolean("ImportRepeat", true);
        format = "";
        if (importMobile) {
            name = "手机号";
            format = format + name;
        }
        if (importTele) {
            name = "座机号";
            // Only the landline name gets a leading space. With all three on, the label text reads
            // "手机号 座机号数字".
            format = format + " " + name;
        }
        if (importDigital) {
            name = "数字";
            format = format + name;
        }
        format = "点击修改过滤规则(已限定" + format + ")";
        formatText.setText(format);
    }

    private void reverseNumberOrder() {
        if ((phoneNumbers != null) && (phoneNumbers.length > 0)) {

            // Arrays.asList is backed by phoneNumbers, so the reverse happens in place, and
            // toArray makes the copy that is stored.
            List list = Arrays.asList(phoneNumbers);
            Collections.reverse(list);
            phoneNumbers = (String[]) list.toArray(new String[0]);
        }
        // The reversed order reaches the box only through this refresh, which also filters it.
        // With no lines, the refresh does nothing.
        refreshFilteredNumbers();
    }

    /**
     * Filters the current lines and writes the survivors back to the box, one per "\r\n" line. If
     * none survive, the box and the count are cleared.
     */
    private void refreshFilteredNumbers() {
        if ((phoneNumbers != null) && (phoneNumbers.length > 0)) {
            phoneNumbers = filterNumbers(phoneNumbers);
            if (phoneNumbers.length > 0) {
                StringBuffer buff = new StringBuffer();
                for (int i = 0; i < phoneNumbers.length; i++) {
                    buff.append(phoneNumbers[i]);
                    buff.append("\r\n");
                }
                contentEdit.setText(buff.toString());
            } else {
                contentEdit.setText("");
                countText.setText("");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before the delay, so later onStart calls, such as on return from the
        // camera or scanner, do not start the flow again.
        if (pendingOcr) {
            pendingOcr = false;
            //界面显示完毕后,再继续
            DelayRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    delayHandler.sendEmptyMessage(0);
                }
            }, 300);
        }
    }
}
