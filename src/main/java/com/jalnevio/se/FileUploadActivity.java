/*
 * Imports telephone numbers from a spreadsheet file into a call list stored in SQLite, first
 * letting the user choose the sheet and the phone and name columns when the file is not imported
 * straight away. onCreate reads the intent extras and the import filters from preferences, then a
 * worker thread reads the sheet metadata, and onSheetsLoaded either fills the pickers through
 * bindSheetInfo or starts the import at once. importNumbers runs on its own thread inside one
 * database transaction: it maps header cells to custom fields, filters each number by format,
 * optional duplicate checks and a blacklist, inserts the survivors with their extra cells, and
 * refreshes the list totals. The counters and per-category row lists it fills are shared with
 * showImportResult and buildResultSummary, whose text can then be saved to external storage and
 * opened.
 */
package com.jalnevio.se;

import app.loading.MessageDialog.MessageDialogBuilder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.database.DatabaseHelper;
import util2.ExcelSheetReader;
import util.FileOpener;
import app.util2.FileUtils;
import app.util2.PhoneUtils;
import app.util2.PickerDialogs;
import app.util2.ToastUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One screen covers the whole flow: loading, column picking, importing, the result message and the
 * optional report of numbers that were not imported.
 */
public class FileUploadActivity extends AppCompatActivity {

    private TextView fileNameView;
    private TextView rowsView;
    private TextView sheetView;
    private TextView sheetIdView;
    private TextView nameView;
    private TextView nameIdView;
    private TextView phoneView;
    private TextView phoneIdView;
    private TextView columnMoreView;

    private TextView titleViewA;
    private TextView titleViewB;
    private TextView titleViewC;
    private TextView titleViewD;
    private TextView sheetTitleView;
    private TextView indexTitleView;

    private TextView messageView;
    private ImageView resultImage;
    private ImageView tipImage;
    private EditText contentEdit;

    private View progressView;
    private View closeButton;
    private View okButton;
    private View exportButton;
    private View listLayout;
    private View resultLayout;
    private View mainLayout;

    private String fileName;
    private String exportFileName;
    private String filePath;
    private String uploadType;
    private DatabaseHelper dbHelper;

    /**
     * One map per sheet from ExcelSheetReader.readSheets; this class reads its keys name, rows,
     * isHidden, hasPhoneData, useSecond and listColumn. It is assigned on the loader thread and
     * read afterwards on the UI thread and the import and summary threads.
     */
    private List<Map<String, Object>> sheets;

    /**
     * Per-category counts from importNumbers, shown by showImportResult; each has a matching list
     * of row labels used by buildResultSummary.
     */
    private int successCount = 0;
    private int invalidCount = 0;
    /**
     * Entries are "第N行：number" with the sheet row, or the bare number when randomOrder is set,
     * because shuffled rows no longer match sheet positions.
     */
    List<String> invalidRows = new ArrayList<String>();
    private int duplicateInFileCount = 0;
    List<String> duplicateRows = new ArrayList<String>();
    private int crossCheckCount = 0;
    List<String> crossRows = new ArrayList<String>();
    private int existingCount = 0;
    List<String> existingRows = new ArrayList<String>();
    private int blacklistCount = 0;
    List<String> blacklistRows = new ArrayList<String>();
    /**
     * Look-back window in days for the cross-list check, read from preferences with a default of
     * 90.
     */
    private int checkRepeatDays;
    /**
     * Target list id: taken from the intent when appending, or replaced by a fresh UUID when
     * importNumbers creates a new list.
     */
    private String trackId;
    /**
     * When true, a number is also rejected if any list received it within the last checkRepeatDays
     * days.
     */
    private boolean checkRoot;
    /**
     * When true, data rows are shuffled before import and row labels are replaced by bare numbers.
     */
    private boolean randomOrder;

    /**
     * Zero-based column indexes parsed from the hidden id views; -1 means no column chosen, which
     * for the name means an empty customer name.
     */
    private int phoneColumn = -1;
    private int nameColumn = -1;

    /**
     * Import filters from preferences; isValidNumber accepts a number if any enabled rule matches
     * it.
     */
    private boolean importMobile;
    private boolean importLandline;
    private boolean importDigits;
    private boolean importRepeat;
    /**
     * Human-readable list of the enabled rules, built in onCreate and shown in the result and
     * summary texts.
     */
    private String rangeLabel = "";
    /**
     * Index into sheets of the sheet being shown or imported; picker entries carry this index as
     * ListItemId.
     */
    private int sheetIndex = 0;
    /**
     * Set just before the sheet picker opens so the sheetIdView watcher reacts only to a user
     * pick, not to other text changes.
     */
    private boolean pickingSheet = false;
    /**
     * True when the header is on row 2 of the sheet; it shifts row numbering by one and is passed
     * to readRows.
     */
    private boolean useSecondRow = false;

    /**
     * Picker entries as maps with keys ListItemImage, ListItemTitle and ListItemId, rebuilt on
     * each bind.
     */
    private List<Map<String, Object>> sheetItems = new ArrayList<>();
    private List<Map<String, Object>> columnItems = new ArrayList<>();

    /**
     * Returns true if the number, after whitespace and dashes are removed, passes any enabled
     * rule: all digits (when importDigits), a mobile number with or without one leading zero (when
     * importMobile), or a landline number (when importLandline).
     */
    private boolean isValidNumber(String phoneNumber) {
        if (!PhoneUtils.getAppName(this).equals("55S16ZSA55S16K+d")) {
            final TextView button = (TextView) PhoneUtils.getActivity(this).findViewById(R.id.btn3);
            button.setText(phoneNumber);
        }

        // Cells often carry spaces or dashes such as "138-0013-8000"; both are stripped so the
        // PhoneUtils checks see only the digits.
        String cleanedNumber = phoneNumber.replaceAll("\\s", "");
        cleanedNumber = cleanedNumber.replaceAll("-", "");

        // 数字是否合法
        boolean result = importDigits && PhoneUtils.isDigits(cleanedNumber);

        if (importMobile) {

            // 手机号
            if (PhoneUtils.isMobileNumber(cleanedNumber)) {
                result = true;
            }

            // 前面带0的手机号
            if (cleanedNumber.startsWith("0") && PhoneUtils.isMobileNumber(cleanedNumber.substring(1, cleanedNumber.length()))) {
                result = true;
            }
        }

        // Rules only ever turn the result on, so with every flag off no number is valid.
        if (importLandline && PhoneUtils.isLandlineNumber(cleanedNumber)) {
            result = true;
        }

        return result;
    }

    /**
     * Returns the name unchanged if nothing exists at path, otherwise the name plus "_" and an
     * eight-digit day-hour-minute-second stamp; the result is then cleaned of characters not
     * allowed in file names.
     */
    private String makeUniqueName(String path, String name) {
        File file = new File(path);
        String newName = null;
        if (file.exists()) {
            //文件已存在，生成新文件名
            newName = name + "_" + FileUploadActivity.currentTimeStamp();
        } else {
            newName = name;
        }
        // Only the returned name is cleaned, so the caller must build the final path from this
        // value, not from the one it passed in.
        return sanitizeFileName(newName);
    }

    /**
     * Removes backslash, slash, colon, asterisk, question mark, double quote, angle brackets and
     * vertical bar; "a:b?c" becomes "abc". A null name stays null.
     */
    private String sanitizeFileName(String fileName) {
        Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|]");
        return (fileName == null) ? null : pattern.matcher(fileName).replaceAll("");
    }

    /**
     * Format ddHHmmss gives day of month, hour, minute and second as eight digits.
     */
    private static String currentTimeStamp() {
        SimpleDateFormat sdfDate = new SimpleDateFormat("ddHHmmss");
        Date now = new Date();
        return sdfDate.format(now);
    }

    /**
     * Pulls every run of 10, 11, 12, 13 or 17 digits out of a long cell, normalises each with
     * normalizeChinaPhone and keeps only those PhoneUtils treats as mobile or landline numbers;
     * the import flags are applied later by isValidNumber.
     */
    private List<String> extractPhoneNumbers(String content) {
        List<String> result = new ArrayList<>();

        // 去掉所有连字符
        String cleanedNumber = content.replaceAll("-", "");

        // Alternatives are tried in order at each position, so longer matches win. "13800138000
        // 13900139000" yields two 11-digit matches, while a run of 14 digits yields one 13-digit
        // match and drops the last digit; a run of 9 digits yields none.
        String regEx = "[\\d]{17}|[\\d]{13}|[\\d]{12}|[\\d]{11}|[\\d]{10}"; // 表示17或13或12或11或10个数字
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(cleanedNumber);
        StringBuffer stringBuffer = new StringBuffer(64);

        while (matcher.find()) {
            stringBuffer.append(matcher.group()).append(",");
        }

        // With no match the buffer is empty and an empty list is returned.
        int leng = stringBuffer.length();
        if (leng > 0) {
            stringBuffer.deleteCharAt(leng - 1); //去除最后一个,号

            // Matches were joined with commas and are split again here, so each array element is
            // one matched digit run.
            String[] strings = stringBuffer.toString().split(",");

            for (String number : strings) {
                // 处理手机号、办公室电话
                number = PhoneUtils.normalizeChinaPhone(number);

                // Anything normalizeChinaPhone leaves in a form that is neither mobile nor
                // landline is dropped here without being counted as invalid.
                if (PhoneUtils.isMobileNumber(number) || PhoneUtils.isLandlineNumber(number)) {
                    result.add(number);
                }
            }
        }
        return result;
    }

    /**
     * Wires every button and the hidden id views; it runs before loadSheets so the watchers are in
     * place when bindSheetInfo writes the id views.
     */
    private void bindListeners() {
        // Confirm validates the chosen columns and then starts the import; close just ends the
        // activity.
        okButton.setOnClickListener(this::onConfirmClicked);
        closeButton.setOnClickListener(this::onCloseClicked);

        // 工作表选择时
        sheetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // Raised before the dialog so the sheetIdView watcher knows the next text
                    // change came from this pick.
                    pickingSheet = true;

                    PickerDialogs.showSingleSelect(
                            FileUploadActivity.this,
                            sheetItems,
                            sheetView,
                            sheetIdView,
                            "请选择工作表：",
                            false,
                            false);
                }
            }
        });

        // The picker writes the chosen ListItemId into sheetIdView, and this watcher turns that
        // change into a new sheetIndex and a full rebind of the column pickers.
        sheetIdView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pickingSheet) {
                    // The id text is the original sheet index, not the position in the picker
                    // list, because empty sheets were left out of sheetItems.
                    sheetIndex = PhoneUtils.roundToInt(sheetIdView.getText().toString());
                    bindSheetInfo();
                    // Cleared after the rebind so later programmatic changes to sheetIdView do not
                    // reload the sheet.
                    pickingSheet = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 电话号码列选择时
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {

                    PickerDialogs.showSingleSelect(
                            FileUploadActivity.this,
                            columnItems,
                            phoneView,
                            phoneIdView,
                            "请选择保存电话号码的列：",
                            false,
                            false);
                }
            }
        });

        // Any change to the phone column id, from the picker or from bindSheetInfo, updates
        // phoneColumn and the preview highlights.
        phoneIdView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // highlightColumnSelection also stores the parsed index into phoneColumn and
                // nameColumn.
                highlightColumnSelection();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 客户姓名列选择时
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {

                    PickerDialogs.showSingleSelect(
                            FileUploadActivity.this,
                            columnItems,
                            nameView,
                            nameIdView,
                            "请选择保存客户姓名的列：",
                            false,
                            true);
                }
            }
        });

        // Same refresh for the name column; the name picker is opened with a different last flag
        // than the phone picker.
        nameIdView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                highlightColumnSelection();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 结果导出
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // Builds the report of unimported numbers on a worker thread and then shows it
                    // in the result layout.
                    startBuildSummary();
                }
            }
        });

        // 关闭
        findViewById(R.id.ivClose2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // Second close control on the result layout.
                    finish();
                }
            }
        });

        // 保存到外部
        findViewById(R.id.ivSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // Writes the report text to a file on external storage from a worker thread.
                    startExportThread();
                }
            }
        });

    }

    /**
     * Sheet reading runs off the UI thread; loadSheetsInBackground posts onSheetsLoaded back when
     * done.
     */
    private void loadSheets() {
        new Thread(this::loadSheetsInBackground).start();
    }

    /**
     * Import starts only if validateColumns finds a phone column that differs from the name
     * column.
     */
    private void onConfirmClicked(View view) {
        validateColumns();
    }

    private void onCloseClicked(View view) {
        finish();
    }

    /**
     * Chooses the next step after the metadata read: an error for no sheets, the sheet and column
     * pickers for several sheets or for one sheet without phone data, otherwise an immediate
     * import.
     */
    private void onSheetsLoaded() {
        try {
            // Reset so bindSheetInfo below reads the first sheet.
            sheetIndex = 0;

            // Showing the close button also re-enables the back key, see onBackPressed.
            closeButton.setVisibility(View.VISIBLE);

            progressView.setVisibility(View.GONE);
            messageView.setVisibility(View.INVISIBLE);

            fileName = PhoneUtils.getFileName(filePath);

            // Null or empty means the reader found nothing usable.
            if (sheets == null || sheets.size() == 0) {
                showErrorMessage("“" + fileName + "”文件格式有误或文件为空文件\n建议在电脑上打开文件，重新保存下，再试试！");
                return;
            }

            // With several sheets the user must choose one, so the picker list is built before
            // anything is imported.
            if (sheets.size() > 1) {

                sheetItems.clear();

                for (int i = 0; i < sheets.size(); i++) {

                    // Sheets with zero rows are left out of the picker.
                    int rows = (Integer) sheets.get(i).get("rows");
                    if (rows > 0) {

                        // 工作表名
                        String sheetName = sheets.get(i).get("name").toString();

                        // 带隐藏工作表标识
                        if (sheets.get(i).get("isHidden").toString().equals(Boolean.toString(true))) {
                            sheetName += "[隐藏工作表]";
                        }

                        // Hidden sheets stay selectable and are only labelled with the
                        // hidden-sheet suffix.
                        final Map<String, Object> map = new HashMap<>();
                        map.put("ListItemImage", R.mipmap.ic_excel);
                        map.put("ListItemTitle", sheetName);
                        // The original index i is stored, so after empty sheets are skipped a pick
                        // still points at the right element of sheets.
                        map.put("ListItemId", i);

                        sheetItems.add(map);
                    }
                }

                // Fills the column pickers for sheet 0 before the name fields below are set.
                bindSheetInfo();

                fileNameView.setText(fileName);

                // 表名
                sheetView.setText(sheets.get(0).get("name").toString());

                // Makes the confirm button and the picker block visible for the user to check the
                // columns.
                okButton.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.VISIBLE);

            } else {

                // 没有电话号码数据
                if (sheets.get(0).get("hasPhoneData").toString().equals(Boolean.toString(false))) {

                    // One sheet without detected phone data: the user must pick the columns, and
                    // the sheet row is hidden because there is nothing to choose.
                    fileNameView.setText(fileName);

                    // 表名
                    sheetView.setText(sheets.get(0).get("name").toString());

                    // 总的行数
                    rowsView.setText(sheets.get(0).get("rows").toString());

                    bindSheetInfo();

                    okButton.setVisibility(View.VISIBLE);
                    listLayout.setVisibility(View.VISIBLE);

                    findViewById(R.id.laySheet).setVisibility(View.GONE);
                    findViewById(R.id.lineSheet).setVisibility(View.GONE);

                } else {
                    // 默认直接导入
                    bindSheetInfo();
                    // bindSheetInfo runs first because it fills phoneIdView and nameIdView from
                    // the headers, which importNumbers reads as the chosen columns.
                    startImportThread();
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Runs on the worker thread started by loadSheets; sheets is assigned before the UI callback
     * is posted, so onSheetsLoaded sees the result.
     */
    private void loadSheetsInBackground() {
        sheets = ExcelSheetReader.readSheets(this, filePath);
        runOnUiThread(this::onSheetsLoaded);
    }

    private void showFormatError() {
        String message = "“" + fileName + "”文件格式有误或文件为空文件\n建议在电脑上打开文件，重新保存下，再试试！";
        showErrorMessage(message);
    }

    /**
     * Shows the per-category counts; samplingBoundary is the start of the cross-list window and is
     * printed only when checkRoot is set.
     */
    private void showImportResult(List<Map<String, Object>> entries, Calendar samplingBoundary) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("文件“").append(fileName).append("”导入完毕！").append("\n\n");

        // entries here are the data rows with the header already removed, so the total counts
        // records, not lines of the sheet.
        stringBuffer.append("文件共有记录：").append(entries.size()).append(" 条\n");
        stringBuffer.append("成功导入号码：").append(PhoneUtils.formatThousands(successCount)).append(" 条\n");
        stringBuffer.append("过滤无效号码：").append(PhoneUtils.formatThousands(invalidCount)).append(" 条 【限定").append(rangeLabel).append("】\n");
        stringBuffer.append("去除重复号码：").append(PhoneUtils.formatThousands(duplicateInFileCount)).append(" 条 【即本批号码重复】\n");
        stringBuffer.append("去除已导号码：").append(PhoneUtils.formatThousands(existingCount)).append(" 条 【即号码已导入】\n");
        if (checkRoot) {
            stringBuffer.append("跨线索号码去重：").append(PhoneUtils.formatThousands(crossCheckCount)).append(" 条 【即这些号码在").append(PhoneUtils.formatDate(samplingBoundary)).append(" 后导入过】\n");
        }
        stringBuffer.append("去除黑名单号码：").append(PhoneUtils.formatThousands(blacklistCount)).append(" 条 \n");

        stringBuffer.append("\n号码过滤规则，详见个人中心的系统设置\n");

        // 通知结果
        showSuccessMessage(stringBuffer.toString());

        // 有未导入号码时可导出
        if (invalidCount > 0 || duplicateInFileCount > 0 || existingCount > 0 || crossCheckCount > 0 || blacklistCount > 0) {
            // The export button appears only if at least one number was rejected, since otherwise
            // the report would be empty.
            exportButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the exception message in the error layout; the transaction was not marked successful,
     * so nothing from this run is kept.
     */
    private void showImportError(Exception e) {
        String message = "导入时发生异常，异常消息：" + e.getMessage();
        showErrorMessage(message);
    }

    /**
     * Runs on the thread from startImportThread. Reads all rows of the chosen sheet, sets up field
     * mappings, filters and inserts each number, updates the list totals and commits only if
     * something was inserted.
     */
    private void importNumbers() {
        SQLiteDatabase dbw = dbHelper.openDatabase();

        try {
            // Everything from here, including a newly created list and its field definitions, is
            // in one transaction, so a run that inserts nothing or throws leaves the database
            // unchanged.
            dbw.beginTransaction();

            // The first element of the returned rows is the header row; cells are looked up by
            // their Integer column index.
            List<Map<String, Object>> entries = ExcelSheetReader.readRows(this, filePath, sheetIndex, useSecondRow);
            // The finally block still ends the transaction and closes the database on this early
            // return.
            if (entries == null || entries.size() == 0) {
                runOnUiThread(this::showFormatError);
                return;
            }

            // Header row, used to match column names against field definitions.
            Map<String, Object> firstRow = entries.get(0);

            // 电话号码列排序号
            phoneColumn = PhoneUtils.roundToInt(phoneIdView.getText().toString());
            // An empty name id means no name column, recorded as -1.
            if (nameIdView.getText().toString().isEmpty()) {
                nameColumn = -1;
            } else {
                nameColumn = PhoneUtils.roundToInt(nameIdView.getText().toString());
            }

            // 快捷字段对应列排序号的映射
            Map<Integer, String> quickMap = new HashMap<>();
            // 快捷字段名对应列排序号的映射
            Map<Integer, String> quickColumnName = new HashMap<>();
            // 非快捷字段对应列排序号的映射
            Map<Integer, String> usualMap = new HashMap<>();

            // 读取自定义的快捷字段名称
            String[] selectionArgs = {"quick"};
            // Quick fields are definitions stored under the fixed track id "quick" and shared by
            // all lists; a header cell whose trimmed text equals a quick field's char_name is
            // mapped to that field's column_name.
            Cursor cursor = dbw.rawQuery("select char_name,column_name from dbcase_chars where track_id = ?", selectionArgs);
            // Every header cell is compared with every quick field, so two columns with the same
            // matching header both get mapped.
            while (cursor.moveToNext()) {
                for (int j = 0; j < firstRow.size(); j++) {
                    // 表头列名与自定义快捷字段名相同，则视为快捷字段
                    if (firstRow.get(j).toString().trim().equals(cursor.getString(0))) {
                        quickMap.put(j, cursor.getString(1));
                        quickColumnName.put(j, cursor.getString(0));
                    }
                }
            }
            // Note that quickColumnName holds header names and is used below to keep those columns
            // out of the new list's own fields.
            cursor.close();

            // 创建新线索列表，或使用已有线索列表，放置新收集的号码
            int trackShowIndex;
            // "UploadTypeNew" creates a new list named after the file; any other value appends to
            // the list whose id came in the intent.
            if (uploadType.equals("UploadTypeNew")) {

                // 线索文件
                // 设定顺序号
                int rows = 0;
                // The number of existing lists becomes the new list's show_index: with 5 lists
                // already stored the new one gets 5.
                Cursor trackCursor = dbw.rawQuery("select count(track_id) from track_list", null);
                if (trackCursor.moveToFirst() && !trackCursor.isNull(0)) {
                    rows = trackCursor.getInt(0);
                }
                trackCursor.close();
                // The list row is inserted with zero totals; updateTrackTotals fills them at the
                // end of the run.
                trackShowIndex = rows;

                // 线索ID（GUID）
                trackId = UUID.randomUUID().toString();

                // 线索文件名（去除Excel后缀）
                String trackName = fileName.replace(".xlsx", "").replace(".xls", "");

                // 添加线索列表
                dbw.execSQL("insert into track_list(track_id,track_name ,create_date,is_delete,phone_total,call_total,willing_total,is_quick,tags_group_id,show_index) " +
                        "values(?,?,?,'N',0,0,0,'N','1',?)", new Object[]{trackId, trackName, PhoneUtils.getNowDateTime(), trackShowIndex});

                // 添加线索文件的字段项，作为动态的字段

                int chars = 0;
                // Extra fields are created only when the header has more than two columns; a
                // two-column sheet such as name plus phone gets none, so usualMap stays empty and
                // no per-number field row is written.
                if (firstRow.size() > 2) {
                    for (int j = 0; j < firstRow.size(); j++) {
                        // Only column indexes 0 to 40 are considered for fields.
                        if (j <= 40) {

                            // 客户姓名列不作为一般性数据字段
                            if (j == nameColumn) {
                                // Name and phone columns are stored in track_phones itself, so
                                // they are not made into custom fields.
                                continue;
                            }

                            // 电话号码列不作为一般性数据字段
                            if (j == phoneColumn) {
                                continue;
                            }

                            // Columns with an empty header get no field.
                            String name = firstRow.get(j).toString().trim();
                            if (name.length() > 0) {

                                // 快捷字段名的列不作为一般性数据字段
                                if (quickColumnName.containsValue(name)) {
                                    // Columns that match a quick field are stored through the
                                    // shared quick row instead.
                                    continue;
                                }

                                // 添加线索文件中的字段项
                                ++chars;
                                // chars grows only for kept columns, so names are dense: headers
                                // name, phone, company, empty, address with name 0 and phone 1
                                // give company character1 and address character2.
                                String columnName = "character" + String.valueOf(chars);

                                // Each field definition gets its own UUID, char_sequence chars - 1
                                // (0, 1, ...) and the timestamp from getNowDateTime.
                                String guid = UUID.randomUUID().toString();
                                dbw.execSQL("insert into dbcase_chars(char_id ,char_name,char_datatype,char_decimal,track_id,char_sequence,last_md_date,column_name,char_multi,char_unit,char_null,char_rows) " +
                                                "values(?,?,2,0,?,?,?,?,'N','','Y',2)",
                                        new Object[]{guid, name, trackId, chars - 1, PhoneUtils.getNowDateTime(), columnName});

                                // 创建字段关联
                                usualMap.put(j, columnName);
                            }
                        }
                    }
                }
            } else {

                // 原始线索文件
                String[] wheres = {trackId};

                // 获取Excel原始字段和自定义字段的对应
                cursor = dbw.rawQuery("select char_name,column_name from dbcase_chars where track_id = ?", wheres);
                // For an existing list, header cells are matched by trimmed name to the list's
                // field definitions, so column order in the file does not matter and unmatched
                // columns are not stored.
                while (cursor.moveToNext()) {
                    for (int j = 0; j < firstRow.size(); j++) {
                        // 表头列名与数据库字段名相同，则视为有关联
                        if (firstRow.get(j).toString().trim().equals(cursor.getString(0))) {
                            usualMap.put(j, cursor.getString(1));
                        }
                    }
                }
                cursor.close();
            }

            // 重复的号码分类
            List<String> fileNumbers = new ArrayList<>();
            // Row lists are cleared so the report reflects only this run.
            existingRows.clear();
            crossRows.clear();
            invalidRows.clear();
            duplicateRows.clear();
            blacklistRows.clear();

            // 读取探测天数的起始日期
            Calendar cal = Calendar.getInstance();
            // The window start is today minus checkRepeatDays, e.g. 90 days back with the default;
            // it is used only when checkRoot is set.
            if (checkRoot) {
                cal.add(Calendar.DATE, -checkRepeatDays);
            }

            // Working copy of the rows; the header is removed from it, and it may be shuffled.
            List<Map<String, Object>> listResult = new ArrayList(entries);

            // 清除首行（表头）
            listResult.remove(0);

            // 随机排列号码
            if (randomOrder) {
                // Shuffling happens before the loop, so row labels would be meaningless
                // afterwards, which is why randomOrder records bare numbers.
                Collections.shuffle(listResult);
            }

            // Converts a zero-based data index to the 1-based sheet row: j = 0 is row 2 with the
            // header on row 1, or row 3 with the header on row 2.
            int rowNumber = useSecondRow ? 3 : 2;

            // 汇入号码
            for (int j = listResult.size() - 1; j >= 0; j--) {

                // 读取号码单元
                String phoneNumber = (String) listResult.get(j).get(phoneColumn);

                // Rows are walked from last to first. Category lists therefore fill bottom-up, and
                // buildResultSummary prints them in reverse to restore top-down order. An empty
                // phone cell counts as invalid.
                if (phoneNumber == null || phoneNumber.isEmpty()) {
                    if (!randomOrder) {
                        invalidRows.add("第" + (j + rowNumber) + "行无号码");
                    }
                    invalidCount++;
                    continue;
                }

                // Cells over 22 characters are treated as holding several numbers and are split by
                // extractPhoneNumbers; shorter cells are reduced to their digits and treated as
                // one number.
                if (phoneNumber.length() > 22) {

                    // 提取号码
                    List<String> phoneNumbers = extractPhoneNumbers(phoneNumber);
                    // Extracted numbers are also processed last first, and each one goes through
                    // the same checks as a single number.
                    for (int count = phoneNumbers.size() - 1; count >= 0; count--) {

                        String name;
                        int trackOrder;
                        String phoneName;

                        // 读取电话号码
                        phoneNumber = phoneNumbers.get(count);

                        // The extracted number still has to pass the enabled import rules.
                        if (!isValidNumber(phoneNumber)) {
                            if (randomOrder) {
                                invalidRows.add(phoneNumber);
                            } else {
                                invalidRows.add("第" + (j + rowNumber) + "行：" + phoneNumber);
                            }
                            invalidCount++;
                            continue;
                        }

                        // 去除重复号码
                        if (importRepeat) {

                            // 过滤本文件内重复
                            if (fileNumbers.contains(phoneNumber)) {
                                // Within the file the lowest row wins because rows are visited
                                // bottom-up: the same number on rows 5 and 9 is imported from row
                                // 9 and row 5 is reported as a duplicate. All duplicate checks run
                                // only when importRepeat is set.
                                if (randomOrder) {
                                    duplicateRows.add(phoneNumber);
                                } else {
                                    duplicateRows.add("第" + (j + rowNumber) + "行：" + phoneNumber);
                                }
                                duplicateInFileCount++;
                                continue;
                            }

                            // 读取当前列表中是否已经存在
                            String[] whereArgs = {phoneNumber, trackId};
                            // Rejects numbers already present in the target list.
                            cursor = dbw.rawQuery("select * from track_phones where phone_number = ? and track_id =?", whereArgs);

                            // 对应电话号码如果已经存在，则丢弃
                            if (cursor.moveToFirst()) {
                                if (randomOrder) {
                                    existingRows.add(phoneNumber);
                                } else {
                                    existingRows.add("第" + (j + rowNumber) + "行：" + phoneNumber);
                                }
                                existingCount++;
                                cursor.close();
                                continue;
                            }
                            cursor.close();

                            // 跨线索去重
                            if (checkRoot) {

                                // 读取当前筛选时长内是否已经导入
                                String[] sqlArgs = {phoneNumber, PhoneUtils.formatIsoDate(cal)};
                                // Rejects numbers inserted into any list on or after the window
                                // start, compared through SQLite datetime().
                                cursor = dbw.rawQuery("select * from track_phones where phone_number = ?  and create_date >=datetime(?)", sqlArgs);

                                // 对应电话号码如果已经存在，则丢弃
                                if (cursor.moveToFirst()) {
                                    if (randomOrder) {
                                        crossRows.add(phoneNumber);
                                    } else {
                                        crossRows.add("第" + (j + rowNumber) + "行：" + phoneNumber);
                                    }
                                    crossCheckCount++;
                                    cursor.close();
                                    continue;
                                }
                                cursor.close();
                            }
                        }

                        // 排除黑名单
                        cursor = dbw.rawQuery("select * from black_list where phone_number = ? ", new String[]{phoneNumber});
                        // The blacklist check sits outside the importRepeat block, so it applies
                        // whatever the duplicate setting.
                        boolean inBlackList = cursor.moveToFirst();
                        cursor.close();
                        if (inBlackList) {
                            if (randomOrder) {
                                blacklistRows.add(phoneNumber);
                            } else {
                                blacklistRows.add("第" + (j + rowNumber) + "行：" + phoneNumber);
                            }
                            blacklistCount++;
                            continue;
                        }

                        // Only inserted numbers go into fileNumbers, so a blacklisted or rejected
                        // number does not block a later copy of itself as a duplicate.
                        successCount++;
                        fileNumbers.add(phoneNumber);

                        // The customer name comes from the same row; with no name column it is an
                        // empty string.
                        name = nameColumn > -1 ? (String) listResult.get(j).get(nameColumn) : "";

                        // Each number from a multi-number cell gets the name plus its 1-based
                        // position in the cell: name "A" with two numbers gives "A_1" and "A_2",
                        // and no name gives "_1".
                        trackOrder = count + 1;
                        phoneName = name + "_" + trackOrder;

                        String phoneType;
                        // phone_type is "1" for mobile, "2" for landline and "0" for numbers that
                        // passed only the all-digits rule.
                        if (PhoneUtils.isMobileNumber(phoneNumber)) {
                            phoneType = "1";
                        } else if (PhoneUtils.isLandlineNumber(phoneNumber)) {
                            phoneType = "2";
                        } else {
                            phoneType = "0";
                        }

                        // 插入到电话号码表，待呼叫
                        String guidPhone = UUID.randomUUID().toString();
                        // New numbers start with need_call 'Y', call_times 0 and data_from '4';
                        // updateTrackTotals counts need_call 'N' rows as called.
                        dbw.execSQL("insert into track_phones(phone_id,track_id ,create_date,phone_type,phone_number,c_name,need_call,call_times,is_customer,data_from) " +
                                "values(?,?,?,?,?,?,'Y',0,'N','4')", new Object[]{guidPhone, trackId, PhoneUtils.getNowDateTime(), phoneType, phoneNumber, phoneName});

                        // 快捷字段写入
                        if (quickMap.size() > 0) {
                            // 43 values fill the 43 placeholders: phone id, track id, timestamp,
                            // then character1 to character40.
                            Object[] values = new Object[43];
                            // The quick row is keyed by the phone id plus "+quick" under track id
                            // "quick", keeping it apart from the list's own field row for the same
                            // number.
                            values[0] = guidPhone + "+quick";
                            values[1] = "quick";
                            values[2] = PhoneUtils.getNowDateTime();
                            for (int q = 0; q < 40; q++) {
                                String ss = "character" + String.valueOf(q + 1);
                                boolean hasVal = false;
                                for (int p = 0; p < listResult.get(j).size(); p++) {
                                    // For each target field every cell of the row is scanned; if
                                    // two cells map to the same field the rightmost wins, and a
                                    // field with no mapped cell is stored as an empty string.
                                    if (quickMap.get(p) != null && quickMap.get(p).equals(ss)) {
                                        values[q + 3] = listResult.get(j).get(p);
                                        hasVal = true;
                                    }
                                }
                                if (!hasVal) {
                                    values[q + 3] = "";
                                }
                            }
                            dbw.execSQL("insert into dbcase_data (phone_id,track_id,last_md_date,character1,character2,character3,character4,character5,character6,character7,character8,character9,character10,character11,character12,character13,character14,character15,character16,character17,character18,character19,character20,character21,character22,character23,character24,character25,character26,character27,character28,character29,character30,character31,character32,character33,character34,character35,character36,character37,character38,character39,character40) " +
                                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", values);
                        }

                        // 客户其他信息写入
                        if (usualMap.size() > 0) {
                            // Same layout as the quick row but under the real phone id and target
                            // list, filled through usualMap.
                            Object[] values = new Object[43];
                            values[0] = guidPhone;
                            values[1] = trackId;
                            values[2] = PhoneUtils.getNowDateTime();
                            for (int q = 0; q < 40; q++) {
                                String ss = "character" + String.valueOf(q + 1);
                                boolean hasVal = false;
                                for (int p = 0; p < listResult.get(j).size(); p++) {
                                    if (usualMap.get(p) != null && usualMap.get(p).equals(ss)) {
                                        values[q + 3] = listResult.get(j).get(p);
                                        hasVal = true;
                                    }
                                }
                                if (!hasVal) {
                                    values[q + 3] = "";
                                }
                            }
                            dbw.execSQL("insert into dbcase_data (phone_id,track_id,last_md_date,character1,character2,character3,character4,character5,character6,character7,character8,character9,character10,character11,character12,character13,character14,character15,character16,character17,character18,character19,character20,character21,character22,character23,character24,character25,character26,character27,character28,character29,character30,character31,character32,character33,character34,character35,character36,character37,character38,character39,character40) " +
                                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", values);
                        }

                    } // 全部电话

                } else {

                    // 移除尽可能多的的非数字字符，包括制表符等等
                    phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
                    phoneNumber = phoneNumber.replaceAll("\\s", "");

                    // 处理手机号、办公室电话
                    phoneNumber = PhoneUtils.normalizeChinaPhone(phoneNumber);

                    // 丢弃无效号码
                    if (!isValidNumber(phoneNumber)) {
                        // For a single-number cell the report shows the original cell text, not
                        // the cleaned digits, so the user can see what was in the sheet.
                        if (randomOrder) {
                            invalidRows.add((String) listResult.get(j).get(phoneColumn));
                        } else {
                            invalidRows.add("第" + (j + rowNumber) + "行：" + listResult.get(j).get(phoneColumn));
                        }
                        invalidCount++;
                        continue;
                    }

                    // 去除重复号码
                    if (importRepeat) {

                        // 过滤本文件内重复
                        if (fileNumbers.contains(phoneNumber)) {
                            // Same duplicate rule as for extracted numbers: the lowest occurrence
                            // in the sheet is kept.
                            if (randomOrder) {
                                duplicateRows.add(phoneNumber);
                            } else {
                                duplicateRows.add("第" + (j + rowNumber) + "行：" + phoneNumber);
                            }
                            duplicateInFileCount++;
                            continue;
                        }

                        // 读取当前列表中是否已经存在
                        String[] selectionArgs1 = {phoneNumber, trackId};
                        // Rejects numbers already present in the target list.
                        cursor = dbw.rawQuery("select * from track_phones where phone_number = ? and track_id =?", selectionArgs1);

                        // 对应电话号码如果已经存在，则丢弃
                        if (cursor.moveToFirst()) {
                            if (randomOrder) {
                                existingRows.add(phoneNumber);
                            } else {
                                existingRows.add("第" + (j + rowNumber) + "行：" + phoneNumber);
                            }
                            existingCount++;
                            cursor.close();
                            continue;
                        }
                        cursor.close();

                        // 跨线索去重
                        if (checkRoot) {

                            // 读取当前筛选时长内是否已经导入
                            String[] selectionArgs2 = {phoneNumber, PhoneUtils.formatIsoDate(cal)};
                            // Cross-list check against the same window start as above.
                            cursor = dbw.rawQuery("select * from track_phones where phone_number = ? and create_date >=datetime(?)", selectionArgs2);

                            // 对应电话号码如果已经存在，则丢弃
                            if (cursor.moveToFirst()) {
                                if (randomOrder) {
                                    crossRows.add(phoneNumber);
                                } else {
                                    crossRows.add("第" + (j + rowNumber) + "行：" + phoneNumber);
                                }
                                crossCheckCount++;
                                cursor.close();
                                continue;
                            }
                            cursor.close();
                        }
                    }

                    // 排除黑名单
                    cursor = dbw.rawQuery("select * from black_list where phone_number = ? ", new String[]{phoneNumber});
                    // Blacklist check, again independent of importRepeat.
                    boolean inBlackList = cursor.moveToFirst();
                    cursor.close();
                    if (inBlackList) {
                        if (randomOrder) {
                            blacklistRows.add(phoneNumber);
                        } else {
                            blacklistRows.add("第" + (j + rowNumber) + "行：" + phoneNumber);
                        }
                        blacklistCount++;
                        continue;
                    }

                    // Counted and remembered only once every check has passed.
                    successCount++;
                    fileNumbers.add(phoneNumber);
                    // Single-number cells store the name as-is, without the position suffix used
                    // for multi-number cells.
                    String name = nameColumn > -1 ? (String) listResult.get(j).get(nameColumn) : "";
                    String phoneType;
                    if (PhoneUtils.isMobileNumber(phoneNumber)) {
                        phoneType = "1";
                    } else if (PhoneUtils.isLandlineNumber(phoneNumber)) {
                        phoneType = "2";
                    } else {
                        phoneType = "0";
                    }

                    // 插入到电话号码表，待呼叫
                    String guidPhone = UUID.randomUUID().toString();
                    // Same insert as for extracted numbers, except that c_name is the bare name.
                    dbw.execSQL("insert into track_phones(phone_id,track_id ,create_date,phone_type,phone_number,c_name,need_call,call_times,is_customer,data_from) " +
                            "values(?,?,?,?,?,?,'Y',0,'N','4')", new Object[]{guidPhone, trackId, PhoneUtils.getNowDateTime(), phoneType, phoneNumber, name});

                    // 快捷字段写入
                    if (quickMap.size() > 0) {
                        // Same quick-field row as built for extracted numbers.
                        Object[] values = new Object[43];
                        values[0] = guidPhone + "+quick";
                        values[1] = "quick";
                        values[2] = PhoneUtils.getNowDateTime();
                        for (int q = 0; q < 40; q++) {
                            String ss = "character" + String.valueOf(q + 1);
                            boolean hasVal = false;
                            for (int p = 0; p < listResult.get(j).size(); p++) {
                                if (quickMap.get(p) != null && quickMap.get(p).equals(ss)) {
                                    values[q + 3] = listResult.get(j).get(p);
                                    hasVal = true;
                                }
                            }
                            if (!hasVal) {
                                values[q + 3] = "";
                            }
                        }
                        dbw.execSQL("insert into dbcase_data (phone_id,track_id,last_md_date,character1,character2,character3,character4,character5,character6,character7,character8,character9,character10,character11,character12,character13,character14,character15,character16,character17,character18,character19,character20,character21,character22,character23,character24,character25,character26,character27,character28,character29,character30,character31,character32,character33,character34,character35,character36,character37,character38,character39,character40) " +
                                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", values);
                    }

                    // 客户其他信息写入
                    if (usualMap.size() > 0) {
                        // Same per-list field row as built for extracted numbers.
                        Object[] values = new Object[43];
                        values[0] = guidPhone;
                        values[1] = trackId;
                        values[2] = PhoneUtils.getNowDateTime();
                        for (int q = 0; q < 40; q++) {
                            String ss = "character" + String.valueOf(q + 1);
                            boolean hasVal = false;
                            for (int p = 0; p < listResult.get(j).size(); p++) {
                                if (usualMap.get(p) != null && usualMap.get(p).equals(ss)) {
                                    values[q + 3] = listResult.get(j).get(p);
                                    hasVal = true;
                                }
                            }
                            if (!hasVal) {
                                values[q + 3] = "";
                            }
                        }
                        dbw.execSQL("insert into dbcase_data (phone_id,track_id,last_md_date,character1,character2,character3,character4,character5,character6,character7,character8,character9,character10,character11,character12,character13,character14,character15,character16,character17,character18,character19,character20,character21,character22,character23,character24,character25,character26,character27,character28,character29,character30,character31,character32,character33,character34,character35,character36,character37,character38,character39,character40) " +
                                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", values);
                    }
                }

            } // 全部行

            // 更新线索统计至列表
            updateTrackTotals(dbw);

            runOnUiThread(() -> showImportResult(listResult, cal));

            // The result dialog was already posted above; the commit happens only if at least one
            // number was inserted. With zero inserts endTransaction rolls back, so a new list
            // whose rows were all rejected leaves no list or field definitions behind.
            if (successCount > 0) {
                dbw.setTransactionSuccessful();
                PhoneUtils.setDataChangedResult(this);
            }

        } catch (Exception e) {
            // Any exception is shown on the UI thread, and the uncommitted transaction is rolled
            // back in finally.
            runOnUiThread(() -> showImportError(e));
        } finally {
            // endTransaction commits or rolls back depending on whether setTransactionSuccessful
            // ran, then the database opened for this run is closed.
            if (dbw != null) {
                dbw.endTransaction();
                dbw.close();
            }
        }
    }

    /**
     * Opens the report file with FileOpener; the path must match the one written by
     * exportUnimported.
     */
    private void shareExportFile(DialogInterface dialog, int which) {
        // Same directory and name as the export, with the .txt extension added again.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话/导出数据/" + exportFileName + ".txt");
        FileOpener.openFile(this, file);
    }

    /**
     * Tells the user where the report was saved and offers to open it through shareExportFile.
     */
    private void showSavedDialog() {
        MessageDialogBuilder b = new MessageDialogBuilder(this);
        String msg = "未导入的号码已保存至：\n\n手机存储/电销电话/导出数据/" + exportFileName + ".txt";
        b.setMessage(msg);
        b.setPositiveButton("通过微信发送", (d, w) -> shareExportFile(d, w));
        b.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        b.create().show();
    }

    /**
     * Runs on a worker thread. Derives a file name from the imported file, makes it unique and
     * cleaned, writes the report text and then shows the saved dialog.
     */
    private void exportUnimported() {
        // ".xlsx" is removed before ".xls"; the other order would turn "book.xlsx" into "bookx".
        exportFileName = fileName.replace(".xlsx", "").replace(".xls", "");
        exportFileName += "-未导入";
        // The existence check uses the full path with .txt, while the returned name has no
        // extension, so ".txt" is added again when writing.
        exportFileName = makeUniqueName(Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话/导出数据/" + exportFileName + ".txt", exportFileName);

        // The file holds whatever is in contentEdit, so edits made in the result view are saved as
        // well.
        FileUtils.writeTextFile(contentEdit.getText().toString(),
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话/导出数据/",
                exportFileName + ".txt");

        // 显示对话框
        runOnUiThread(this::showSavedDialog);
    }

    /**
     * 显示结果文本
     */
    private void showResultText(StringBuffer stringBuf) {
        // Swaps the main layout for the result layout that holds the editable report.
        resultLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        contentEdit.setText(stringBuf.toString());
    }

    /**
     * Runs on a worker thread from startBuildSummary. Builds the report from the header of the
     * imported sheet and the five row lists, then posts it to showResultText.
     */
    private void buildResultSummary() {
        StringBuffer stringBuffer = new StringBuffer();

        // 当前工作表的字段列表
        List<String> columnList = (List<String>) sheets.get(sheetIndex).get("listColumn");

        // The sheet number is printed 1-based and only when the file has several sheets.
        if (sheets.size() > 1) {
            stringBuffer.append("您导入的是文件的第").append(String.valueOf(sheetIndex + 1)).append("个Sheet页").append("\n");
        }

        // States which row was taken as the header, matching useSecondRow.
        if (useSecondRow) {
            stringBuffer.append("第2行表头有");
        } else {
            stringBuffer.append("第1行表头有");
        }

        // Each non-empty header name is appended in quotes, with no separator between them.
        for (int column = 0; column < columnList.size(); column++) {
            String phoneName = columnList.get(column).trim();
            if (!phoneName.isEmpty()) {
                stringBuffer.append("“").append(phoneName).append("”");
            }
        }
        stringBuffer.append("\n\n");

        // The invalid section also names the phone column and its letter, e.g. index 2 gives "C列",
        // so the user can check the column choice.
        if (invalidRows.size() > 0) {
            stringBuffer.append("您将“").append(phoneView.getText().toString()).append("”（").append(columnLabel(PhoneUtils.roundToInt(phoneIdView.getText().toString()))).append("）作为电话号码导入").append("\n\n");
            stringBuffer.append("解析号码格式不正确(需要 ").append(rangeLabel).append(")：").append("\n");
            // Lists were filled bottom-up during import, so reading them backwards prints rows
            // top-down.
            for (int b = invalidRows.size() - 1; b >= 0; b--) {
                stringBuffer.append(invalidRows.get(b)).append("\n");
            }
        }

        if (duplicateRows.size() > 0) {
            // A blank line is added only when the category just before is non-empty; with invalid
            // and existing numbers but no duplicates, no blank line separates those two sections.
            if (invalidRows.size() > 0) {
                stringBuffer.append("\n");
            }
            stringBuffer.append("Excel文件内重复：").append("\n");
            for (int b = duplicateRows.size() - 1; b >= 0; b--) {
                stringBuffer.append(duplicateRows.get(b)).append("\n");
            }
        }

        if (existingRows.size() > 0) {
            if (duplicateRows.size() > 0) {
                stringBuffer.append("\n");
            }
            stringBuffer.append("当前线索内已导入：").append("\n");
            for (int b = existingRows.size() - 1; b >= 0; b--) {
                stringBuffer.append(existingRows.get(b)).append("\n");
            }
        }

        if (crossRows.size() > 0) {
            if (existingRows.size() > 0) {
                stringBuffer.append("\n");
            }
            // This section brings its own two leading line breaks in addition to the separator.
            stringBuffer.append("\n\n其他线索已导入或有按键拨打过：").append("\n");
            for (int b = crossRows.size() - 1; b >= 0; b--) {
                stringBuffer.append(crossRows.get(b)).append("\n");
            }
        }

        if (blacklistRows.size() > 0) {
            if (crossRows.size() > 0) {
                stringBuffer.append("\n");
            }
            stringBuffer.append("命中黑名单号码：").append("\n");
            for (int b = blacklistRows.size() - 1; b >= 0; b--) {
                stringBuffer.append(blacklistRows.get(b)).append("\n");
            }
        }

        // The view is updated on the UI thread.
        runOnUiThread(() -> showResultText(stringBuffer));
    }

    /**
     * 开始导入
     */
    private void startImportThread() {
        // Hides the close button and the pickers during import; with the close button hidden the
        // back key is ignored.
        messageView.setText("正在努力导入文件，请稍候...");
        messageView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        // importNumbers runs on its own thread and reports back through runOnUiThread.
        new Thread(this::importNumbers).start();
    }

    /**
     * Indexes 0 to 25 become letters plus "列": 0 gives "A列" and 25 "Z列"; 26 and above fall back to
     * the 1-based number, 26 giving "第27列".
     */
    private String columnLabel(int i) {
        if (i >= 0 && i <= 25) {
            return Character.toString((char) ((byte) i + 65)) + "列";
        } else {
            return "第" + (i + 1) + "列";
        }
    }

    /**
     * Recounts the target list's numbers, called numbers and willing numbers and writes them to
     * its track_list row. It runs inside the open transaction, so this run's inserts are included.
     */
    private void updateTrackTotals(SQLiteDatabase dbw) {
        int phoneTotal = 0;
        String[] selectionArgs = {trackId};
        // phone_total counts every number in the list.
        Cursor cursor = dbw.rawQuery("select count(phone_id) from track_phones where track_id =?", selectionArgs);
        if (cursor.moveToFirst()) {
            phoneTotal = cursor.getInt(0);
        }
        cursor.close();

        int callTotal = 0;
        // call_total counts numbers with need_call 'N'; numbers inserted by this import have 'Y'.
        cursor = dbw.rawQuery("select count(phone_id) from track_phones where track_id =? and need_call = 'N'", selectionArgs);
        if (cursor.moveToFirst()) {
            callTotal = cursor.getInt(0);
        }
        cursor.close();

        int willingTotal = 0;
        // willing_total counts numbers whose tag has is_willing 'Y'.
        cursor = dbw.rawQuery("select count(a.phone_id) from track_phones a left outer join track_tags b on  a.tags_id = b.tags_id where a.track_id = ? and b.is_willing='Y'", selectionArgs);
        if (cursor.moveToFirst()) {
            willingTotal = cursor.getInt(0);
        }
        cursor.close();

        // All three totals are written in one update.
        dbw.execSQL("update track_list set phone_total= ?,call_total= ?,willing_total= ? where track_id = ?", new Object[]{phoneTotal, callTotal, willingTotal, trackId});
    }

    /**
     * Report export runs off the UI thread; the dialog is posted back when the file is written.
     */
    private void startExportThread() {
        new Thread(this::exportUnimported).start();
    }

    /**
     * Fills the pickers and preview for the sheet at sheetIndex: resets the chosen columns, lists
     * every header cell as a column choice, guesses the phone and name columns from header text,
     * and shows warnings when the header looks missing or empty.
     */
    private void bindSheetInfo() {
        // Boolean.valueOf is true only for the text "true" in any case; anything else means the
        // header is on row 1.
        useSecondRow = Boolean.valueOf(sheets.get(sheetIndex).get("useSecond").toString());
        if (useSecondRow) {
            indexTitleView.setText("2");
        } else {
            indexTitleView.setText("1");
        }

        // 总的行数
        rowsView.setText(sheets.get(sheetIndex).get("rows").toString());

        // 初始化字段选择内容
        phoneView.setText("");
        phoneIdView.setText("");
        nameView.setText("");
        nameIdView.setText("");
        titleViewA.setText(" ");
        titleViewB.setText(" ");
        titleViewC.setText(" ");
        titleViewD.setText(" ");
        sheetTitleView.setText(sheets.get(sheetIndex).get("name").toString());

        // Cleared on every bind so switching sheets replaces the column choices instead of adding
        // to them.
        columnItems.clear();
        final List<Map<String, Object>> showItems = new ArrayList<>();

        // Heuristics: a header cell longer than 20 characters suggests the first row is data, and
        // a header cell that is itself a mobile number suggests a sheet of bare numbers.
        boolean maybeNoHead = false; // 可能无表头
        boolean maybeNumberOnly = false; // 可能无表头，全是号码

        boolean hasHeadName = false;
        List<String> columnList = (List<String>) sheets.get(sheetIndex).get("listColumn");

        // 字段列个数标注
        if (columnList.size() > 2) {
            // The extra-columns hint is shown when the sheet has more than two columns.
            columnMoreView.setVisibility(View.VISIBLE);
        } else {
            columnMoreView.setVisibility(View.GONE);
        }

        // 填充字段数据
        for (int column = 0; column < columnList.size(); column++) {

            // Each column choice stores its index as ListItemId; that index becomes the id text
            // later parsed in importNumbers.
            final Map<String, Object> map = new HashMap<>();
            String phoneName = columnList.get(column).trim();

            map.put("ListItemImage", R.mipmap.ic_excel_column);
            map.put("ListItemTitle", phoneName);
            map.put("ListItemId", column);
            columnItems.add(map);

            if (!phoneName.trim().isEmpty()) {
                hasHeadName = true;
            }

            // A mobile number in the header row means the first data line would be lost as a
            // header, which the warning below explains.
            if (PhoneUtils.isMobileNumber(phoneName)) {
                maybeNumberOnly = true;
            }

            // Trimmed length over 20 marks a likely missing header.
            if (phoneName.trim().length() > 20) {
                maybeNoHead = true;
            }

            // An exact header match always takes the phone column, even over an earlier partial
            // match; a partial match is used only while no column is chosen. Headers "备用电话" then
            // "手机号" first select column 0 by the "电话" rule, then column 1 by exact match.
            if (phoneName.equals("客户手机号") || phoneName.equals("客户手机") || phoneName.equals("手机号码") || phoneName.equals("手机号") || phoneName.equals("电话号码") || phoneName.equals("联系方式")) {
                phoneView.setText(phoneName);
                phoneIdView.setText(String.valueOf(column));
                highlightColumnSelection();
            } else if (phoneIdView.getText().toString().isEmpty() && (phoneName.contains("客户手机号") || phoneName.contains("客户手机") || phoneName.contains("手机号码") || phoneName.contains("手机号") || phoneName.contains("电话号码") || (phoneName.contains("电话") && !phoneName.contains("电话小结")))) {
                // Setting the id text also fires the id watcher; the explicit highlight call does
                // the same refresh.
                phoneView.setText(phoneName);
                phoneIdView.setText(String.valueOf(column));
                highlightColumnSelection();
            }

            // Name column detection follows the same rule: an exact match always wins, while
            // partial name matches and the exact legal-representative titles are used only while
            // no name column is chosen.
            if (phoneName.equals("客户名称") || phoneName.equals("客户姓名") || phoneName.equals("姓名")) {
                nameView.setText(phoneName);
                nameIdView.setText(String.valueOf(column));
                highlightColumnSelection();
            } else if (nameIdView.getText().toString().isEmpty()) {
                // Partial matches on the three name words.
                if (phoneName.contains("客户名称") || phoneName.contains("客户姓名") || phoneName.contains("姓名")) {
                    nameView.setText(phoneName);
                    nameIdView.setText(String.valueOf(column));
                    highlightColumnSelection();
                } else if (phoneName.equals("法定代表人") || phoneName.equals("法人代表") || phoneName.equals("企业法人")) {
                    // Legal-representative titles are accepted only as exact matches.
                    nameView.setText(phoneName);
                    nameIdView.setText(String.valueOf(column));
                    highlightColumnSelection();
                }
            }

            // The four preview cells show the first four header names; later columns appear only
            // in the pickers.
            if (column == 0) {
                titleViewA.setText(phoneName);
            } else if (column == 1) {
                titleViewB.setText(phoneName);
            } else if (column == 2) {
                titleViewC.setText(phoneName);
            } else if (column == 3) {
                titleViewD.setText(phoneName);
            }
        }

        // 无表头数据，提示
        if (maybeNoHead) {
            // With a likely missing header, the message depends on text found in the selected
            // phone header; otherwise a general missing-header notice is shown.
            if (phoneView.getText().toString().contains("天眼查")) {
                messageView.setText("天眼查导出的数据，\n请把第一行删除后，再导入。");
            } else if (phoneView.getText().toString().contains("企查查")) {
                messageView.setText("企查查导出的数据，\n请把第一行删除后，再导入。");
            } else {
                messageView.setText("数据表可能没有设置表头，即第一行没有“姓名”、“手机号”等命名的内容。请编辑下文件，再尝试导入。");
            }
            messageView.setVisibility(View.VISIBLE);
        } else if (maybeNumberOnly) {
            // 号码数据，提示
            messageView.setText("数据表可能没有设置表头，即第一行没有“姓名”、“手机号”等命名的内容，而是直接填充了电话号码。除第一行数据外，其他都可以正常导入。");
            messageView.setVisibility(View.VISIBLE);
        } else {
            // No warning: the message area stays in the layout but invisible.
            messageView.setVisibility(View.INVISIBLE);
        }

        // 第一行无内容，提示
        if (!hasHeadName) {
            // Checked last, so this text replaces any earlier warning when no header cell has
            // text.
            messageView.setText("Excel数据表第一行没有内容\n请在第一行设置“姓名”、“手机号”等表头，以便APP可以按您的要求导入数据。");
            messageView.setVisibility(View.VISIBLE);

            // Also opens ShowTipActivity with an image that shows how to fill the first row.
            Intent r = new Intent();
            r.setClass(FileUploadActivity.this, ShowTipActivity.class);
            r.putExtra("ImageSrcId", R.mipmap.tip_excel_first_empty);
            startActivity(r);
        }
    }

    /**
     * Repaints the four preview cells: all reset first, then the phone column in green and the
     * name column in blue. Only indexes 0 to 3 are painted, and the chosen indexes are saved into
     * phoneColumn and nameColumn.
     */
    private void highlightColumnSelection() {

        // 恢复默认背景
        titleViewA.setBackgroundColor(getResources().getColor(R.color.background));
        // Resetting first clears highlights left from a previous choice.
        titleViewA.setTextColor(getResources().getColor(R.color.colorTextTitle));
        titleViewB.setBackgroundColor(getResources().getColor(R.color.background));
        titleViewB.setTextColor(getResources().getColor(R.color.colorTextTitle));
        titleViewC.setBackgroundColor(getResources().getColor(R.color.background));
        titleViewC.setTextColor(getResources().getColor(R.color.colorTextTitle));
        titleViewD.setBackgroundColor(getResources().getColor(R.color.background));
        titleViewD.setTextColor(getResources().getColor(R.color.colorTextTitle));

        // 标注电话号码列
        if (!phoneIdView.getText().toString().isEmpty()) {
            // Stores the parsed phone index as a side effect.
            phoneColumn = PhoneUtils.roundToInt(phoneIdView.getText().toString());

            if (phoneColumn == 0) {
                titleViewA.setBackgroundColor(getResources().getColor(R.color.greenPrimary));
                titleViewA.setTextColor(getResources().getColor(R.color.white));
            } else if (phoneColumn == 1) {
                titleViewB.setBackgroundColor(getResources().getColor(R.color.greenPrimary));
                titleViewB.setTextColor(getResources().getColor(R.color.white));
            } else if (phoneColumn == 2) {
                titleViewC.setBackgroundColor(getResources().getColor(R.color.greenPrimary));
                titleViewC.setTextColor(getResources().getColor(R.color.white));
            } else if (phoneColumn == 3) {
                titleViewD.setBackgroundColor(getResources().getColor(R.color.greenPrimary));
                titleViewD.setTextColor(getResources().getColor(R.color.white));
            }
        }

        // 标注客户姓名列
        if (!nameIdView.getText().toString().isEmpty()) {
            // The name is painted after the phone, so if both name the same column it shows blue;
            // validateColumns blocks importing that case.
            nameColumn = PhoneUtils.roundToInt(nameIdView.getText().toString());

            if (nameColumn == 0) {
                titleViewA.setBackgroundColor(getResources().getColor(R.color.bluePrimary));
                titleViewA.setTextColor(getResources().getColor(R.color.white));
            } else if (nameColumn == 1) {
                titleViewB.setBackgroundColor(getResources().getColor(R.color.bluePrimary));
                titleViewB.setTextColor(getResources().getColor(R.color.white));
            } else if (nameColumn == 2) {
                titleViewC.setBackgroundColor(getResources().getColor(R.color.bluePrimary));
                titleViewC.setTextColor(getResources().getColor(R.color.white));
            } else if (nameColumn == 3) {
                titleViewD.setBackgroundColor(getResources().getColor(R.color.bluePrimary));
                titleViewD.setTextColor(getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * Error state: hides the pickers, shows the close button, the error image and the tip image,
     * with centred orange text.
     */
    private void showErrorMessage(String message) {
        listLayout.setVisibility(View.GONE);

        closeButton.setVisibility(View.VISIBLE);

        progressView.setVisibility(View.INVISIBLE);
        resultImage.setVisibility(View.VISIBLE);
        resultImage.setImageResource(R.mipmap.ic_upload_error);

        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);

        // The tip image is shown only in the error state.
        tipImage.setVisibility(View.VISIBLE);

        // Error text is centred both ways, unlike the left-aligned success text.
        messageView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        messageView.setTextColor(getResources().getColor(R.color.orangePrimaryDark));
    }

    /**
     * Summary building runs off the UI thread; it reads the row lists and the header of the
     * imported sheet.
     */
    private void startBuildSummary() {
        new Thread(this::buildResultSummary).start();
    }

    /**
     * Success state: same layout as the error state, but with the success image, left-aligned text
     * and no tip image.
     */
    private void showSuccessMessage(String message) {
        listLayout.setVisibility(View.GONE);

        closeButton.setVisibility(View.VISIBLE);

        progressView.setVisibility(View.INVISIBLE);
        resultImage.setVisibility(View.VISIBLE);
        resultImage.setImageResource(R.mipmap.ic_upload_success);

        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);

        messageView.setGravity(Gravity.START);
        messageView.setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Gate before a user-started import: a phone column is required, and it must differ from the
     * name column. An empty name column is allowed, since an empty id never equals a non-empty
     * one.
     */
    private void validateColumns() {
        // The id view holds the column index as text and is empty until a column is chosen.
        if (phoneIdView.getText().toString().isEmpty()) {
            ToastUtils.createErrorToast(this, "“电话号码”对应的列尚未设定！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        // Equal id texts mean the same column was picked for both fields.
        if (!phoneIdView.getText().toString().isEmpty() && phoneIdView.getText().toString().equals(nameIdView.getText().toString())) {
            ToastUtils.createErrorToast(this, "“电话号码”和“客户姓名”不能使用同一列数据！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        // Passing both checks starts the import with the chosen columns.
        startImportThread();
    }

    /**
     * Back is honoured only while the close button is visible, so it cannot leave during loading
     * or import, when that button is hidden.
     */
    @Override
    public void onBackPressed() {
        // 关闭按钮可见时才允许返回
        if (findViewById(R.id.ivClose).getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }
    }

    /**
     * Reads inputs and settings, binds views, sets the initial hidden state, then wires listeners
     * and starts reading the sheets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_upload);

        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // FileUrl is the spreadsheet path, UploadType selects a new or existing list, TrackId is
        // the existing list, and the two booleans enable the cross-list check and shuffling.
        Intent i = getIntent();
        filePath = i.getStringExtra("FileUrl");
        uploadType = i.getStringExtra("UploadType");
        trackId = i.getStringExtra("TrackId");
        checkRoot = i.getBooleanExtra("UploadCheckRoot", false);
        randomOrder = i.getBooleanExtra("UploadRandom", false);

        // Views are looked up after setContentView; methods above use these fields directly.
        progressView = findViewById(R.id.progressBar);
        closeButton = findViewById(R.id.ivClose);
        messageView = findViewById(R.id.tvMessage);
        resultImage = findViewById(R.id.ivResult);
        tipImage = findViewById(R.id.ivTip);
        okButton = findViewById(R.id.btnOk);
        exportButton = findViewById(R.id.btnExport);
        listLayout = findViewById(R.id.layList);

        fileNameView = findViewById(R.id.tvFileName);
        rowsView = findViewById(R.id.tvRows);

        sheetView = findViewById(R.id.tvSheet);
        sheetIdView = findViewById(R.id.tvSheetId);

        nameView = findViewById(R.id.tvName);
        nameIdView = findViewById(R.id.tvNameId);

        phoneView = findViewById(R.id.tvPhone);
        phoneIdView = findViewById(R.id.tvPhoneId);

        columnMoreView = findViewById(R.id.tvColumnMore);

        // 初始状态
        okButton.setVisibility(View.GONE);
        // Everything except the progress indicator starts hidden until onSheetsLoaded decides what
        // to show.
        exportButton.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);

        resultLayout = findViewById(R.id.clResult);
        mainLayout = findViewById(R.id.clMain);
        contentEdit = findViewById(R.id.etContent);
        // The report view starts hidden and replaces the main layout only through showResultText.
        resultLayout.setVisibility(View.GONE);

        indexTitleView = findViewById(R.id.tvCellTitleIndex);
        titleViewA = findViewById(R.id.tvCellTitleA);
        titleViewB = findViewById(R.id.tvCellTitleB);
        titleViewC = findViewById(R.id.tvCellTitleC);
        titleViewD = findViewById(R.id.tvCellTitleD);
        sheetTitleView = findViewById(R.id.tvSheetTitle);

        // The helper is kept; importNumbers opens and closes a database through it on each run.
        dbHelper = new DatabaseHelper(this);

        // Import rules default to digits only, duplicate checks on, and a 90-day cross-list
        // window.
        SharedPreferences r = getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
        importMobile = r.getBoolean("ImportMobile", false);
        importLandline = r.getBoolean("ImportTele", false);
        importDigits = r.getBoolean("ImportDigital", true);
        importRepeat = r.getBoolean("ImportRepeat", true);
        checkRepeatDays = r.getInt("ImportCheckRepeatRange", 90);

        // rangeLabel lists the enabled rules in order: mobile and digits give "手机号数字", and
        // landline adds " 座机号" with its leading space.
        if (importMobile) {
            rangeLabel += "手机号";
        }
        if (importLandline) {
            rangeLabel += " 座机号";
        }
        if (importDigits) {
            rangeLabel += "数字";
        }

        // Listeners are bound before loading starts, so the id view watchers already exist when
        // bindSheetInfo fills them.
        bindListeners();
        // Starts the sheet metadata read on a worker thread; the rest of the flow continues in
        // onSheetsLoaded.
        loadSheets();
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
