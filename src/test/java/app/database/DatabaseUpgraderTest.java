/*
 * Tests, run under Robolectric, of DatabaseUpgrader.initDatabase on the app's data file. A missing
 * file is laid out with the shipped rows at version 10, and a file already at version 10 is left
 * untouched. A file that is too small is copied aside, laid out again and logged. A version 9
 * schema built by hand is migrated with its rows kept, including under a locale that writes
 * decimals with a comma. The data file and the day's backup are deleted before and after every
 * test, so each case starts from nothing.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.dao.AppointmentDao;
import app.dao.CallDao;
import app.dao.SysPassDao;
import app.dao.TagDao;
import app.dao.TrackDao;
import app.dao.TrackPhoneDao;
import app.dao.TrackTagDao;
import app.model.CallRecord;
import app.model.CustomerInfo;
import app.util2.PhoneUtils;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgraderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File dataFile = new File(DataPaths.basePath + "se_data");
    /**
     * initDatabase writes its copy under a name ending in the current date, so the tests look for
     * the name of the day they run.
     */
    private final File backupFile = new File(DataPaths.basePath + "自动备_" + PhoneUtils.getCurrentDate());

    /**
     * Carrying both annotations, the same cleanup runs before and after each test.
     */
    @Before
    @After
    public void removeFiles() {
        dataFile.delete();
        backupFile.delete();
    }

    @Test
    public void firstStartLaysOutTheShippedDatabaseAndLeavesACurrentOneAlone() {
        DatabaseUpgrader.initDatabase(context);

        // A freshly laid-out file must be at least as large as the 35 KB floor below which a file
        // counts as damaged.
        assertTrue(dataFile.length() >= 35 * 1024);
        // The version is kept as a row in sys_pass.
        assertEquals("10", new SysPassDao(context).getPass("version"));
        assertEquals("Y", new TrackDao(context).getTrack("quick").getIsQuick());
        List<Map<String, Object>> tags = new ArrayList<>();
        // The shipped data includes the quick track and six group-1 tags.
        new TrackTagDao(context).loadGroup1Tags(tags);
        assertEquals(6, tags.size());

        // A file at version 10 is neither backed up nor changed on the next start.
        long size = dataFile.length();
        // Running it again over a current file makes no backup and leaves the size unchanged,
        // which shows the file was not rewritten.
        DatabaseUpgrader.initDatabase(context);
        assertFalse(backupFile.exists());
        assertEquals(size, dataFile.length());
    }

    @Test
    public void damagedFileIsBackedUpAndLaidOutAgain() throws Exception {
        dataFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(dataFile)) {
            // A 1 KB file is far under the 35 KB floor, so initDatabase treats it as damaged.
            out.write(new byte[1024]);
        }

        DatabaseUpgrader.initDatabase(context);

        // The backup holds all 1024 bytes of the damaged file as they were.
        assertEquals(1024, backupFile.length());
        assertEquals("10", new SysPassDao(context).getPass("version"));
        // The damage is logged as the newest row of sys_pass.
        assertEquals("Data Damaged", lastLogValue());
    }

    @Test
    public void oldFileIsMigratedToVersion10KeepingItsRows() {
        dataFile.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dataFile, null);
        // Large pages keep the file over the 35 KB under which it would count as damaged.
        db.execSQL("PRAGMA page_size = 8192");
        // The columns carry no types, so SQLite accepts whatever values the inserts give. This is
        // the shape that a file at version 9 has.
        db.execSQL("create table sys_pass(pass_id, pass_value)");
        db.execSQL("create table track_list(track_id primary key, track_name, is_delete, create_date, phone_total,"
                + " call_total, willing_total, is_quick, tags_group_id, dbcase_type_id)");
        db.execSQL("create table track_phones(phone_id primary key, track_id, create_date, phone_type, phone_number,"
                + " c_name, phone_loc_province, phone_loc_city, phone_oper, need_call, tags_id, call_times,"
                + " last_call_id, is_customer, data_from)");
        db.execSQL("create table track_calls(call_id primary key, track_id, phone_id, call_begin, call_end, call_len,"
                + " call_status, call_sim, call_prefix, record_path, call_log)");
        db.execSQL("create table appointment(appointment_id primary key, phone_id, track_id, create_date, content,"
                + " notice_time, event_id)");
        db.execSQL("create table track_tags(tags_id primary key, tags_group_id, tags_name, tags_color, is_willing, is_use)");
        db.execSQL("create table dbcase_chars(char_id primary key, char_name, char_datatype, char_decimal, track_id,"
                + " char_sequence, char_multi, char_unit, char_null, char_rows, column_name, last_md_date)");
        db.execSQL("create table sms_template(template_id primary key, template_name, template_content, create_date)");
        // A stored version of 9 is what makes initDatabase migrate this file instead of laying it
        // out again.
        db.execSQL("insert into sys_pass values('version', '9')");
        db.execSQL("insert into track_list values('t1', 'Old list', 'N', '2021-03-01 09:00:00', 1, 1, 0, 'N', '1', null)");
        db.execSQL("insert into track_phones values('p1', 't1', '2021-03-01 09:00:00', '1', '13800000001', 'Li',"
                + " '', '', null, 'N', '', 1, 'c1', 'N', '1')");
        db.execSQL("insert into track_calls values('c1', 't1', 'p1', null, '2021-03-02 10:00:00', 42, '1', 1, '',"
                + " '', 'Asked for a quote')");
        db.execSQL("insert into appointment values('a1', 'p1', 't1', '2021-03-02 10:00:00', 'Call back',"
                + " '2021-03-09 10:00:00', 5)");
        db.close();

        DatabaseUpgrader.initDatabase(context);

        // A backup is made before the migration.
        assertTrue(backupFile.exists());
        assertEquals("10", new SysPassDao(context).getPass("version"));
        CustomerInfo phone = new TrackPhoneDao(context).findPhone("p1");
        assertEquals("13800000001", phone.getPhoneNumber());
        assertEquals("Li", phone.getCustomerName());
        assertEquals("7", phone.getWillingTagsId());
        // Migration fills new columns from old ones. The last log id copies last_call_id c1, and
        // the willing date copies the phone's create_date.
        assertEquals("c1", phone.getLastLogId());
        assertEquals("2021-03-01 09:00:00", phone.getWillingDate());
        CallRecord call = new CallDao(context).getCallById("c1");
        assertEquals(42, call.getCallLen());
        assertEquals("Asked for a quote", call.getCallLog());
        // The call row had no type column, and after migration it reads as type 1.
        assertEquals(1, call.getType());
        assertEquals("Old list", new TrackDao(context).getTrack("t1").getTrackName());
        List<Map<String, Object>> groups = new ArrayList<>();
        new TagDao(context).loadTagGroups(groups, "1");
        // After migration, tag group "1" lists four groups.
        assertEquals(4, groups.size());
        assertEquals("Call back", new AppointmentDao(context).findByTrackAndPhone("t1", "p1").getContent());
    }

    /**
     * Under the German locale, default number formatting writes decimals with a comma. Rerunning
     * the migration here shows it does not depend on the default locale.
     */
    @Test
    public void oldFileIsMigratedUnderADecimalCommaLocale() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            oldFileIsMigratedToVersion10KeepingItsRows();
        } finally {
            Locale.setDefault(saved);
        }
    }

    /**
     * Reads the newest sys_pass row by rowid, which is where initDatabase logs what it did.
     */
    private String lastLogValue() {
        SQLiteDatabase db = new DatabaseHelper(context).openReadableDatabase();
        Cursor cursor = db.rawQuery("select pass_value from sys_pass order by rowid desc limit 1", null);
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        db.close();
        return value;
    }
}
