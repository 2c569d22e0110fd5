/*
 * Shows the chosen file's name, imports the file on a background thread, then shows the result
 * message on the UI thread. importFile reads rows with ExcelSheetReader and checks every cell as a
 * phone number. It writes new numbers into black_list inside one transaction and counts added and
 * already-listed numbers for the message.
 */
package com.jalnevio.se;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.database.DatabaseHelper;
import app.util2.PhoneUtils;
import util2.ExcelSheetReader;

/**
 * Imports the phone numbers found in the first sheet of the Excel file "FileUrl" into the
 * blacklist as one batch (one create_date), skipping numbers already listed. Reports DataChanged
 * when any number was added.
 */
public class BlackFileUploadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_file_upload);
        ((TextView) findViewById(R.id.tvTitle)).setText("批量导入黑名单");
        findViewById(R.id.layLeft).setOnClickListener(v -> finish());
        String path = getIntent().getStringExtra("FileUrl");
        ((TextView) findViewById(R.id.tvFileName)).setText(PhoneUtils.getFileName(path));
        TextView messageView = findViewById(R.id.tvMessage);
        // Reading the sheet and writing the database run off the main thread. The message goes
        // back through runOnUiThread because views may only be changed on the UI thread.
        new Thread(() -> {
            String message = importFile(path);
            runOnUiThread(() -> messageView.setText(message));
        }).start();
    }

    private String importFile(String path) {
        // Sheet 0 is read. A null result stops the import before the database is opened.
        List<Map<String, Object>> rows = ExcelSheetReader.readRows(this, path, 0, false);
        if (rows == null) {
            return "文件读取失败，请确认文件是有效的Excel文件！";
        }
        // One timestamp is taken before the loop, so every number from this file shares the same
        // create_date.
        String date = PhoneUtils.getNowDateTime();
        int added = 0, listed = 0;
        SQLiteDatabase db = new DatabaseHelper(this).openWritableDb();
        db.beginTransaction();
        try {
            // Every cell of every row is tried, so a number may sit in any column. Cells that are
            // not phone numbers are skipped without being counted.
            for (Map<String, Object> row : rows) {
                for (Object cell : row.values()) {
                    // Dashes are removed after stripNonPhoneChars, so a dashed number is checked
                    // and stored without its dashes.
                    String number = PhoneUtils.stripNonPhoneChars(cell.toString()).replace("-", "");
                    if (!PhoneUtils.isMobileNumber(number) && !PhoneUtils.isLandlineNumber(number)) {
                        continue;
                    }
                    // The lookup runs inside the same transaction. A number that appears twice in
                    // the file is therefore inserted once and counted as already listed the second
                    // time.
                    Cursor cursor = db.rawQuery("select 1 from black_list where phone_number = ?", new String[]{number});
                    boolean exists = cursor.moveToFirst();
                    cursor.close();
                    if (exists) {
                        listed++;
                        continue;
                    }
                    // Each new row gets a random UUID as black_id and an empty mark.
                    db.execSQL("insert into black_list(black_id,phone_number,mark,create_date) values(?,?,?,?)",
                            new Object[]{UUID.randomUUID().toString(), number, "", date});
                    added++;
                }
            }
            // All inserts commit together. If anything throws before this line, endTransaction
            // rolls back every insert from this file.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Closing in finally releases the database even when an insert fails.
            db.close();
        }
        if (added > 0) {
            // The result is set on the UI thread and only when a number was added, so a file that
            // added nothing leaves the caller's result unchanged.
            runOnUiThread(() -> PhoneUtils.setDataChangedResult(this));
        }
        return MessageFormat.format("成功导入 {0} 个号码，已在黑名单中的 {1} 个号码未重复导入。", added, listed);
    }
}
