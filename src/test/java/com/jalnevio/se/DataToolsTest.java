/*
 * Exercises backup and restore (local and cloud), data clearing, quick-dial deletion and Excel
 * export. It runs against a local BackendServer started once for the class and a database rebuilt
 * before each test. Each test seeds data through the DAOs or raw SQL, drives a screen with the
 * shared tap, confirm, await and toast helpers, and checks toasts, dialogs, started intents and
 * the rows left behind. Cloud tests first sign in a fresh account so the screen has a token and
 * user id. Local tests use files in the backup folder, which is emptied before every test.
 */
package com.jalnevio.se;

import static com.jalnevio.se.SettingsTest.await;
import static com.jalnevio.se.SettingsTest.confirm;
import static com.jalnevio.se.SettingsTest.tap;
import static com.jalnevio.se.SettingsTest.text;
import static com.jalnevio.se.SettingsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import app.dao.BlackListDao;
import app.dao.TrackDao;
import app.database.DataPaths;
import app.database.DatabaseHelper;
import app.database.DatabaseUpgrader;
import app.util2.ExcelExport;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import backend.BackendServer;
import fi.iki.elonen.NanoHTTPD;
import model.BlackListInfo;
import jxl.Sheet;
import jxl.Workbook;

/** Data tools: backup and restore (local and cloud), data clean, quick-dial delete, Excel export. */
@RunWith(RobolectricTestRunner.class)
public class DataToolsTest {
    /**
     * Shared by all tests and started once on a fixed port.
     */
    private static BackendServer server;
    /**
     * Static, so it survives the per-test instances. Each signIn takes the next value, so every
     * test registers a number no earlier test used.
     */
    private static int nextPhone;
    private Application app;
    /**
     * Output list filled by the DAO loaders; there is one per test instance.
     */
    private final List<Map<String, Object>> rows = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer(18080);
        // NanoHTTPD's start with the socket read timeout and daemon threads.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        SettingsTest.waitOutTapGuard();
    }

    @Before
    public void freshData() {
        app = RuntimeEnvironment.getApplication();
        new File(DataPaths.basePath + "se_data").delete();
        // listFiles returns null when the folder is missing, which the loop guard covers. The
        // files are removed first because File.delete removes only an empty directory.
        File[] backups = new File(DataPaths.backupPath).listFiles();
        for (int i = 0; backups != null && i < backups.length; i++) {
            backups[i].delete();
        }
        new File(DataPaths.backupPath).delete();
        DatabaseUpgrader.initDatabase(app);
    }

    private void blacklist(String phone) {
        // The black id and number are the same value and the mark is empty.
        BlackListInfo item = new BlackListInfo();
        item.setBlackId(phone);
        item.setPhoneNumber(phone);
        item.setMark("");
        new BlackListDao(app).insertBlackItem(item);
    }

    private List<Map<String, Object>> blacklisted() {
        new BlackListDao(app).loadAllBlackItems(rows);
        return rows;
    }

    /** Signs a new account in, as the login screen leaves it. */
    private void signIn() throws Exception {
        // The counter is padded to four digits, so the first call registers 13900000001. The token
        // and user id are stored where the login screen leaves them, and commit writes them before
        // any screen reads them.
        JSONObject session = AccountTest.register("1390000" + String.format("%04d", ++nextPhone), "secret1");
        LoginPrefs.setToken(app, session.getString("token"));
        app.getSharedPreferences("login", 0).edit().putInt("userId", session.getIntValue("user_id")).commit();
    }

    // Cloud backup: the database goes up; a track added afterwards is gone with the download; the data replaced is
    // kept in the backup folder, which the local restore lists and brings back.
    @Test
    public void cloudBackupIsUploadedAndRestored() throws Exception {
        signIn();
        Activity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // No last-backup line shows before the first upload.
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.tvLast).getVisibility());
        tap(screen, R.id.btnUpload);
        confirm("是否将手机本地数据备份到我们的云端服务器？\r\n\n我们承诺会保护您的数据隐私");
        await(() -> "数据备份成功！".equals(toast()));
        assertTrue(text(screen, R.id.tvLast).startsWith("最近一次备份时间："));

        // The track is added after the upload, so the cloud copy lacks it.
        new TrackDao(app).addPhonesToNewTrack("t1", new String[]{"13800001111"}, new ArrayList<>(), new ArrayList<>(), "一月名单", "1", false, 0);
        tap(screen, R.id.btnDownload);
        // The download offer arrives asynchronously, so the test waits until the dialog and its
        // message view exist.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage) != null);
        String offer = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString();
        // The offer names the backup date recorded when the upload succeeded.
        assertTrue(offer, offer.startsWith("您有一份“" + LoginPrefs.getBackUpDate(app) + "”备份的数据"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        await(() -> "数据恢复成功！".equals(toast()));
        new TrackDao(app).listTracks(rows);
        // The restored data predates the track, so the track list comes back empty.
        assertTrue(rows.isEmpty());

        // Clearing toasts keeps the next await from matching the earlier success toast.
        ShadowToast.reset();
        tap(screen, R.id.btnRestore);
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.lvSelect);
        // The single file listed is the data that the cloud restore replaced and kept in the
        // backup folder.
        assertEquals(1, files.getAdapter().getCount());
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        await(() -> "数据恢复成功！".equals(toast()));
        new TrackDao(app).listTracks(rows);
        // Restoring that file brings back the track added after the upload.
        assertEquals("一月名单", rows.get(0).get("track_name"));
    }

    // A backup replaced from another phone while the offer is open can't be downloaded: the failure shows, the data stays.
    @Test
    public void cloudRestoreOfAReplacedBackupKeepsTheData() throws Exception {
        signIn();
        Activity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        tap(screen, R.id.btnUpload);
        confirm("是否将手机本地数据备份到我们的云端服务器？\r\n\n我们承诺会保护您的数据隐私");
        await(() -> "数据备份成功！".equals(toast()));

        new TrackDao(app).addPhonesToNewTrack("t1", new String[]{"13800001111"}, new ArrayList<>(), new ArrayList<>(), "一月名单", "1", false, 0);
        tap(screen, R.id.btnDownload);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage) != null);
        // Logs in again as the same number (the counter is not advanced) to get a second session.
        // Its db_file post, authorised as token:user id, replaces the cloud backup while the offer
        // is still open.
        JSONObject other = AccountTest.post("login", "{\"phone_number\":\"1390000" + String.format("%04d", nextPhone)
                + "\",\"password\":\"secret1\"}", null).getJSONObject("result");
        AccountTest.post("db_file", "{}", other.getString("token") + ":" + other.getIntValue("user_id"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        await(() -> "备份文件下载失败！".equals(toast()));
        new TrackDao(app).listTracks(rows);
        // The failed download leaves the track in place.
        assertEquals("一月名单", rows.get(0).get("track_name"));
    }

    // Without a cloud backup the download says so.
    @Test
    public void cloudRestoreWithoutABackupSaysSo() throws Exception {
        signIn();
        Activity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        tap(screen, R.id.btnDownload);
        // No upload was made, so the download only reports that no backup exists.
        await(() -> "您尚未做过备份！".equals(toast()));
    }

    // Local restore: a backup file in the backup folder is picked and replaces the data; the data replaced is kept aside.
    @Test
    public void localBackupIsRestored() throws Exception {
        blacklist("13900000003");
        // The backup is a copy of the database taken while the number is blacklisted; deleting the
        // entry afterwards makes the restore observable. The timestamp in the file name is what
        // the prompt shows as month, day and time.
        Files.copy(new File(DataPaths.basePath + "se_data").toPath(), new File(DataPaths.backupPath + "自动备_20240102030405").toPath());
        new BlackListDao(app).deleteById("13900000003");
        assertTrue(blacklisted().isEmpty());

        Activity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        tap(screen, R.id.btnRestore);
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.lvSelect);
        assertEquals(1, files.getAdapter().getCount());
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        confirm("是否确认恢复到01月02日 03:04:05备份的文件？\r\n\n确认后，APP原有数据将被替换，请谨慎操作！");
        await(() -> "数据恢复成功！".equals(toast()));
        assertEquals("13900000003", blacklisted().get(0).get("phone_number"));
        // Two files remain: the backup that was restored and the replaced data kept aside.
        assertEquals(2, new File(DataPaths.backupPath).list().length);
    }

    // Clearing all data removes tracks, numbers and calls after two confirmations, and tells the track list to reload.
    @Test
    public void dataCleanEmptiesTheData() {
        // The blacklisted number survives the clear, so the final count of 1 shows the clear
        // leaves the blacklist alone.
        new TrackDao(app).addPhonesToNewTrack("t1", new String[]{"13800001111"}, new ArrayList<>(), new ArrayList<>(), "一月名单", "1", false, 0);
        blacklist("13900000004");
        Activity screen = Robolectric.buildActivity(DataCleanActivity.class).setup().get();
        tap(screen, R.id.layClear);
        confirm("确认后，速拨、我的线索和我的客户中产生的所有数据都将删除\n\n是否确认清除？");
        confirm("确认后，速拨、我的线索和我的客户的所有数据都将删除，且数据无法恢复 \n\n为避免误操作，请再次确认！");
        await(() -> "数据清除完毕！".equals(toast()));
        new TrackDao(app).listTracks(rows);
        assertTrue(rows.isEmpty());
        assertEquals(0, count("select count(*) from track_phones"));
        // The clear sets the reload-track flag so the track list reloads.
        assertTrue(LoginPrefs.getReloadTrack(app));
        assertEquals(1, blacklisted().size());

        tap(screen, R.id.layDeleteTrack);
        // Delete track opens a screen with IsDeleteMode set.
        assertTrue(shadowOf(screen).getNextStartedActivity().getBooleanExtra("IsDeleteMode", false));
    }

    // Quick-dial delete: the numbers dialled in the range go, customers stay; with no call yet there is nothing to delete.
    @Test
    public void quickDialNumbersAreDeletedByDate() {
        Activity empty = Robolectric.buildActivity(QuickDeleteActivity.class).setup().get();
        // With no quick-dial call, the first day reads as not dialled yet and OK is disabled.
        assertEquals("尚未拨打", text(empty, R.id.tvFistDay));
        assertFalse(empty.findViewById(R.id.btnOk).isEnabled());

        // Two numbers called three days ago: one not a customer, one a customer.
        quickNumber("p1", "N");
        quickNumber("p2", "Y");
        Activity screen = Robolectric.buildActivity(QuickDeleteActivity.class).setup().get();
        tap(screen, R.id.btnOk);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The range runs from the call three days ago through today, and counting both ends gives
        // 4 days.
        assertTrue(((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString().contains("共4天内产生的所有速拨记录"));
        dialog.findViewById(R.id.btnPositive).performClick();
        await(() -> "速拨数据批量删除成功！".equals(toast()));
        // Only the customer p2 remains.
        assertEquals(1, count("select count(*) from track_phones"));
        assertEquals(1, count("select count(*) from track_phones where phone_id = 'p2'"));
    }

    // Quick-dial delete: a number made before the range keeps its customer data; the one in the range loses it.
    @Test
    public void quickDialDeleteKeepsDataOutsideTheRange() {
        quickNumber("p1", "N");
        // p3 is created ten days ago and has no call, so it falls before the range that starts
        // with p1's call three days ago.
        String before = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() - 10 * 86400000L));
        SQLiteDatabase db = new DatabaseHelper(app).openDatabase();
        db.execSQL("insert into track_phones(phone_id, track_id, create_date, phone_number, is_customer) values('p3', 'quick', ?, '13700000009', 'N')",
                new Object[]{before});
        // Customer data for both numbers, to check that deletion follows the range.
        db.execSQL("insert into dbcase_data(phone_id, track_id, character1) values('p1', 'quick', '老客户')");
        db.execSQL("insert into dbcase_data(phone_id, track_id, character1) values('p3', 'quick', '上月来电')");
        db.close();

        Activity screen = Robolectric.buildActivity(QuickDeleteActivity.class).setup().get();
        tap(screen, R.id.btnOk);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        await(() -> "速拨数据批量删除成功！".equals(toast()));
        // p1, inside the range, loses its number and data; p3 keeps both.
        assertEquals(0, count("select count(*) from track_phones where phone_id = 'p1'"));
        assertEquals(0, count("select count(*) from dbcase_data where phone_id = 'p1'"));
        assertEquals(1, count("select count(*) from track_phones where phone_id = 'p3'"));
        assertEquals(1, count("select count(*) from dbcase_data where phone_id = 'p3'"));
    }

    /** A quick-dial number made and called three days ago. */
    private void quickNumber(String id, String customer) {
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DATE, -3);
        // Uses the same text format as create_date and the call times.
        String when = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(day.getTime());
        SQLiteDatabase db = new DatabaseHelper(app).openDatabase();
        // The number ends in the id length, so an id of p1 gives 13700000002.
        db.execSQL("insert into track_phones(phone_id, track_id, create_date, phone_number, is_customer) values(?, 'quick', ?, ?, ?)",
                new Object[]{id, when, "1370000000" + id.length(), customer});
        // One call of type 1 whose begin and end equal the creation time.
        db.execSQL("insert into track_calls(call_id, track_id, phone_id, call_begin, call_end, type) values(?, 'quick', ?, ?, ?, 1)",
                new Object[]{"c" + id, id, when, when});
        db.close();
    }

    private int count(String sql) {
        // Opens a fresh connection per query and closes the cursor and database afterwards. The
        // query must return one integer column.
        SQLiteDatabase db = new DatabaseHelper(app).openDatabase();
        android.database.Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        db.close();
        return n;
    }

    private static Map<String, Object> blackRow(String mark, String phone) {
        // Uses the mark and phone_number keys, the ones the blacklist export reads.
        Map<String, Object> row = new HashMap<>();
        row.put("mark", mark);
        row.put("phone_number", phone);
        return row;
    }

    // The blacklist goes to a readable .xls under the export folder; a second export of the same name gets its own file.
    @Test
    public void blacklistIsExportedToExcel() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(blackRow("骚扰", "13800000001"));
        rows.add(blackRow("推销", "13800000002"));
        assertTrue(ExcelExport.exportBlacklist(screen, "我的黑名单", rows));

        File file = new File(Environment.getExternalStorageDirectory(), "电销电话/导出数据/我的黑名单.xls");
        Workbook workbook = Workbook.getWorkbook(file);
        Sheet sheet = workbook.getSheet(0);
        // Row 0 holds the headers, so the second entry sits in row 2, and 3 rows means the header
        // plus both entries.
        assertEquals("黑名单备注", sheet.getCell(0, 0).getContents());
        assertEquals("黑名单号码", sheet.getCell(1, 0).getContents());
        assertEquals("推销", sheet.getCell(0, 2).getContents());
        assertEquals("13800000002", sheet.getCell(1, 2).getContents());
        assertEquals(3, sheet.getRows());
        workbook.close();

        // The success dialog shows the path, and its positive button starts a share chooser.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("我的黑名单导出成功至：\n手机存储/电销电话/导出数据/我的黑名单.xls",
                ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        dialog.findViewById(R.id.btnPositive).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // Exporting again under the same name leaves two files in the folder, so the first is not
        // overwritten.
        assertTrue(ExcelExport.exportBlacklist(screen, "我的黑名单", rows));
        String[] files = file.getParentFile().list();
        assertEquals(2, files.length);
    }

    // A row without its mark fails the export with a toast.
    @Test
    public void exportOfAnIncompleteRowFails() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        List<Map<String, Object>> rows = new ArrayList<>();
        // A null mark makes the export return false. The failure toast appears once the looper is
        // idled.
        rows.add(blackRow(null, "13800000001"));
        assertFalse(ExcelExport.exportBlacklist(screen, "坏数据", rows));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("坏数据导出失败，请重新尝试！", toast());
    }
}
