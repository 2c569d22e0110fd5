/*
 * Tests the main screen's Home and Mine tabs, files passed in through OpenFilePath, login and
 * logout against a local BackendServer, and the blacklist screens. The server is started once for
 * the class on port 18080 and stopped at the end. Each test gets a newly built database with the
 * share tip turned off. Every tap goes through tap, which sleeps until 850 ms after the previous
 * tap and then idles the main looper; lastTap is static, so this spacing holds across tests.
 * opened, openedFromGrid and nextStarted keep the latest started intent in lastStarted for checks
 * on its extras. Database state is read back through query on the same file the app writes.
 */
package com.jalnevio.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;


import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import app.database.DataPaths;
import app.database.DatabaseUpgrader;
import app.util2.FirstRunPrefs;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util3.PathConstants;
import backend.BackendServer;
import fi.iki.elonen.NanoHTTPD;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** The main screen's Home and Mine tabs, a shared file's import, logout, and the blacklist screen. */
@RunWith(RobolectricTestRunner.class)
public class TabsHomeMineTest {
    /**
     * One server serves every test in the class; registration, login and logout requests go to it.
     */
    private static BackendServer server;
    /**
     * Time of the most recent tap; it is static, so the tap spacing also holds from one test to
     * the next.
     */
    private static long lastTap;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer(18080);
        // Following NanoHTTPD's start(timeout, daemon) signature, the server threads are daemon
        // threads. Setting lastTap here makes the first tap of the class wait out the spacing as
        // well.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        lastTap = System.currentTimeMillis();
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.stop();
        // The 850 ms sleep keeps the first tap of whatever runs next outside the spacing window of
        // this class's last tap.
        Thread.sleep(850);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Deleting the file at the fixed path before initDatabase gives each test new tables,
        // since the path is shared across tests.
        new File(DataPaths.basePath + "se_data").delete();
        DatabaseUpgrader.initDatabase(app);
        // With the share tip turned off, showing Mine starts no tip screen; only
        // mineToolsAndLoginGates turns it back on.
        FirstRunPrefs.setFirstRun(app, "ShowShare", false);
    }

    // Splash opens the main screen, which starts on Home and has Mine among its tabs.
    @Test
    public void splashOpensMainWithHomeAndMineTabs() throws Exception {
        FirstRunPrefs.setFirstRun(app, "needShowGuide", false);
        FirstRunPrefs.setFirstRun(app, "needShowAgreement", false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // One second of looper time lets the splash screen start main, whose intent is then used
        // to build it.
        StartTest.runFor(1000);
        MainActivity main = main(shadowOf(splash).getNextStartedActivity());
        ViewGroup tabBar = main.findViewById(R.id.tabBar);
        assertEquals("首页", ((TextView) tabBar.getChildAt(0)).getText().toString());
        assertTrue(tabBar.getChildAt(0).isSelected());
        assertNotNull(main.findViewById(R.id.btnInput));
        // The database was created in setUp, so the init banner is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.layInitDataBase).getVisibility());

        showMine(main);
        // Home's input button is no longer in the view hierarchy once Mine is shown.
        assertNull(main.findViewById(R.id.btnInput));
        assertEquals("匿名", text(main, R.id.tvPhoneNumber));
        // Logged out, Mine's grid holds 15 entries.
        assertEquals(15, ((GridView) main.findViewById(R.id.gridView)).getCount());
    }

    // Each Home entry opens its screen, with today's dates for the call search.
    @Test
    public void homeEntriesOpenTheirScreens() throws Exception {
        MainActivity main = main(new Intent());
        assertEquals(ImportInputActivity.class.getName(), opened(main, R.id.btnInput));
        // Input and OCR open the same import screen and differ only in the Type extra.
        assertEquals("TypeInput", lastStarted.getStringExtra("Type"));
        opened(main, R.id.btnOCR);
        assertEquals("TypeOcr", lastStarted.getStringExtra("Type"));
        assertEquals(StatReportActivity.class.getName(), opened(main, R.id.tvStat));
        assertEquals(AppointmentCalendarActivity.class.getName(), opened(main, R.id.tvAppointment));
        assertEquals(QuickCallActivity.class.getName(), opened(main, R.id.btnPC));
        // With the PC-over-HTTP flag set, the same button opens the HTTP variant.
        LoginPrefs.setPCUseHttp(app, true);
        assertEquals(QuickCallHttpActivity.class.getName(), opened(main, R.id.btnPC));
        assertEquals(CallSearchActivity.class.getName(), opened(main, R.id.layToday));
        String today = PhoneUtils.formatIsoDate(Calendar.getInstance());
        // The call search from Home spans a single day, today, as both start and end date.
        assertEquals(today, lastStarted.getStringExtra("StartDate"));
        assertEquals(today, lastStarted.getStringExtra("EndDate"));

        tap(main.findViewById(R.id.btnFile));
        // The file entry sits in a popup opened by btnFile, and it starts the file picker.
        tap(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layFile));
        assertEquals(com.jalnevio.filepicker.ui.FilePickerActivity.class.getName(), nextStarted(main));
    }

    // Today's call search from Home lists the calls and, once logged in, exports them to Excel; with none listed there is no export.
    @Test
    public void todaysCallSearchExportsTheListedCalls() throws Exception {
        CallsTest.phone("p1", "13800001111", "张三");
        CallsTest.phone("p2", "13800002222", "");
        // Two calls are made today, one for each phone, so the search lists two rows.
        CallExtrasTest.call("c1", "p1", CallExtrasTest.today(0, "09:00:00"), 40, "1");
        CallExtrasTest.call("c2", "p2", CallExtrasTest.today(0, "10:00:00"), 0, "2");
        opened(main(new Intent()), R.id.layToday);
        Activity search = Robolectric.buildActivity(CallSearchActivity.class, lastStarted).setup().get();
        AccountTest.await(() -> text(search, R.id.tvRecordCount).equals("共有 2 条记录"));
        assertEquals(View.VISIBLE, search.findViewById(R.id.tvExcel).getVisibility());
        // Export while logged out opens the login screen in place of exporting.
        assertEquals(LoginActivity.class.getName(), opened(search, R.id.tvExcel));
        String phone = AccountTest.newPhone();
        AccountTest.register(phone, "secret1");
        login(phone);
        tap(search.findViewById(R.id.tvExcel));
        SettingsTest.confirm("是否确认导出当前列表数据？");
        // The export file is named with a fixed prefix and today's yyyyMMdd date, and is written
        // under external storage.
        String name = "客户搜索导出" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + ".xls";
        Workbook book = Workbook.getWorkbook(new File(Environment.getExternalStorageDirectory(), "电销电话/导出数据/" + name));
        // Row 0 is the header, and the order of the two data rows is not fixed, so column 1 of
        // rows 1 and 2 is compared as a set.
        List<String> numbers = List.of(book.getSheet(0).getCell(1, 1).getContents(), book.getSheet(0).getCell(1, 2).getContents());
        assertTrue(numbers.containsAll(List.of("13800001111", "13800002222")));
        book.close();

        // A 2020 date range holds no calls; with nothing listed the export button is hidden.
        Activity none = Robolectric.buildActivity(CallSearchActivity.class, new Intent()
                .putExtra("StartDate", "2020-01-01").putExtra("EndDate", "2020-01-02")).setup().get();
        AccountTest.await(() -> text(none, R.id.tvRecordCount).equals("共有 0 条记录"));
        assertEquals(View.GONE, none.findViewById(R.id.tvExcel).getVisibility());
    }

    // Rule: without local data the entries only point to the init banner; the init grants storage and sets it up.
    @Test
    public void homeEntriesWaitForLocalDataInit() throws Exception {
        // Taking away the all-files grant is enough to show the init banner, even though the
        // database exists.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        MainActivity main = main(new Intent());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layInitDataBase).getVisibility());
        tap(main.findViewById(R.id.btnInput));
        assertEquals("请先点击“初始化本地数据”，完成初始化设置！", dialogMessage());
        // The entry shows the hint dialog and starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        // The database file is removed so that the init must build it again.
        new File(DataPaths.basePath + "se_data").delete();
        tap(main.findViewById(R.id.tvInitDataBase));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        // Confirming the init dialog opens a settings screen for a result.
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        // The grant is restored before the result comes back, and the result is RESULT_CANCELED,
        // so the init goes by the grant and not by the result code.
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(new File(DataPaths.basePath + "se_data").exists());
        assertEquals(View.GONE, main.findViewById(R.id.layInitDataBase).getVisibility());
        assertEquals(ImportInputActivity.class.getName(), opened(main, R.id.btnInput));
    }

    // Typed numbers confirmed on Home make a new track, and the result screen's change opens the track tab.
    @Test
    public void homeImportMakesTrackAndSelectsTrackTab() throws Exception {
        MainActivity main = main(new Intent());
        typeTwoNumbers(main);
        // The confirm message counts the numbers handed back by typeTwoNumbers.
        assertEquals("是否确认导入这2个号码到线索中？", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        // The import runs in the background, so the test waits for the result screen to be
        // started.
        AccountTest.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent result = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportInputResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(2, result.getIntExtra("ResultPhoneSuccess", 0));
        // A new list named after PhoneListName is created with both numbers counted.
        assertEquals("2", query("select phone_total from track_list where track_name = ?", "展会名单"));

        shadowOf(main).receiveResult(result, Activity.RESULT_OK, new Intent().putExtra("DataChanged", "Y"));
        assertEquals("号码导入成功！", AccountTest.toast());
        // A DataChanged reply shows the success toast and selects the tab at index 2.
        assertTrue(((ViewGroup) main.findViewById(R.id.tabBar)).getChildAt(2).isSelected());
    }

    // The user leaves Home while its import runs: the numbers are saved, the spinner goes and nothing crashes.
    @Test
    public void homeImportEndsQuietlyAfterTheUserLeft() throws Exception {
        // The controller is kept so the screen can be paused, stopped and destroyed mid-import.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        typeTwoNumbers(controller.get());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<>();
        // Any crash on any thread is recorded, since the import finishes off the main thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> crashes.add(ex));
        // An open transaction holds the import's writes back until the screen is gone.
        SQLiteDatabase lock = SQLiteDatabase.openDatabase(DataPaths.basePath + "se_data", null, SQLiteDatabase.OPEN_READWRITE);
        try {
            // Android's beginTransaction is exclusive, so this second connection blocks the
            // import's writes until the transaction ends.
            lock.beginTransaction();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
            Dialog loading = ShadowDialog.getLatestDialog();
            // The screen is torn down while the import is still blocked.
            controller.pause().stop().destroy();
            // Ending the transaction, which wrote nothing, releases the lock and lets the import
            // finish after the screen is gone.
            lock.endTransaction();
            // The wait ends when the loading dialog closes or a crash is recorded, so a crash
            // cannot hang the test.
            AccountTest.await(() -> !loading.isShowing() || !crashes.isEmpty());
            assertEquals(List.of(), crashes);
            assertEquals("2", query("select phone_total from track_list where track_name = ?", "展会名单"));
        } finally {
            lock.close();
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    // A shared file goes to Home's import: text to the input screen, Excel through a confirm to the upload.
    @Test
    public void sharedFileReachesHomeImport() throws Exception {
        File txt = new File(Environment.getExternalStorageDirectory(), "numbers.txt");
        try (FileWriter writer = new FileWriter(txt)) {
            writer.write("13800138000\n");
        }
        // A text file path goes straight to the input screen, typed as a file import.
        MainActivity main = main(new Intent().putExtra("OpenFilePath", txt.getPath()));
        Intent input = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportInputActivity.class.getName(), input.getComponent().getClassName());
        assertEquals(txt.getPath(), input.getStringExtra("FilePath"));
        assertEquals("TypeFile", input.getStringExtra("Type"));

        // The xlsx file is never created; only its path is needed to reach the confirm and the
        // upload start.
        String xlsx = new File(Environment.getExternalStorageDirectory(), "客户.xlsx").getPath();
        main = main(new Intent().putExtra("OpenFilePath", xlsx));
        assertEquals("将文件“客户.xlsx”导入新的线索？", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Intent upload = shadowOf(main).getNextStartedActivity();
        assertEquals(FileUploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(xlsx, upload.getStringExtra("FileUrl"));
        assertEquals("UploadTypeNew", upload.getStringExtra("UploadType"));
        // A DataChanged reply from the upload selects the tab at index 2, as an import from Home
        // does.
        shadowOf(main).receiveResult(upload, Activity.RESULT_OK, new Intent().putExtra("DataChanged", "Y"));
        assertTrue(((ViewGroup) main.findViewById(R.id.tabBar)).getChildAt(2).isSelected());

        // An empty path must start nothing and show no new dialog, checked by comparing the count
        // of shown dialogs.
        int dialogs = ShadowDialog.getShownDialogs().size();
        main = main(new Intent().putExtra("OpenFilePath", ""));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    // Rule: a login flag without a session token is cleared and the login screen opens.
    @Test
    public void loginWithoutTokenAsksToLogInAgain() throws Exception {
        LoginPrefs.setHasLogin(app, true);
        // A login flag with an empty token triggers the re-login message and clears the flag.
        LoginPrefs.setToken(app, "");
        MainActivity main = main(new Intent());
        assertEquals(LoginActivity.class.getName(), nextStarted(main));
        assertEquals("请重新登录！", AccountTest.toast());
        assertFalse(LoginPrefs.getHasLogin(app));
    }

    // Mine shows the logged-in phone masked and opens the account, bind-code and points screens.
    @Test
    public void mineShowsLoggedInPhoneAndOpensAccountScreens() throws Exception {
        String phone = AccountTest.newPhone();
        AccountTest.register(phone, "secret1");
        login(phone);
        MainActivity main = main(new Intent());
        showMine(main);
        // The mask keeps the first three digits and everything from index 7; for example,
        // 13812345678 shows as 138****5678.
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(main, R.id.tvPhoneNumber));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layQuit).getVisibility());
        assertEquals(AccountActivity.class.getName(), opened(main, R.id.layUser));
        assertEquals(BindCodeActivity.class.getName(), opened(main, R.id.btnBindCode));
        assertEquals(VipPayActivity.class.getName(), opened(main, R.id.btnVipPay));
        // Grid entries are found by their string resource id, which the grid item keeps under
        // ItemName.
        assertEquals(TransactionsActivity.class.getName(), openedFromGrid(main, R.string.mine_score));
        assertEquals(FeedBackActivity.class.getName(), opened(main, R.id.tvFeedBack));
        // the app-name check writes into the main screen's label on its way to the settings
        assertEquals(SysConfigActivity.class.getName(), openedFromGrid(main, R.string.mine_sys_config));

        // the account screen reporting a change closes the main screen
        opened(main, R.id.layUser);
        // A DataChanged reply from the account screen closes the main screen.
        shadowOf(main).receiveResult(lastStarted, Activity.RESULT_OK, new Intent().putExtra("DataChanged", "Y"));
        assertTrue(main.isFinishing());
    }

    // Rules: the share tip on first run; tools wait for local data; custom fields open alone; a pay tap while
    // logged out reopens pay after login.
    @Test
    public void mineToolsAndLoginGates() throws Exception {
        FirstRunPrefs.setFirstRun(app, "ShowShare", true);
        MainActivity main = main(new Intent());
        showMine(main);
        // The first Mine visit with the share flag set starts the tip screen once and clears the
        // flag.
        assertEquals(ShowTipActivity.class.getName(), nextStarted(main));
        assertEquals("EventLogin", lastStarted.getStringExtra("Event"));
        assertFalse(FirstRunPrefs.isFirstRun(app, "ShowShare"));
        assertEquals(CharsManageActivity.class.getName(), openedFromGrid(main, R.string.tool_char_manage));
        assertEquals("quick", lastStarted.getStringExtra("TrackId"));
        // Custom fields start only their own screen, nothing else.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(BlackListActivity.class.getName(), openedFromGrid(main, R.string.tool_black));

        tap(main.findViewById(R.id.btnVipPay));
        assertEquals("此项功能需要您先登录您的账号！", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login flag is set before the login result returns, so the pending pay tap is retried
        // as logged in.
        LoginPrefs.setHasLogin(app, true);
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("DataChanged", "Y"));
        assertEquals(VipPayActivity.class.getName(), nextStarted(main));

        LoginPrefs.setHasLogin(app, false);
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        main = main(new Intent());
        showMine(main);
        // Without the grant the blacklist tool starts nothing and shows the init hint.
        assertNull(openedFromGrid(main, R.string.tool_black));
        assertEquals("请先在“首页”完成“初始化本地数据”！", dialogMessage());
    }

    // Logout through the Mine tab ends the session on the server and clears the login.
    @Test
    public void logoutClearsLogin() throws Exception {
        String phone = AccountTest.newPhone();
        AccountTest.register(phone, "secret1");
        login(phone);
        MainActivity main = main(new Intent());
        showMine(main);

        // With the server down the logout request fails, the login flag is kept and a message
        // mentioning the network connection is shown.
        server.stop();
        try {
            tap(main.findViewById(R.id.layQuit));
            ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
            AccountTest.await(() -> findText(main.getWindow().getDecorView(), "网络连接"));
            assertTrue(LoginPrefs.getHasLogin(app));
        } finally {
            // Restarting in finally keeps the server up for the rest of the class even if an
            // assertion fails.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        }

        tap(main.findViewById(R.id.layQuit));
        assertEquals("确认退出当前账号吗？", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        AccountTest.await(() -> !LoginPrefs.getHasLogin(app));
        assertEquals("已成功退出登录！", AccountTest.toast());
        assertEquals("", LoginPrefs.getPhoneNumber(app));
        // A successful logout clears the phone number and sets the expire flag.
        assertTrue(LoginPrefs.getHasExpire(app));
        assertEquals("匿名", text(main, R.id.tvPhoneNumber));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layLogin).getVisibility());
    }

    // A number added through the editor is listed; deleting it from its menu empties the list.
    @Test
    public void blacklistAddAndRemove() throws Exception {
        Activity list = Robolectric.buildActivity(BlackListActivity.class).setup().get();
        assertEquals("共有 0 个黑名单", text(list, R.id.tvRecordCount));
        tap(list.findViewById(R.id.fabAdd));
        // The add button starts the editor for a result in ModeNew.
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        assertEquals("ModeNew", add.intent.getStringExtra("Mode"));
        Activity edit = Robolectric.buildActivity(BlackEditActivity.class, add.intent).setup().get();
        AccountTest.type(edit, R.id.etPhoneNumber, "13911112222");
        AccountTest.type(edit, R.id.etContent, "骚扰");
        tap(edit.findViewById(R.id.btnSave));
        // The editor's result is handed back to the list, which reloads it.
        shadowOf(list).receiveResult(add.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("共有 1 个黑名单", text(list, R.id.tvRecordCount));
        assertEquals("13911112222", text(list, R.id.tvPhoneNumber));
        assertEquals("骚扰", text(list, R.id.tvMark));

        ViewGroup rows = list.findViewById(R.id.template_item_list);
        // A long click makes the row the context menu's target; menu item 10 deletes that single
        // number.
        rows.getChildAt(0).performLongClick();
        list.onContextItemSelected(new RoboMenuItem(10));
        assertEquals("请确认是否删除黑名单号码“13911112222”？", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertEquals("共有 0 个黑名单", text(list, R.id.tvRecordCount));
        assertEquals("0", query("select count(*) from black_list where phone_number = ?", "13911112222"));
    }

    // An Excel file is imported as one batch after the guide, skipping listed numbers; the batch is deleted together.
    @Test
    public void blacklistBatchImportAndBatchDelete() throws Exception {
        Activity list = Robolectric.buildActivity(BlackListActivity.class).setup().get();
        tap(list.findViewById(R.id.fabAdd));
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        Activity edit = Robolectric.buildActivity(BlackEditActivity.class, add.intent).setup().get();
        // One number is added by hand first, so the import meets one number already listed.
        AccountTest.type(edit, R.id.etPhoneNumber, "13900000001");
        tap(edit.findViewById(R.id.btnSave));
        shadowOf(list).receiveResult(add.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        tap(list.findViewById(R.id.fabBatch));
        ViewGroup decor = (ViewGroup) list.getWindow().getDecorView();
        // The batch button adds a view on top of the window, the last child of the decor view, and
        // tapping it moves on to the file popup.
        tap(decor.getChildAt(decor.getChildCount() - 1));
        tap(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layFile));
        // Idling lets the file entry's start run before the request code is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(501, picker.requestCode);

        // The workbook holds a header and four cells. One number is already listed, two numbers
        // are new (the landline is stored without its dash, as 01062345678), and one cell is plain
        // text. That gives 2 imported and 1 skipped.
        File xls = excel("13900000001", "13900000002", "010-62345678", "备注");
        ArrayList<String> paths = new ArrayList<>(List.of(xls.getPath()));
        // The picker's reply carries the chosen paths under PathConstants.PATHS.
        shadowOf(list).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(PathConstants.PATHS, paths));
        assertEquals("将文件“black.xls”批量导入到黑名单？", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Intent uploadIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(xls.getPath(), uploadIntent.getStringExtra("FileUrl"));

        Activity upload = Robolectric.buildActivity(BlackFileUploadActivity.class, uploadIntent).setup().get();
        AccountTest.await(() -> text(upload, R.id.tvMessage).startsWith("成功导入"));
        assertEquals("成功导入 2 个号码，已在黑名单中的 1 个号码未重复导入。", text(upload, R.id.tvMessage));
        shadowOf(list).receiveResult(uploadIntent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        // One number added by hand plus two imported makes three.
        assertEquals("共有 3 个黑名单", text(list, R.id.tvRecordCount));
        // The two imported rows share one create_date, which marks them as one batch.
        assertEquals("1", query("select count(distinct create_date) from black_list where phone_number <> ?", "13900000001"));

        ViewGroup rows = list.findViewById(R.id.template_item_list);
        String batchDate = query("select create_date from black_list where phone_number = ?", "01062345678");
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The batch row is found by its date text, since the row order is not fixed.
            if (text(rows.getChildAt(i), R.id.tvDate).endsWith(batchDate)) {
                rows.getChildAt(i).performLongClick();
                break;
            }
        }
        // Menu item 11 deletes every row of the batch, which leaves only the number added by hand.
        list.onContextItemSelected(new RoboMenuItem(11));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertEquals("共有 1 个黑名单", text(list, R.id.tvRecordCount));
        assertEquals("13900000001", text(list, R.id.tvPhoneNumber));
    }

    // Error path: a file that is no Excel workbook adds nothing and reports no change.
    @Test
    public void blacklistImportOfUnreadableFileAddsNothing() throws Exception {
        File bad = new File(Environment.getExternalStorageDirectory(), "bad.xls");
        try (FileWriter writer = new FileWriter(bad)) {
            // The file has an .xls name but holds plain text, so the workbook cannot be read.
            writer.write("13900000003");
        }
        Activity upload = Robolectric.buildActivity(BlackFileUploadActivity.class,
                new Intent().putExtra("FileUrl", bad.getPath())).setup().get();
        AccountTest.await(() -> text(upload, R.id.tvMessage).startsWith("文件读取失败"));
        // No result intent is set, so the list would see no change.
        assertNull(shadowOf(upload).getResultIntent());
        assertEquals("0", query("select count(*) from black_list where phone_number = ?", "13900000003"));
    }

    /**
     * Intent of the screen most recently started, as taken by nextStarted, or null; JUnit creates
     * a new instance for each test, so it never carries over between tests.
     */
    private Intent lastStarted;

    private static MainActivity main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Opens Home's input screen and hands back two typed numbers for the list 展会名单. */
    private void typeTwoNumbers(MainActivity main) throws InterruptedException {
        // The input screen is opened only to get its intent; its result is then faked with two
        // numbers and empty cleared and repeat lists.
        opened(main, R.id.btnInput);
        Bundle numbers = new Bundle();
        numbers.putStringArray("PhoneNumberList", new String[]{"13800001111", "13800002222"});
        numbers.putStringArrayList("PhoneNumberClearList", new ArrayList<>());
        numbers.putStringArrayList("PhoneNumberRepeatList", new ArrayList<>());
        numbers.putString("PhoneListName", "展会名单");
        numbers.putString("PhoneListFrom", "手动录入");
        shadowOf(main).receiveResult(lastStarted, Activity.RESULT_OK, new Intent().putExtras(numbers));
    }

    private static void showMine(MainActivity main) {
        // Mine is the tab at index 4.
        main.selectTab(4);
        assertTrue(((ViewGroup) main.findViewById(R.id.tabBar)).getChildAt(4).isSelected());
    }

    /** Taps the view and returns the class name of the screen it started (kept in lastStarted). */
    private String opened(Activity screen, int id) throws InterruptedException {
        tap(screen.findViewById(id));
        return nextStarted(screen);
    }

    /**
     * Scans every grid entry and clicks each one whose ItemName equals the string resource id,
     * observing the tap spacing. When nothing matches, nothing is clicked and the result is
     * whatever was started before, often null.
     */
    private String openedFromGrid(Activity screen, int itemName) throws InterruptedException {
        GridView grid = screen.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getCount(); i++) {
            // ItemName holds a boxed Integer, so equals against the autoboxed id compares the
            // values.
            if (((Map<?, ?>) grid.getItemAtPosition(i)).get("ItemName").equals(itemName)) {
                waitOutTapGuard();
                grid.performItemClick(null, i, i);
                lastTap = System.currentTimeMillis();
            }
        }
        return nextStarted(screen);
    }

    private String nextStarted(Activity screen) {
        // Reading the started intent removes it from the queue, so each started screen is seen
        // only once.
        lastStarted = shadowOf(screen).getNextStartedActivity();
        return lastStarted == null ? null : lastStarted.getComponent().getClassName();
    }

    /** Clicks a view past the app's 800 ms double-tap guard (PhoneUtils.isNotFastClick). */
    private static void tap(View view) throws InterruptedException {
        waitOutTapGuard();
        view.performClick();
        lastTap = System.currentTimeMillis();
        // Idling runs whatever the click posted before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitOutTapGuard() throws InterruptedException {
        // Sleeps until 850 ms after the last tap, 50 ms more than the app's 800 ms guard; a
        // negative wait becomes zero.
        Thread.sleep(Math.max(0, lastTap + 850 - System.currentTimeMillis()));
    }

    private void login(String phone) throws Exception {
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AccountTest.type(screen, R.id.etPhoneNumber, phone);
        AccountTest.type(screen, R.id.etPassword, "secret1");
        ((CheckBox) screen.findViewById(R.id.checkBox)).setChecked(true);
        tap(screen.findViewById(R.id.btnLogin));
        AccountTest.await(screen::isFinishing);
        assertTrue(LoginPrefs.getHasLogin(app));
    }

    /** The all-files storage grant (granted unless a test takes it away). */
    private void allFilesAccess(int mode) {
        // The shadow AppOpsManager sets the all-files op for this app's uid and package, which is
        // the grant the screens check.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), mode);
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for any TextView whose text contains the part.
     */
    private static boolean findText(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the database read-only for each query and closes both the cursor and the database; it
     * returns the first column of the first row, or null when there are no rows.
     */
    private static String query(String sql, String arg) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(DataPaths.basePath + "se_data", null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, new String[]{arg})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** A one-sheet workbook with a header cell and one cell per row. */
    private static File excel(String... cells) throws Exception {
        // The file name is fixed, so each call overwrites black.xls. Column 0 holds the header in
        // row 0, and each value goes into the row below the previous one.
        File file = new File(Environment.getExternalStorageDirectory(), "black.xls");
        WritableWorkbook book = Workbook.createWorkbook(file);
        WritableSheet sheet = book.createSheet("黑名单", 0);
        sheet.addCell(new Label(0, 0, "手机号"));
        for (int i = 0; i < cells.length; i++) {
            sheet.addCell(new Label(0, i + 1, cells[i]));
        }
        book.write();
        book.close();
        return file;
    }
}
