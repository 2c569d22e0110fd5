/*
 * Shows the outcome of a phone-number import or check, with every count and number list taken from
 * Intent extras. onCreate picks one of two views from the result type. "TypeCheck" goes straight
 * to the full list of filtered numbers, built on a worker thread. Any other type shows a summary
 * of counts, and its export button switches to that same full list. Writing the export file also
 * runs on a worker thread and posts a dialog back to the UI thread. The dialog's share action
 * reads the file name that the write stored in a field, so sharing only follows a completed write.
 */
package com.jalnevio.se;

import app.loading.MessageDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import util.FileOpener;
import app.util2.FileUtils;
import app.util2.PhoneUtils;

public class ImportInputResultActivity extends AppCompatActivity {
    private EditText contentEdit;
    private TextView titleView;
    private TextView messageView;
    private TextView messageTipView;
    private ImageView resultImage;
    private View exportButton;
    private View resultLayout;
    private View mainLayout;

    /**
     * Compared with "TypeCheck" in onCreate to choose the layout, and with "TypeImport" in
     * writeExportFile to choose the file-name prefix.
     */
    private String resultType;
    /**
     * When true and at least one number was imported, showImportStats shows the tip text and calls
     * PhoneUtils.setDataChangedResult.
     */
    private boolean fromMain;
    /**
     * Enables the cross-lead duplicate line in the summary and the date window computed for it.
     */
    private boolean checkRoot;
    /**
     * These initial empty lists are overwritten in onCreate by whatever the Intent carries;
     * buildDetailText null-checks only blackList, mineRepeatList and rootRepeatList.
     */
    private ArrayList<String> checkList = new ArrayList<>();
    /**
     * Count passed in by the caller; the summary total adds the checkList and repeatList sizes to
     * it.
     */
    private int phoneTotal = 0;
    private int successCount = 0;
    private ArrayList<String> repeatList = new ArrayList<>();
    private ArrayList<String> blackList = new ArrayList<>();
    private ArrayList<String> mineRepeatList = new ArrayList<>();
    private ArrayList<String> rootRepeatList = new ArrayList<>();

    /**
     * Set on the export worker thread by writeExportFile and read later when the dialog's share
     * button is pressed.
     */
    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_input_result);

        // Keeps the display awake while this activity is in front, including while the worker
        // threads build or write the list.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        resultType = intent.getStringExtra("ResultType");
        fromMain = intent.getBooleanExtra("ResultFromMain", false);
        checkRoot = intent.getBooleanExtra("ResultCheckRoot", false);
        phoneTotal = intent.getIntExtra("ResultPhoneTotal", 0);
        successCount = intent.getIntExtra("ResultPhoneSuccess", 0);
        checkList = intent.getStringArrayListExtra("ResultPhoneCheckList");
        repeatList = intent.getStringArrayListExtra("ResultPhoneRepeatList");
        blackList = intent.getStringArrayListExtra("ResultPhoneBlackList");
        mineRepeatList = intent.getStringArrayListExtra("ResultPhoneMineRepeatList");
        rootRepeatList = intent.getStringArrayListExtra("ResultPhoneRootRepeatList");

        titleView = findViewById(R.id.tvTitle);
        messageView = findViewById(R.id.tvMessage);
        messageTipView = findViewById(R.id.tvMessageTip);
        resultImage = findViewById(R.id.ivResult);

        exportButton = findViewById(R.id.btnExport);
        contentEdit = findViewById(R.id.etContent);
        resultLayout = findViewById(R.id.clResult);
        mainLayout = findViewById(R.id.clMain);

        // Hidden by default; only showImportStats can make it visible.
        messageTipView.setVisibility(View.GONE);

        // A check result has no summary page: the detail layout is shown at once and filled when
        // the worker thread finishes.
        if (resultType.equals("TypeCheck")) {
            titleView.setText("被过滤的号码清单");
            mainLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            startDetailBuildThread();
        } else {
            titleView.setText("导入失败的号码清单");
            mainLayout.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
            // Import results start on the summary; the detail list is built only when the export
            // button is tapped.
            showImportStats();
        }

        bindClickListeners();
    }

    private void bindClickListeners() {

        // Both close icons finish the activity, but only when PhoneUtils.isNotFastClick() allows
        // the tap.
        findViewById(R.id.ivClose).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (PhoneUtils.isNotFastClick()) {
                            ImportInputResultActivity.this.finish();
                        }
                    }
                });
        findViewById(R.id.ivClose2).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (PhoneUtils.isNotFastClick()) {
                            ImportInputResultActivity.this.finish();
                        }
                    }
                });

        // Despite its name, this button does not write a file; it builds the detail text and swaps
        // to the detail layout, where the save icon writes it.
        exportButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (PhoneUtils.isNotFastClick()) {
                            startDetailBuildThread();
                        }
                    }
                });
        findViewById(R.id.ivSave).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (PhoneUtils.isNotFastClick()) {
                            startExportThread();
                        }
                    }
                });
    }

    /**
     * Rebuilds the same directory path used by writeExportFile and passes the file to FileOpener;
     * if the two paths ever differ, the opened file will not be the one just written.
     */
    private void shareExportedFile(android.content.DialogInterface dialog, int which) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话/导出数据/";
        File file = new File(path + this.fileName + ".txt");
        FileOpener.openFile(this, file);
    }

    private void showExportDialog() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        // The message shows the location relative to phone storage, matching the directory built
        // from getExternalStorageDirectory in writeExportFile.
        builder.setMessage("号码清单已保存至：\n\n手机存储/电销电话/导出数据/" + this.fileName + ".txt");
        builder.setPositiveButton("通过微信发送",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        shareExportedFile(dialog, which);
                    }
                });
        builder.setNegativeButton("关闭", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Runs on the thread started by startExportThread. It names the file from the result type,
     * writes the current contents of contentEdit, so any edits the user made in the detail view
     * are exported, then posts the dialog to the UI thread.
     */
    private void writeExportFile() {
        // Any type other than "TypeImport", including "TypeCheck", keeps this invalid-number
        // prefix; the current date from PhoneUtils is appended.
        this.fileName = "无效号码" + PhoneUtils.getCurrentDate();
        if (resultType.equals("TypeImport")) {
            this.fileName = "导入失败号码" + PhoneUtils.getCurrentDate();
        }

        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话/导出数据/";
        FileUtils.writeTextFile(contentEdit.getText().toString(), dirPath, this.fileName + ".txt");
        // The dialog is a UI object, so it is created through runOnUiThread rather than on the
        // worker thread.
        ImportInputResultActivity.this.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        showExportDialog();
                    }
                });
    }

    private void startExportThread() {
        new Thread(() -> writeExportFile()).start();
    }

    /**
     * Builds the summary text for import results. It sets hasBuild whenever any list has entries,
     * so the export button appears only when there is something to list.
     */
    private void showImportStats() {
        StringBuffer stringBuffer = new StringBuffer();
        SharedPreferences pref = this.getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
        // Look-back window in days for the cross-lead duplicate check, 90 when the setting was
        // never saved.
        int rangeDays = pref.getInt("ImportCheckRepeatRange", 90);
        Calendar rootRangeDate = Calendar.getInstance();
        // With checkRoot, 90 days moves the date to today minus 90 days, which is printed as the
        // start of the window; without it the date is never shown.
        if (checkRoot) {
            rootRangeDate.add(Calendar.DAY_OF_MONTH, -rangeDays);
        }
        stringBuffer.append("本次共有记录：");
        // Example: phoneTotal 100 with 3 badly formatted and 2 duplicate numbers prints a total of
        // 105.
        stringBuffer.append(PhoneUtils.formatThousands(phoneTotal + checkList.size() + repeatList.size()));
        stringBuffer.append(" 条\n");
        stringBuffer.append("共成功导入号码：");
        stringBuffer.append(PhoneUtils.formatThousands(successCount));
        stringBuffer.append(" 条\n\n");

        boolean hasBuild = false;
        // The duplicate and format lines, and the blank line after them, appear only when at least
        // one of the two lists has entries.
        if (checkList.size() + repeatList.size() > 0) {
            if (repeatList.size() > 0) {
                stringBuffer.append("解析号码有重复：");
                stringBuffer.append(PhoneUtils.formatThousands(repeatList.size()));
                stringBuffer.append(" 条\n");
                hasBuild = true;
            }
            if (checkList.size() > 0) {
                stringBuffer.append("解析号码格式不正确：");
                stringBuffer.append(PhoneUtils.formatThousands(checkList.size()));
                stringBuffer.append(" 条\n");
                hasBuild = true;
            }
            stringBuffer.append("\n");
        }

        // Unlike the parse lines, the blacklist line is always printed, even with a zero count.
        stringBuffer.append("去除黑名单号码：");
        stringBuffer.append(PhoneUtils.formatThousands(blackList.size()));
        stringBuffer.append(" 条\n\n");
        if (blackList.size() > 0) {
            hasBuild = true;
        }

        // This line depends on the extra being present rather than non-empty, so a present but
        // empty list prints a zero count.
        if (mineRepeatList != null) {
            stringBuffer.append("本线索内导入去重：");
            stringBuffer.append(PhoneUtils.formatThousands(mineRepeatList.size()));
            stringBuffer.append(" 条\n\n");
            if (mineRepeatList.size() > 0) {
                hasBuild = true;
            }
        }

        // The count line and its date window are printed only when the cross-lead check was
        // requested.
        if (checkRoot) {
            stringBuffer.append("跨线索导入去重：");
            stringBuffer.append(PhoneUtils.formatThousands(rootRepeatList.size()));
            stringBuffer.append(" 条 \n【即在");
            stringBuffer.append(PhoneUtils.formatDate(rootRangeDate));
            stringBuffer.append(" 后导入过】");
            if (rootRepeatList.size() > 0) {
                hasBuild = true;
            }
        }

        // Both conditions are needed: opening from elsewhere, or importing nothing, leaves the tip
        // hidden and reports no data change.
        if (fromMain && successCount > 0) {
            messageTipView.setVisibility(View.VISIBLE);
            PhoneUtils.setDataChangedResult(this);
        }

        messageView.setText(stringBuffer.toString());
        if (hasBuild) {
            exportButton.setVisibility(View.VISIBLE);
        } else {
            exportButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the UI thread via buildDetailText; swapping the layouts here also makes the
     * summary-to-detail switch for import results.
     */
    private void showDetailText(StringBuffer stringBuffer) {
        resultLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        contentEdit.setText(stringBuffer.toString());
    }

    /**
     * Builds the full list on a worker thread in a fixed section order: duplicates, bad format,
     * blacklist, same-lead and cross-lead duplicates. A blank line is put before a section only
     * when the section just above it in that order had entries.
     */
    private void buildDetailText() {
        StringBuffer stringBuffer = new StringBuffer();

        if (repeatList.size() > 0) {
            stringBuffer.append("解析号码有重复：");
            stringBuffer.append("\n");
            // Walks from the last index down to 0, so each section lists its numbers in reverse
            // order of the received list.
            for (int i = repeatList.size() - 1; i >= 0; i--) {
                stringBuffer.append(repeatList.get(i));
                stringBuffer.append("\n");
            }
        }

        if (checkList.size() > 0) {
            if (repeatList.size() > 0) {
                stringBuffer.append("\n");
            }
            stringBuffer.append("解析号码格式不正确：");
            stringBuffer.append("\n");
            for (int i = checkList.size() - 1; i >= 0; i--) {
                stringBuffer.append(checkList.get(i));
                stringBuffer.append("\n");
            }
        }

        if (blackList != null && blackList.size() > 0) {
            if (checkList.size() > 0) {
                stringBuffer.append("\n");
            }
            stringBuffer.append("去除黑名单号码：");
            stringBuffer.append("\n");
            for (int i = blackList.size() - 1; i >= 0; i--) {
                stringBuffer.append(blackList.get(i));
                stringBuffer.append("\n");
            }
        }

        if (mineRepeatList != null && mineRepeatList.size() > 0) {
            if (blackList != null && blackList.size() > 0) {
                stringBuffer.append("\n");
            }
            stringBuffer.append("本线索内导入去重：");
            stringBuffer.append("\n");
            for (int i = mineRepeatList.size() - 1; i >= 0; i--) {
                stringBuffer.append(mineRepeatList.get(i));
                stringBuffer.append("\n");
            }
        }

        if (rootRepeatList != null && rootRepeatList.size() > 0) {
            if (mineRepeatList != null && mineRepeatList.size() > 0) {
                stringBuffer.append("\n");
            }
            stringBuffer.append("跨线索导入去重：");
            stringBuffer.append("\n");
            for (int i = rootRepeatList.size() - 1; i >= 0; i--) {
                stringBuffer.append(rootRepeatList.get(i));
                stringBuffer.append("\n");
            }
        }

        // View updates must happen on the UI thread, so the finished buffer is handed over through
        // runOnUiThread.
        ImportInputResultActivity.this.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        showDetailText(stringBuffer);
                    }
                });
    }

    private void startDetailBuildThread() {
        new Thread(() -> buildDetailText()).start();
    }

    /**
     * Back only closes the screen while the first close icon is visible; otherwise the press is
     * ignored.
     */
    @Override
    public void onBackPressed() {
        View buttonView = findViewById(R.id.ivClose);
        if (buttonView.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
