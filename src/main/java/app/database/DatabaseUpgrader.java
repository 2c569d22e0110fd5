/*
 * Prepares the app's SQLite data file and upgrades older schemas to version 10. initDatabase is
 * the entry point. On first run it copies the bundled database out of the raw resources. When the
 * file already exists, it either treats a very small file as damaged and recreates it, or, when
 * the sys_pass version is below 10, backs the file up and runs a1010_Old through a1080_Old and
 * then a1000_Old. Each step opens its own writable database and transaction, and first checks
 * sqlite_master or seed rows, so work already applied is skipped on a rerun. copyFile does the
 * byte copying for backups, and copyQuickChoiceTexts separately puts a default text file in place.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnevio.se.ChoiceQuickActivity;
import com.jalnevio.se.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import app.callpopup.CallRecordStore;
import app.dao.SysPassDao;
import app.util2.PhoneUtils;

/**
 * Only static methods and no fields, so nothing is kept in memory between calls; progress between
 * app starts lives in the database file itself and in the version row of sys_pass.
 */
public class DatabaseUpgrader {

    /**
     * Makes a same-day copy of the live database before a destructive change, such as deleting a
     * damaged file or rebuilding tables during an upgrade. Both callers in initDatabase call it
     * first, so the copy always reflects the state before the change.
     */
    private static void backupDatabase() throws IOException {
        String newpath, oldFile;
        // The live database path is built the same way here and in initDatabase, so both point at
        // the same se_data file under DataPaths.basePath.
        oldFile = DataPaths.basePath + "se_data";
        // The backup name ends in the current date from PhoneUtils, so there is one backup slot
        // per day, and a second backup on the same day replaces the first.
        newpath = DataPaths.basePath + "自动备_" + PhoneUtils.getCurrentDate();
        File newfile = new File(newpath);
        // A backup from earlier the same day is removed first, so the copy below starts from an
        // empty target; the result of delete is not checked.
        if (newfile.exists()) {
            newfile.delete();
        }

        // If se_data does not exist, copyFile does nothing and no backup file is created, while
        // the earlier delete has still happened.
        copyFile(oldFile, newpath);
    }

    /**
     * Creates the data and backup directories and the database file from the bundled raw resource if they are
     * missing. Otherwise it replaces a file under 35 KB or runs the schema steps when the stored
     * version is below 10. Any exception ends the whole call silently, and the steps after it are
     * skipped.
     */
    public static void initDatabase(Context context) {
        try {

            String dataFile;

            // The same path that backupDatabase copies from and the DatabaseHelper steps are
            // expected to open.
            dataFile = DataPaths.basePath + "se_data";

            File path;
            // The data directory has to exist before a FileOutputStream can create se_data inside
            // it; mkdirs also creates any missing parent directories.
            path = new File(DataPaths.basePath);
            if (!path.exists()) {
                path.mkdirs();
            }
            // Created on every call whether or not it exists; mkdirs simply returns false when the
            // directory is already there.
            new File(DataPaths.backupPath).mkdirs();

            File file = new File(dataFile);
            // A missing file is the first-run case: the bundled database is written out as-is and
            // nothing below runs, so a fresh copy is never size-checked or migrated in the same
            // call.
            if (!file.exists()) {
                InputStream is = context.getResources().openRawResource(R.raw.mydb);
                FileOutputStream fos = new FileOutputStream(dataFile);
                byte[] buffer = new byte[8192];
                int count = 0;
                // Copies in 8 KB chunks until read reports no more bytes; read returns -1 at the
                // end of the resource, which ends the loop.
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }

                fos.close();
                is.close();

                // Writes a timestamped entry through SysPassDao into the newly copied database, so
                // this must come after the file is fully written and closed.
                SysPassDao sysPassDao = new SysPassDao(context);
                sysPassDao.savePass(PhoneUtils.getNowDateTime(), "Data Init");
                // Records today as the backup date in preferences, so a fresh install starts with
                // the current date rather than none.
                CallRecordStore.setStringPref(context, "BACKUP_DATE", PhoneUtils.getCurrentDateString());
                return;
            }

            // Uses US symbols so the decimal separator is always a dot; with a comma locale the
            // formatted text would not parse with Double.valueOf on the next line.
            DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));

            // Size in kilobytes rounded to two decimals. Example: 35,000 bytes gives 34.1796875,
            // which is formatted as "34.18" and parsed back to 34.18. An empty file formats as
            // ".00", which parses to 0.0.
            Double fileSize = Double.valueOf(df.format((double) file.length() / 1024));

            // a database file under 35 KB is treated as damaged and recreated
            if (fileSize < 35) {
                // The small file is backed up before it is deleted, so its contents are still on
                // disk if recreation goes wrong.
                backupDatabase();
                // Recreation runs only when delete succeeds; if it fails, nothing else happens in
                // this call, but the backup made above remains.
                if (file.delete()) {
                    // With the file now gone, the recursive call takes the first-run branch: it
                    // copies the bundled database, logs "Data Init" and returns. The lines below
                    // then add a second log entry, so a recovered database shows both records.
                    initDatabase(context);
                    SysPassDao sysPassDao = new SysPassDao(context);
                    sysPassDao.savePass(PhoneUtils.getNowDateTime(), "Data Damaged");
                    // Sets the backup date again after recreation, overwriting the value the
                    // recursive call just stored with the same day's date.
                    CallRecordStore.setStringPref(context, "BACKUP_DATE", PhoneUtils.getCurrentDateString());
                }
            } else {
                SysPassDao sysPassDao = new SysPassDao(context);
                // Reads the schema version row from sys_pass; a1000_Old is the only step shown
                // that writes this row, setting it to 10.
                String version = sysPassDao.getPass("version");
                int iVersion = PhoneUtils.roundToInt(version);
                // Versions 10 and above skip every step, so the migrations run at most until
                // a1000_Old has written 10. Below that, all steps run on each start, relying on
                // their own checks to skip finished work.
                if (iVersion < 10) {
                    // One backup is taken before the whole chain rather than per step.
                    backupDatabase();
                    // The order matters because each step copies rows by naming columns that
                    // earlier steps add. a1030 copies willing_tags_id, which a1020 adds; a1070
                    // copies mark, which a1030 adds; a1080 copies type, which a1070 adds to
                    // track_calls; a1000 copies other_tags, willing_date and last_log_id, which
                    // a1070 adds.
                    a1010_Old(context);
                    a1020_Old(context);
                    a1030_Old(context);
                    a1040_Old(context);
                    a1050_Old(context);
                    a1060_Old(context);
                    a1070_Old(context);
                    a1080_Old(context);
                    // Runs last because it also writes version 10. The version therefore reaches
                    // 10 only after every earlier step returned normally, and a rerun stops
                    // re-entering this block once it has.
                    a1000_Old(context);
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Writes the bundled quick_choice raw resource to a text file in the directory named by
     * ChoiceQuickActivity.typeCallDir, only when that file does not already exist. An existing
     * file, including one the user has edited, is left untouched. Every exception is swallowed, so
     * a failure leaves at most a partly written file.
     */
    public static void copyQuickChoiceTexts(Context context) {
        try {
            String quickFile, sdCardPath;
            sdCardPath = ChoiceQuickActivity.typeCallDir;
            // The file name is fixed, so the existence check below always looks at the same file.
            quickFile = sdCardPath + "电话小结常用文本" + ".txt";

            File path;
            path = new File(sdCardPath);
            if (!path.exists()) {
                path.mkdirs();
            }

            File file = new File(quickFile);
            // Only the absent case writes; there is no size or content check, unlike the database
            // handling in initDatabase.
            if (!file.exists()) {
                InputStream is = context.getResources().openRawResource(R.raw.quick_choice);
                FileOutputStream fos = new FileOutputStream(quickFile);
                byte[] buffer = new byte[8192];
                int count = 0;
                // Same chunked copy as the database case: 8 KB reads until read returns -1 at end
                // of stream.
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }

                fos.close();
                is.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies a file byte for byte, replacing any existing file at newPath. If oldPath does not
     * exist, it returns without creating anything and without an error. I/O failures reach the
     * caller as IOException, and backupDatabase passes them on to initDatabase.
     */
    public static void copyFile(String oldPath, String newPath) throws IOException {
        int byteread;
        File oldfile = new File(oldPath);
        if (oldfile.exists()) {
            InputStream inStream = new FileInputStream(oldPath);
            FileOutputStream fs = new FileOutputStream(newPath);
            byte[] buffer = new byte[4096];
            // Unlike the resource copies above, this loop tests for -1 explicitly, so a read that
            // returns zero bytes simply continues.
            while ((byteread = inStream.read(buffer)) != -1) {
                fs.write(buffer, 0, byteread);
            }
            inStream.close();
            fs.close();
        }
    }

    /**
     * Final upgrade step. It rebuilds track_phones with an extra tmp_a column and rewrites
     * other_tags to start with a comma, then sets the stored version to 10. Unlike the other
     * steps, it swallows its own exceptions, so initDatabase never sees a failure here.
     */
    private static void a1000_Old(Context context) {

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.openWritableDatabase();
        // All changes in one step share a single transaction. A caught exception ends it without
        // setTransactionSuccessful, so the step rolls back. Steps a1010 to a1080 pass it on, so
        // initDatabase stops before a1000_Old and the upgrade is retried on the next start.
        db.beginTransaction();
        try {

            // The tmp_a column name in the stored CREATE statement marks this rebuild as done.
            // LIKE matches it anywhere in the sql text, so a rerun after success skips straight to
            // the version update.
            String sql = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'track_phones' and sql like '%tmp_a%'";
            Cursor c = db.rawQuery(sql, null);
            if (c.getCount() == 0) {

                // The temporary table mirrors the current track_phones columns, including the
                // three that a1070_Old adds, so the copy below depends on a1070_Old having run.
                sql = "create table tmp_track_phones " +
                        "(phone_id				nvarchar(36)  not null constraint pk_track_phones_tmp primary key unique," +
                        "track_id			nvarchar(36) null," +
                        "create_date			        datetime  null," +
                        "phone_type			        nvarchar(1)  null," +
                        "phone_number			        nvarchar(20)  null," +
                        "c_name			        nvarchar(36)  null," +
                        "phone_loc_province			        nvarchar(20)  null," +
                        "phone_loc_city			        nvarchar(20)  null," +
                        "phone_oper			        nvarchar(1)  null," +
                        "need_call			        nvarchar(1)  null," +
                        "tags_id			        nvarchar(36)  null," +
                        "willing_tags_id			        nvarchar(36)  null," +
                        "call_times			        int  null," +
                        "last_call_id			        nvarchar(36)  null," +
                        "mark			        nvarchar(200)  null," +
                        "is_customer             nvarchar(1)     null," +
                        "other_tags			        nvarchar(64)  null," +
                        "willing_date			        datetime  null," +
                        "last_log_id			        nvarchar(36)  null," +
                        "data_from               nvarchar(1)  null" +
                        ");";

                db.execSQL(sql);

                // Columns are named in the same order on both sides, so each value lands in the
                // matching column of the temporary table.
                sql = "INSERT INTO tmp_track_phones " +
                        "select phone_id,track_id,create_date,phone_type,phone_number,c_name," +
                        "phone_loc_province,phone_loc_city,phone_oper,need_call,tags_id,willing_tags_id," +
                        "call_times,last_call_id,mark,is_customer,other_tags,willing_date," +
                        "last_log_id,data_from " +
                        "from track_phones";
                db.execSQL(sql);

                // The original table can only be dropped after its rows are safe in
                // tmp_track_phones; because all of this is one transaction, a failure later still
                // restores it.
                sql = "drop table track_phones";
                db.execSQL(sql);

                // The same shape as before plus tmp_a. The primary key constraint name differs
                // from the temporary table's, so both can exist at once during the copy.
                sql = "create table track_phones " +
                        "(phone_id				nvarchar(36)  not null constraint pk_track_phones primary key unique," +
                        "track_id			nvarchar(36) null," +
                        "create_date			        datetime  null," +
                        "phone_type			        nvarchar(1)  null," +
                        "phone_number			        nvarchar(20)  null," +
                        "c_name			        nvarchar(36)  null," +
                        "phone_loc_province			        nvarchar(20)  null," +
                        "phone_loc_city			        nvarchar(20)  null," +
                        "phone_oper			        nvarchar(1)  null," +
                        "need_call			        nvarchar(1)  null," +
                        "tags_id			        nvarchar(36)  null," +
                        "willing_tags_id			        nvarchar(36)  null," +
                        "call_times			        int  null," +
                        "last_call_id			        nvarchar(36)  null," +
                        "mark			        nvarchar(200)  null," +
                        "is_customer             nvarchar(1)     null," +
                        "other_tags			        nvarchar(64)  null," +
                        "willing_date			        datetime  null," +
                        "last_log_id			        nvarchar(36)  null," +
                        "data_from               nvarchar(1)  null," +
                        "tmp_a               nvarchar(1)  null" +
                        ");";

                db.execSQL(sql);

                sql = "INSERT INTO track_phones " +
                        "select phone_id,track_id,create_date,phone_type,phone_number,c_name," +
                        "phone_loc_province,phone_loc_city,phone_oper,need_call,tags_id,willing_tags_id," +
                        "call_times,last_call_id,mark,is_customer,case when other_tags <> '' then ','||other_tags end as other_tags,willing_date," +
                        "last_log_id,data_from," + "'' " +
                        "from tmp_track_phones";
                db.execSQL(sql);

                sql = "drop table tmp_track_phones";
                db.execSQL(sql);
            }
            // Runs whether or not the rebuild above was needed, so even an already-rebuilt
            // database gets its version set to 10. The version is passed as a bound argument
            // rather than written into the SQL text.
            sql = "update sys_pass set pass_value = ? where pass_id = ?";
            db.execSQL(sql, new Object[]{10, "version"});

            // The commit mark is reached only if every statement above succeeded; otherwise
            // endTransaction rolls back and the version stays below 10.
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
            db.close();
        }

    }

    /**
     * Adds the sms_record table if it is missing. Existing databases that already have it are left
     * unchanged, so running the step twice is harmless.
     */
    private static void a1010_Old(Context context) {

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.openWritableDatabase();
        db.beginTransaction();
        try {

            // Looks for the table by name in sqlite_master; a row count of zero means the table is
            // absent.
            String sql = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'sms_record' ";
            Cursor c = db.rawQuery(sql, null);
            if (c.getCount() == 0) {

                sql = "create table sms_record " +
                        "(sms_id			    nvarchar(36)    not null constraint pk_sms primary key unique," +
                        "sms_number			nvarchar(20)   null," +
                        "sms_content			nvarchar(256)   null," +
                        "create_date             datetime        null" +
                        ")";

                db.execSQL(sql);
            }

            // Commits only on success. The catch below turns any failure into a RuntimeException
            // after the rollback in finally, and that exception ends initDatabase before any later
            // step runs.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
            db.close();
        }

    }

    /**
     * Seeds five tags in group '2' when that group is empty, then adds the willing_tags_id column
     * to track_phones. Every existing phone row gets '7' in the new column, which is the tags_id
     * of the first seeded tag.
     */
    private static void a1020_Old(Context context) {

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.openWritableDatabase();
        db.beginTransaction();
        try {

            String sql = "select tags_id from track_tags where tags_group_id = '2'";
            Cursor c = db.rawQuery(sql, null);
            // Checks by group rather than by tags_id, so if any tag with group '2' already exists,
            // none of the five rows is inserted.
            if (c.getCount() == 0) {

                sql = "insert into track_tags(tags_id,tags_group_id ,tags_name,tags_color,is_willing,is_use)" +
                        " values('7','2','初访','#FF6600','Y','Y')";
                db.execSQL(sql);

                sql = "insert into track_tags(tags_id,tags_group_id ,tags_name,tags_color,is_willing,is_use)" +
                        " values('8','2','意向','#6600CC','Y','Y')";
                db.execSQL(sql);

                sql = "insert into track_tags(tags_id,tags_group_id ,tags_name,tags_color,is_willing,is_use)" +
                        " values('9','2','报价','#0066FF','Y','Y')";
                db.execSQL(sql);

                sql = "insert into track_tags(tags_id,tags_group_id ,tags_name,tags_color,is_willing,is_use)" +
                        " values('10','2','成交','#33CC33','Y','Y')";
                db.execSQL(sql);

                sql = "insert into track_tags(tags_id,tags_group_id ,tags_name,tags_color,is_willing,is_use)" +
                        " values('11','2','终结','#7F7F7F','Y','Y')";
                db.execSQL(sql);
            }

            // Presence of willing_tags_id in the stored CREATE statement marks this rebuild as
            // done, so the table is only rebuilt once across reruns.
            sql = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'track_phones' and sql like '%willing_tags_id%'";
            c = db.rawQuery(sql, null);
            if (c.getCount() == 0) {
                // The temporary table holds the columns track_phones had before this step; the
                // copy below names exactly these columns, so it only works on that older layout.
                sql = "create table tmp_track_phones " +
                        "(phone_id				nvarchar(36)  not null constraint pk_track_phones_tmp primary key unique," +
                        "track_id			nvarchar(36) null," +
                        "create_date			        datetime  null," +
                        "phone_type			        nvarchar(1)  null," +
                        "phone_number			        nvarchar(20)  null," +
                        "c_name			        nvarchar(36)  null," +
                        "phone_loc_province			        nvarchar(20)  null," +
                        "phone_loc_city			        nvarchar(20)  null," +
                        "phone_oper			        nvarchar(1)  null," +
                        "need_call			        nvarchar(1)  null," +
                        "tags_id			        nvarchar(36)  null," +
                        "call_times			        int  null," +
                        "last_call_id			        nvarchar(36)  null," +
                        "is_customer             nvarchar(1)     null," +
                        "data_from               nvarchar(1)  null" +
                        ");";

                db.execSQL(sql);

                // Copies every existing row aside before the original table is dropped.
                sql = "INSERT INTO tmp_track_phones " +
                        "select phone_id,track_id,create_date,phone_type,phone_number,c_name," +
                        "phone_loc_province,phone_loc_city,phone_oper,need_call,tags_id," +
                        "call_times,last_call_id,is_customer,data_from " +
                        "from track_phones";
                db.execSQL(sql);

                sql = "drop table track_phones";
                db.execSQL(sql);

                // Recreated with willing_tags_id placed between tags_id and call_times; the insert
                // below lists values in that same position order.
                sql = "create table track_phones " +
                        "(phone_id				nvarchar(36)  not null constraint pk_track_phones primary key unique," +
                        "track_id			nvarchar(36) null," +
                        "create_date			        datetime  null," +
                        "phone_type			        nvarchar(1)  null," +
                        "phone_number			        nvarchar(20)  null," +
                        "c_name			        nvarchar(36)  null," +
                        "phone_loc_province			        nvarchar(20)  null," +
                        "phone_loc_city			        nvarchar(20)  null," +
                        "phone_oper			        nvarchar(1)  null," +
                        "need_call			        nvarchar(1)  null," +
                        "tags_id			        nvarchar(36)  null," +
                        "willing_tags_id			        nvarchar(36)  null," +
                        "call_times			        int  null," +
                        "last_call_id			        nvarchar(36)  null," +
                        "is_customer             nvarchar(1)     null," +
                        "data_from               nvarchar(1)  null" +
                        ");";

                db.execSQL(sql);

                sql = "INSERT INTO track_phones " +
                        "select phone_id,track_id,create_date,phone_type,phone_number,c_name," +
                        "phone_loc_province,phone_loc_city,phone_oper,need_call,tags_id,'7'," +
                        "call_times,last_call_id,is_customer," +
                        "data_from " +
                        "from tmp_track_phones";
                db.execSQL(sql);

                sql = "drop table tmp_track_phones";
                db.execSQL(sql);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
            db.close();
        }

    }

    /**
     * Adds a mark column to track_phones, filling it with an empty string for existing rows. The
     * copy names willing_tags_id, so this step relies on a1020_Old having added it first.
     */
    private static void a1030_Old(Context context) {

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.openWritableDatabase();
        db.beginTransaction();
        try {

            // The check is a substring match on the whole CREATE statement, so finding 'mark'
            // anywhere in it counts as the column being present.
            String sql = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'track_phones' and sql like '%mark%'";
            Cursor c = db.rawQuery(sql, null);
            if (c.getCount() == 0) {
                sql = "create table tmp_track_phones " +
                        "(phone_id				nvarchar(36)  not null constraint pk_track_phones_tmp primary key unique," +
                        "track_id			nvarchar(36) null," +
                        "create_date			        datetime  null," +
                        "phone_type			        nvarchar(1)  null," +
                        "phone_number			        nvarchar(20)  null," +
                        "c_name			        nvarchar(36)  null," +
                        "phone_loc_province			        nvarchar(20)  null," +
                        "phone_loc_city			        nvarchar(20)  null," +
                        "phone_oper			        nvarchar(1)  null," +
                        "need_call			        nvarchar(1)  null," +
                        "tags_id			        nvarchar(36)  null," +
                        "willing_tags_id			        nvarchar(36)  null," +
                        "call_times			        int  null," +
                        "last_call_id			        nvarchar(36)  null," +
                        "is_customer             nvarchar(1)     null," +
                        "data_from               nvarchar(1)  null" +
                        ");";

                db.execSQL(sql);

                // Row values go to the temporary table with the same column list they are read
                // with, so no column shifts position.
                sql = "INSERT INTO tmp_track_phones " +
                        "select phone_id,track_id,create_date,phone_type,phone_number,c_name," +
                        "phone_loc_province,phone_loc_city,phone_oper,need_call,tags_id,willing_tags_id," +
                        "call_times,last_call_id,is_customer," +
                        "data_from " +
                        "from track_phones";
                db.execSQL(sql);

                sql = "drop table track_phones";
                db.execSQL(sql);

                // The rebuilt table puts mark after last_call_id; the insert below supplies '' in
                // that position.
                sql = "create table track_phones " +
                        "(phone_id				nvarchar(36)  not null constraint pk_track_phones primary key unique," +
                        "track_id			nvarchar(36) null," +
                        "create_date			        datetime  null," +
                        "phone_type			        nvarchar(1)  null," +
                        "phone_number			        nvarchar(20)  null," +
                        "c_name			        nvarchar(36)  null," +
                        "phone_loc_province			        nvarchar(20)  null," +
                        "phone_loc_city			        nvarchar(20)  null," +
                        "phone_oper			        nvarchar(1)  null," +
                        "need_call			        nvarchar(1)  null," +
                        "tags_id			        nvarchar(36)  null," +
                        "willing_tags_id			        nvarchar(36)  null," +
                        "call_times			        int  null," +
                        "last_call_id			        nvarchar(36)  null," +
                        "mark			        nvarchar(200)  null," +
                        "is_customer             nvarchar(1)     null," +
                        "data_from               nvarchar(1)  null" +
                        ");";

                db.execSQL(sql);

                sql = "INSERT INTO track_phones " +
                        "select phone_id,track_id,create_date,phone_type,phone_number,c_name," +
                        "phone_loc_province,phone_loc_city,phone_oper,need_call,tags_id,willing_tags_id," +
                        "call_times,last_call_id,'',is_customer," +
                        "data_from " +
                        "from tmp_track_phones";
                db.execSQL(sql);

                sql = "drop table tmp_track_phones";
                db.execSQL(sql);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
            db.close();
        }

    }

    /**
     * Adds has_read to appointment and marks every existing appointment as 'Y', so entries from
     * before the upgrade do not appear unread under the new column.
     */
    private static void a1040_Old(Context context) {

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.openWritableDatabase();
        db.beginTransaction();
        try {

            // Looks for has_read in the stored appointment definition; when it is present the
            // whole rebuild is skipped.
            String sql = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'appointment' and sql like '%has_read%'";
            Cursor c = db.rawQuery(sql, null);
            if (c.getCount() == 0) {
                sql = "create table tmp_appointment " +
                        "(appointment_id				nvarchar(36)  not null constraint pk_appointment_tmp primary key unique," +
                        "phone_id			nvarchar(36) null," +
                        "track_id			nvarchar(36) null," +
                        "create_date			        datetime  null," +
                        "content			        nvarchar(200)  null," +
                        "notice_time			       datetime  null," +
                        "event_id			        int  null" +
                        ");";

                db.execSQL(sql);

                sql = "INSERT INTO tmp_appointment " +
                        "select appointment_id,phone_id,track_id,create_date,content,notice_time,event_id " +
                        " from appointment";
                db.execSQL(sql);

                sql = "drop table appointment";
                db.execSQL(sql);

                // The new column is declared without a null clause; migrated rows still receive
                // 'Y' from the insert below.
                sql = "create table appointment " +
                        "(appointment_id				nvarchar(36)  not null constraint pk_appointmen primary key unique," +
                        "phone_id			nvarchar(36) null," +
                        "track_id			nvarchar(36) null," +
                        "create_date			        datetime  null," +
                        "content			        nvarchar(200)  null," +
                        "notice_time			       datetime  null," +
                        "event_id			        int  null," +
                        "has_read			        nvarchar(2)" +
                        ");";

                db.execSQL(sql);

                sql = "INSERT INTO appointment " +
                        "select appointment_id,phone_id,track_id,create_date,content,notice_time,event_id,'Y' " +
                        "from tmp_appointment";
                db.execSQL(sql);

                sql = "drop table tmp_appointment";
                db.execSQL(sql);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
            db.close();
        }

    }

    /**
     * Creates the black_list table when absent; no rows are seeded, so it starts empty.
     */
    private static void a1050_Old(Context context) {

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.openWritableDatabase();
        db.beginTransaction();
        try {

            String sql = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'black_list' ";
            Cursor c = db.rawQuery(sql, null);
            if (c.getCount() == 0) {
                sql = "create table black_list " +
                        "(black_id				nvarchar(36)  not null constraint pk_black_list primary key unique," +
                        "phone_number			nvarchar(20) null," +
                        "mark			nvarchar(100) null," +
                        "create_date  datetime  null" +
                        ");";
                db.execSQL(sql);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
            db.close();
        }

    }

    /**
     * Adds a show_index column to track_list and sets it to 0 for every existing list, so all
     * pre-upgrade lists share the same index value.
     */
    private static void a1060_Old(Context context) {

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.openWritableDatabase();
        db.beginTransaction();
        try {

            // Presence of show_index in the stored definition of track_list marks this step as
            // done.
            String sql = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'track_list' and sql like '%show_index%'";
            Cursor c = db.rawQuery(sql, null);
            if (c.getCount() == 0) {
                sql = "create table tmp_track_list " +
                        "(track_id				nvarchar(36)  not null constraint pk_track_list_tmp primary key unique," +
                        "track_name			nvarchar(36) null," +
                        "is_delete			nvarchar(1) null," +
                        "create_date			datetime  null," +
                        "phone_total			int(6)  null," +
                        "call_total			int(6)  null," +
                        "willing_total		int(6)  null," +
                        "is_quick			    nvarchar(1) null," +
                        "tags_group_id		nvarchar(36) null," +
                        "dbcase_type_id		nvarchar(36)  null" +
                        ");";

                db.execSQL(sql);

                sql = "INSERT INTO tmp_track_list " +
                        "select track_id,track_name,is_delete,create_date,phone_total,call_total," +
                        "willing_total,is_quick,tags_group_id,dbcase_type_id " +
                        " from track_list";
                db.execSQL(sql);

                sql = "drop table track_list";
                db.execSQL(sql);

                // The final table reuses the constraint name of the temporary table; this is
                // possible here because tmp_track_list is dropped only after the copy, and the
                // names sit on different tables.
                sql = "create table track_list " +
                        "(track_id				nvarchar(36)  not null constraint pk_track_list_tmp primary key unique," +
                        "track_name			nvarchar(36) null," +
                        "is_delete			nvarchar(1) null," +
                        "create_date			datetime  null," +
                        "phone_total			int(6)  null," +
                        "call_total			int(6)  null," +
                        "willing_total		int(6)  null," +
                        "is_quick			    nvarchar(1) null," +
                        "tags_group_id		nvarchar(36) null," +
                        "dbcase_type_id		nvarchar(36) null," +
                        "show_index			    int);";

                db.execSQL(sql);

                sql = "INSERT INTO track_list " +
                        "select track_id,track_name,is_delete,create_date,phone_total,call_total," +
                        "willing_total,is_quick,tags_group_id,dbcase_type_id,0 " +
                        "from tmp_track_list";
                db.execSQL(sql);

                sql = "drop table tmp_track_list";
                db.execSQL(sql);

            }

            db.setTransactionSuccessful();


        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
            db.close();
        }

    }

    /**
     * The largest step. It creates and seeds tags_group and tags_value, rebuilds track_phones with
     * other_tags, willing_date and last_log_id, rebuilds track_calls with a type column, and seeds
     * five quick track lists with their custom fields and an SMS template. Each part has its own
     * existence check, but all parts share one transaction, so a failure in any part rolls back
     * the others too.
     */
    private static void a1070_Old(Context context) {

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.openWritableDatabase();
        db.beginTransaction();
        try {

            String sql = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'tags_group' ";
            Cursor c = db.rawQuery(sql, null);
            // tags_group is seeded only when the table is first created; if the table already
            // exists, its rows are not touched or completed.
            if (c.getCount() == 0) {
                sql = "create table tags_group " +
                        "(id				INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        "bussiness_id		INTEGER null," +
                        "name			    NVARCHAR(32)  null," +
                        "show_index		INTEGER  null" +
                        ");";
                db.execSQL(sql);

                // Ids are given explicitly instead of left to AUTOINCREMENT, so tags_value rows
                // below can refer to fixed group ids 1 to 25.
                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (1,1,'沟通情况',1)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (2,1,'资金用途',2)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (3,1,'期望额度',3)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (4,1,'客户资质',4)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (5,2,'需求产品',1)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (6,2,'需求面积',2)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (7,2,'关注点',3)";
                db.execSQL(sql);

                // show_index restarts at 1 inside each bussiness_id; group 8 belongs to
                // bussiness_id 2 yet starts again at 1.
                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (8,2,'跟进进程',1)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (9,3,'倾向风格',2)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (10,3,'关注点',3)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (11,3,'用途',4)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (12,4,'沟通情况',1)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (13,4,'对接人',2)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (14,4,'使用情况',3)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (15,5,'沟通情况',1)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (16,5,'对接人',2)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (17,6,'课程',1)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (18,6,'目标',2)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (19,6,'关注点',3)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (20,7,'沟通情况',1)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (21,7,'目前状态',2)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (22,7,'微信跟进',3)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (23,8,'产品',1)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (24,8,'沟通情况',2)";
                db.execSQL(sql);

                sql = "insert into tags_group (id,bussiness_id,name,show_index) values (25,8,'微信跟进',3)";
                db.execSQL(sql);
            }

            sql = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'tags_value' ";
            c = db.rawQuery(sql, null);
            if (c.getCount() == 0) {
                // tags_value links each value to a group through group_id and repeats the group's
                // bussiness_id on each row.
                sql = "create table tags_value " +
                        "(id				INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        "bussiness_id		INTEGER null," +
                        "group_id			INTEGER," +
                        "name			    NVARCHAR(32)   null" +
                        ");";
                db.execSQL(sql);

                // Ids run from 1 to 88 in insertion order, and each group_id used matches a
                // tags_group id seeded above.
                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (1,1,1,'愿意沟通')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (2,1,1,'拒接')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (3,1,1,'空号')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (4,1,1,'关机')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (5,1,1,'不需要')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (6,1,1,'停机')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (7,1,1,'未接')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (8,1,1,'通话中')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (9,1,2,'经营')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (10,1,2,'消费')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (11,1,3,'3万以下')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (12,1,3,'3~10万')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (13,1,3,'10~50万')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (14,1,3,'50~200万')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (15,1,4,'公积金')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (16,1,4,'保单')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (17,1,4,'车子')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (18,1,4,'房子')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (19,1,4,'打卡工资')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (20,1,4,'营业执照')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (21,2,5,'新房')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (22,2,5,'二手房')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (23,2,6,'90平')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (24,2,6,'150平')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (25,2,6,'200平')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (26,2,7,'学区')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (27,2,7,'生活')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (28,2,7,'投资')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (29,2,8,'电话沟通')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (30,2,8,'线下看房')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (31,2,8,'沟通议价')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (32,3,9,'北欧')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (33,3,9,'现代简约')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (34,3,9,'中式')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (35,3,9,'美式')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (36,3,10,'材料环保')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (37,3,10,'设计师能力')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (38,3,10,'收纳设计')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (39,3,11,'婚房')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (40,3,11,'出租')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (41,3,11,'老人')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (42,4,12,'愿意沟通')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (43,4,12,'不需要')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (44,4,12,'拒接')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (45,4,12,'空号')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (46,4,13,'客服')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (47,4,13,'商务')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (48,4,13,'决策人')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (49,4,14,'首次接触产品')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (50,4,14,'用过同类产品')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (51,4,14,'正在考虑更换')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (52,5,15,'愿意沟通')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (53,5,15,'不需要')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (54,5,15,'拒接')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (55,5,15,'空号')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (56,5,16,'客服')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (57,5,16,'商务')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (58,5,16,'决策人')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (59,6,17,'舞蹈')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (60,6,17,'音乐')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (61,6,17,'书法')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (62,6,17,'运动')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (63,6,18,'提成绩')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (64,6,18,'养兴趣')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (65,6,19,'价格')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (66,6,19,'一对一')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (67,7,20,'愿意沟通')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (68,7,20,'不需要')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (69,7,20,'拒接')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (70,7,20,'空号')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (71,7,21,'在玩')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (72,7,21,'不玩')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (73,7,21,'没玩过')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (74,7,22,'已加微信')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (75,7,22,'加微信失败')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (76,8,23,'产品1')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (77,8,23,'产品2')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (78,8,23,'产品3')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (79,8,24,'愿意沟通')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (80,8,24,'拒接')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (81,8,24,'空号')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (82,8,24,'关机')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (83,8,24,'不需要')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (84,8,24,'停机')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (85,8,24,'未接')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (86,8,24,'通话中')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (87,8,25,'已加微信')";
                db.execSQL(sql);

                sql = "insert into tags_value  (id,bussiness_id,group_id,name) values (88,8,25,'加微信失败')";
                db.execSQL(sql);
            }

            // last_log_id in the stored definition marks this rebuild as done; the copy below
            // names mark, so a1030_Old must have run first.
            sql = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'track_phones' and sql like '%last_log_id%'";
            c = db.rawQuery(sql, null);

            if (c.getCount() == 0) {
                // The temporary table holds the layout left by a1030_Old, seventeen columns ending
                // with data_from.
                sql = "create table tmp_track_phones " +
                        "(phone_id				nvarchar(36)  not null constraint pk_track_phones_tmp primary key unique," +
                        "track_id			nvarchar(36) null," +
                        "create_date			        datetime  null," +
                        "phone_type			        nvarchar(1)  null," +
                        "phone_number			        nvarchar(20)  null," +
                        "c_name			        nvarchar(36)  null," +
                        "phone_loc_province			        nvarchar(20)  null," +
                        "phone_loc_city			        nvarchar(20)  null," +
                        "phone_oper			        nvarchar(1)  null," +
                        "need_call			        nvarchar(1)  null," +
                        "tags_id			        nvarchar(36)  null," +
                        "willing_tags_id			        nvarchar(36)  null," +
                        "call_times			        int  null," +
                        "last_call_id			        nvarchar(36)  null," +
                        "mark			        nvarchar(200)  null," +
                        "is_customer             nvarchar(1)     null," +
                        "data_from               nvarchar(1)  null" +
                        ");";

                db.execSQL(sql);

                sql = "INSERT INTO tmp_track_phones " +
                        "select phone_id,track_id,create_date,phone_type,phone_number,c_name," +
                        "phone_loc_province,phone_loc_city,phone_oper,need_call,tags_id,willing_tags_id," +
                        "call_times,last_call_id,mark,is_customer," +
                        "data_from " +
                        "from track_phones";
                db.execSQL(sql);

                sql = "drop table track_phones";
                db.execSQL(sql);

                // Adds other_tags, willing_date and last_log_id between is_customer and data_from;
                // the insert below supplies their values in exactly that position.
                sql = "create table track_phones " +
                        "(phone_id				nvarchar(36)  not null constraint pk_track_phones primary key unique," +
                        "track_id			nvarchar(36) null," +
                        "create_date			        datetime  null," +
                        "phone_type			        nvarchar(1)  null," +
                        "phone_number			        nvarchar(20)  null," +
                        "c_name			        nvarchar(36)  null," +
                        "phone_loc_province			        nvarchar(20)  null," +
                        "phone_loc_city			        nvarchar(20)  null," +
                        "phone_oper			        nvarchar(1)  null," +
                        "need_call			        nvarchar(1)  null," +
                        "tags_id			        nvarchar(36)  null," +
                        "willing_tags_id			        nvarchar(36)  null," +
                        "call_times			        int  null," +
                        "last_call_id			        nvarchar(36)  null," +
                        "mark			        nvarchar(200)  null," +
                        "is_customer             nvarchar(1)     null," +
                        "other_tags			        nvarchar(64)  null," +
                        "willing_date			        datetime  null," +
                        "last_log_id			        nvarchar(36)  null," +
                        "data_from               nvarchar(1)  null" +
                        ");";

                db.execSQL(sql);

                sql = "INSERT INTO track_phones " +
                        "select phone_id,track_id,create_date,phone_type,phone_number,c_name," +
                        "phone_loc_province,phone_loc_city,phone_oper,need_call,tags_id,willing_tags_id," +
                        "call_times,last_call_id,mark,is_customer,'',create_date,last_call_id," +
                        "data_from " +
                        "from tmp_track_phones";
                db.execSQL(sql);

                sql = "drop table tmp_track_phones";
                db.execSQL(sql);
            }

            // Substring test on the stored CREATE statement of track_calls for 'type'; it decides
            // whether the type column is added.
            sql = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'track_calls' and sql like '%type%'";
            c = db.rawQuery(sql, null);

            if (c.getCount() == 0) {

                sql = "create table tmp_track_calls " +
                        "(call_id				nvarchar(36)  not null constraint pk_track_calls_tmp primary key unique," +
                        "track_id			nvarchar(36) null," +
                        "phone_id			nvarchar(36) null," +
                        "call_begin			        datetime  null," +
                        "call_end			       datetime  null," +
                        "call_len			        int  null," +
                        "call_status			        nvarchar(1)  null," +
                        "call_sim			       int  null," +
                        "call_prefix			        nvarchar(10)  null," +
                        "record_path			        nvarchar(100)  null," +
                        "call_log			        nvarchar(200)  null" +
                        ");";

                db.execSQL(sql);

                // Copies the eleven existing call columns aside before dropping track_calls.
                sql = "INSERT INTO tmp_track_calls " +
                        "select call_id,track_id,phone_id,call_begin,call_end,call_len," +
                        "call_status,call_sim,call_prefix,record_path,call_log " +
                        "from track_calls";
                db.execSQL(sql);

                sql = "drop table track_calls";
                db.execSQL(sql);

                sql = "create table track_calls " +
                        "(call_id				nvarchar(36)  not null constraint pk_track_calls primary key unique," +
                        "track_id			nvarchar(36) null," +
                        "phone_id			nvarchar(36) null," +
                        "call_begin			        datetime  null," +
                        "call_end			       datetime  null," +
                        "call_len			        int  null," +
                        "call_status			        nvarchar(1)  null," +
                        "call_sim			       int  null," +
                        "call_prefix			        nvarchar(10)  null," +
                        "record_path			        nvarchar(100)  null," +
                        "call_log			        nvarchar(200)  null," +
                        "type			        int  null" +
                        ");";

                db.execSQL(sql);

                sql = "INSERT INTO track_calls " +
                        "select call_id,track_id,phone_id,call_begin,call_end,call_len," +
                        "call_status,call_sim,call_prefix,record_path,call_log,1 " +
                        "from tmp_track_calls";
                db.execSQL(sql);

                sql = "drop table tmp_track_calls";
                db.execSQL(sql);
            }

            // The presence of one of the five quick track ids stands for all the seed rows below;
            // if that list exists, none of the fields, template or lists is inserted again.
            sql = "select track_id from track_list where track_id = '8b9d5fc3'";
            c = db.rawQuery(sql, null);
            if (c.getCount() == 0) {
                // The three custom fields belong to track_id 'quick'. Their char_id values begin
                // with the ids of the first three track lists inserted below, their char_sequence
                // runs 0 to 2, and they map to storage columns character1 to character3.
                sql = "insert into dbcase_chars (char_id,char_name,char_datatype,char_decimal," +
                        "track_id,char_sequence,char_multi,char_unit,char_null,char_rows," +
                        "column_name,last_md_date) " +
                        "values ('8b9d5fc3-35c8','公司名称',2,0," +
                        "'quick',0,'N','','Y',2," +
                        "'character1',CURRENT_DATE)";
                db.execSQL(sql);

                sql = "insert into dbcase_chars (char_id,char_name,char_datatype,char_decimal," +
                        "track_id,char_sequence,char_multi,char_unit,char_null,char_rows," +
                        "column_name,last_md_date) " +
                        "values ('8389e165-33aa','生日',2,0," +
                        "'quick',1,'N','','Y',2," +
                        "'character2',CURRENT_DATE)";
                db.execSQL(sql);

                sql = "insert into dbcase_chars (char_id,char_name,char_datatype,char_decimal," +
                        "track_id,char_sequence,char_multi,char_unit,char_null,char_rows," +
                        "column_name,last_md_date) " +
                        "values ('282c453c-49fe','年龄',1,0," +
                        "'quick',2,'N','岁','Y',2," +
                        "'character3',CURRENT_DATE)";
                db.execSQL(sql);

                // Curly-brace placeholders in the template content refer to a customer name and to
                // a field named like the second dbcase_chars row inserted above.
                sql = "insert into sms_template (template_id,template_name,template_content,create_date)" +
                        " values ('new','生日祝福','您好{客户名称}，{生日}是您的生日，祝您生日快乐，事业有成，步步高升！" +
                        "感谢您的信任和支持，期待未来继续携手前行，共创辉煌！',CURRENT_DATE)";
                db.execSQL(sql);

                // All five seeded lists are quick lists (is_quick 'Y') using tags_group_id 1, with
                // show_index 1 to 5 to fix their display order.
                sql = "insert into track_list (track_id,track_name,is_delete,create_date,phone_total,call_total,willing_total," +
                        "is_quick,tags_group_id,show_index) " +
                        " values ('8b9d5fc3','主动来电','N',CURRENT_DATE,0,0,0,'Y',1,1)";
                db.execSQL(sql);

                sql = "insert into track_list (track_id,track_name,is_delete,create_date,phone_total,call_total,willing_total," +
                        "is_quick,tags_group_id,show_index) " +
                        " values ('8389e165','他人介绍','N',CURRENT_DATE,0,0,0,'Y',1,2)";
                db.execSQL(sql);

                sql = "insert into track_list (track_id,track_name,is_delete,create_date,phone_total,call_total,willing_total," +
                        "is_quick,tags_group_id,show_index) " +
                        " values ('282c453c','扫楼获得','N',CURRENT_DATE,0,0,0,'Y',1,3)";
                db.execSQL(sql);

                sql = "insert into track_list (track_id,track_name,is_delete,create_date,phone_total,call_total,willing_total," +
                        "is_quick,tags_group_id,show_index) " +
                        " values ('369cf1c0','个人资源','N',CURRENT_DATE,0,0,0,'Y',1,4)";
                db.execSQL(sql);

                sql = "insert into track_list (track_id,track_name,is_delete,create_date,phone_total,call_total,willing_total," +
                        "is_quick,tags_group_id,show_index) " +
                        " values ('0ed76aa5','其他','N',CURRENT_DATE,0,0,0,'Y',1,5)";
                db.execSQL(sql);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
            db.close();
        }

    }

    /**
     * Adds sys_call_id to track_calls with 0 for every existing call. The copy names the type
     * column, so a1070_Old must have run first.
     */
    private static void a1080_Old(Context context) {

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.openWritableDatabase();
        db.beginTransaction();
        try {

            // Presence of sys_call_id in the stored definition of track_calls marks this rebuild
            // as done.
            String sql = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'track_calls' and sql like '%sys_call_id%'";
            Cursor c = db.rawQuery(sql, null);
            if (c.getCount() == 0) {

                // The temporary table matches the layout a1070_Old leaves, twelve columns ending
                // with type.
                sql = "create table tmp_track_calls " +
                        "(call_id				nvarchar(36)  not null constraint pk_track_calls_tmp primary key unique," +
                        "track_id			nvarchar(36) null," +
                        "phone_id			nvarchar(36) null," +
                        "call_begin			        datetime  null," +
                        "call_end			       datetime  null," +
                        "call_len			        int  null," +
                        "call_status			        nvarchar(1)  null," +
                        "call_sim			       int  null," +
                        "call_prefix			        nvarchar(10)  null," +
                        "record_path			        nvarchar(100)  null," +
                        "call_log			        nvarchar(200)  null," +
                        "type			        int  null" +
                        ");";

                db.execSQL(sql);

                sql = "INSERT INTO tmp_track_calls " +
                        "select call_id,track_id,phone_id,call_begin,call_end,call_len," +
                        "call_status,call_sim,call_prefix,record_path,call_log,type " +
                        "from track_calls";
                db.execSQL(sql);

                sql = "drop table track_calls";
                db.execSQL(sql);

                // The rebuilt table appends sys_call_id after type; the insert below fills it with
                // a constant.
                sql = "create table track_calls " +
                        "(call_id				nvarchar(36)  not null constraint pk_track_calls primary key unique," +
                        "track_id			nvarchar(36) null," +
                        "phone_id			nvarchar(36) null," +
                        "call_begin			        datetime  null," +
                        "call_end			       datetime  null," +
                        "call_len			        int  null," +
                        "call_status			        nvarchar(1)  null," +
                        "call_sim			       int  null," +
                        "call_prefix			        nvarchar(10)  null," +
                        "record_path			        nvarchar(100)  null," +
                        "call_log			        nvarchar(200)  null," +
                        "type			       int null," +
                        "sys_call_id			        int  null" +
                        ");";

                db.execSQL(sql);

                sql = "INSERT INTO track_calls " +
                        "select call_id,track_id,phone_id,call_begin,call_end,call_len," +
                        "call_status,call_sim,call_prefix,record_path,call_log,type,0 " +
                        "from tmp_track_calls";
                db.execSQL(sql);

                sql = "drop table tmp_track_calls";
                db.execSQL(sql);
            }

            // Commits only after every statement succeeded. Because this is the last step before
            // a1000_Old, a failure here stops the chain before the version can be set to 10.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
            db.close();
        }

    }
}
