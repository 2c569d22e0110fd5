/*
 * Robolectric tests that drive the main screen's quick-dial, track and customer pages through
 * their real views, dialogs and database tables. Before each test the database file is deleted and
 * rebuilt. A test then seeds rows through TrackDao or raw SQL helpers from the sibling test
 * classes, launches MainActivity, and selects a page by the index of its fragment. Screens the
 * page starts are read back from the activity shadow, and their answers are fed in with
 * receiveResult. Work the page posts to the main looper or leaves to worker threads is flushed
 * with explicit idle calls or polling before anything is asserted.
 */
package com.jalnevio.se;

import static com.jalnevio.se.AccountTest.await;
import static com.jalnevio.se.AccountTest.toast;
import static com.jalnevio.se.CallsTest.click;
import static com.jalnevio.se.CallsTest.press;
import static com.jalnevio.se.CallsTest.sql;
import static com.jalnevio.se.CallsTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.callpopup.CallRecordStore;
import app.dialog.FlagViewModel;
import app.util2.LoginPrefs;
import com.jalnevio.filepicker.ui.FilePickerActivity;
import config.PickerConfig;

import app.dao.TrackDao;
import app.database.DataPaths;
import app.database.DatabaseUpgrader;
import app.track.TrackFragment;
import app.util2.FirstRunPrefs;
import app.willing.WillingFragment;
import backend.BackendServer;
import com.zl.tesseract.scanner.ScannerActivity;
import fi.iki.elonen.NanoHTTPD;
import velromex.VelroMexFragment;

/** The main screen's quick-dial, track and customer tabs. */
@RunWith(RobolectricTestRunner.class)
public class TabsTrackTest {
    /**
     * Set again before every test and used for permissions, preferences and the DAOs the seeding
     * helpers build.
     */
    private Application app;

    @Before
    public void freshDatabase() {
        app = RuntimeEnvironment.getApplication();
        // Deleting the file first means initDatabase builds empty tables, so rows from one test
        // cannot reach the next; a missing file only makes delete return false, which is ignored.
        new File(DataPaths.basePath + "se_data").delete();
        DatabaseUpgrader.initDatabase(app);
    }

    // From the start screen to the main screen: the quick-dial, track and customer pages sit under
    // their tabs and each shows its own screen when its tab is tapped.
    @Test
    public void theThreeTabsShowFromTheStart() throws Exception {
        // Both flags are lowered before the splash is built, so the splash sees them already set
        // when it decides where to go.
        FirstRunPrefs.setFirstRun(app, "needShowGuide", false);
        FirstRunPrefs.setFirstRun(app, "needShowAgreement", false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StartTest.runFor(1000);
        // The splash's own started intent is reused below, so any extras it adds reach the main
        // screen as in a real start.
        Intent start = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();

        // Each tab index comes from MainActivity's fragment list, so this relies on the tab bar
        // holding its tabs in that same order.
        ViewGroup tabBar = main.findViewById(R.id.tabBar);
        tap(tabBar, tabOf(main, VelroMexFragment.class), "速拨");
        // Each page is recognised by a view it is expected to inflate: the number field, the
        // status group, then the left icon.
        assertNotNull(page(main).findViewById(R.id.etPhoneNumber));
        tap(tabBar, tabOf(main, TrackFragment.class), "我的线索");
        assertNotNull(page(main).findViewById(R.id.rgStatus));
        tap(tabBar, tabOf(main, WillingFragment.class), "我的客户");
        assertNotNull(page(main).findViewById(R.id.ivLeft));
        // The page helper reads child 0 of the pager, so it returns the shown page only while the
        // pager holds a single child; this check guards that.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.viewPager)).getChildCount());
    }

    // The track tab: the newest track's name and totals from the DAO, its not-dialed numbers and
    // all of them, a number opened on the record screen, batch dialing, and a number deleted from
    // the row menu with the totals recounted.
    @Test
    public void trackTabListsOpensDialsAndDeletes() throws Exception {
        // Three numbers with one finished call gives a total of 3, but only 2 rows under the
        // default not-dialled filter (3 minus 1 dialled).
        track("t1", "老客户", "13800000001", "13800000002", "13800000003");
        call("c1", "t1", "13800000001", "1", 45);
        MainActivity main = launch();
        show(main, tabOf(main, TrackFragment.class));
        View page = page(main);
        assertEquals("老客户", text(page, R.id.tvTitle));
        assertEquals("3", text(page, R.id.tvTrackTotal));
        assertEquals("共有 2 条记录", text(page, R.id.tvRecordCount));

        // Switching to all statuses brings the dialled number back, so the count becomes 3.
        page.findViewById(R.id.rdStatusAll).performClick();
        assertEquals("共有 3 条记录", text(page, R.id.tvRecordCount));
        ViewGroup rows = page.findViewById(R.id.records_item_list);
        View first = rows.getChildAt(0);
        // Opening a row passes the ids of every listed number, here all 3, with LIST mode.
        press(first);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("LIST", open.getStringExtra("RecordMode"));
        assertEquals(3, open.getStringArrayListExtra("PhoneIdList").size());

        // Batch dialling starts from the first number, so the dial intent carries index 0 and the
        // current track id.
        press(page.findViewById(R.id.fabCall));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(SimCallActivity.class.getName(), dial.getComponent().getClassName());
        assertEquals("t1", dial.getStringExtra("TaskId"));
        assertEquals(0, dial.getIntExtra("Index", -1));

        // The number is read before deleting so that its absence can be checked in the table
        // afterwards.
        String number = text(rows.getChildAt(1), R.id.tvPhone);
        rows.getChildAt(1).performLongClick();
        // The long click makes this row the context-menu target; the menu callback is then called
        // directly with the item id this test uses for the row's delete action.
        main.onContextItemSelected(new RoboMenuItem(10));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertNull(value("select phone_id from track_phones where phone_number = ?", number));
        // The total is recounted from 3 to 2 after the delete.
        assertEquals("2", text(page, R.id.tvTrackTotal));
        assertEquals("号码删除成功！", toast());
    }

    // The track menu's manual entry: the numbers come back from the input screen and go into the
    // current track; with the repeat check on, a number imported into another track within the
    // typed days is left out and reported.
    @Test
    public void typedNumbersImportIntoTheCurrentTrack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // t0 is made first and holds the number typed later, so that number counts as already
        // imported elsewhere; t1, made last, is the newest and so the current track.
        track("t0", "旧名单", "13900000009");
        track("t1", "老客户", "13800000001");
        MainActivity main = launch();
        show(main, tabOf(main, TrackFragment.class));
        press(page(main).findViewById(R.id.ivRight));
        press(AppointmentsTest.popupView(R.id.tvDataInput));
        Intent input = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportInputActivity.class.getName(), input.getComponent().getClassName());
        assertEquals("TypeInput", input.getStringExtra("Type"));

        // Stands in for the input screen's answer: two typed numbers, empty clear and repeat
        // lists, and an empty list name.
        shadowOf(main).receiveResult(input, Activity.RESULT_OK, new Intent()
                .putExtra("PhoneNumberList", new String[]{"13800000005", "13900000009"})
                .putStringArrayListExtra("PhoneNumberClearList", new ArrayList<>())
                .putStringArrayListExtra("PhoneNumberRepeatList", new ArrayList<>())
                .putExtra("PhoneListName", "").putExtra("PhoneListFrom", "1"));
        // With the repeat check on and 7 days typed, the number imported into t0 moments ago falls
        // inside the window and is dropped: 2 typed minus 1 repeat gives 1 success.
        Dialog choice = ShadowDialog.getLatestDialog();
        ((CheckBox) choice.findViewById(R.id.cbCheckRoot)).setChecked(true);
        ((EditText) choice.findViewById(R.id.etRepeatDays)).setText("7");
        // In this dialog the negative button is the one that goes ahead with the import.
        click(choice, R.id.btnNegative);
        // The import ends by starting the result screen, so the test polls for it instead of
        // reading the shadow once.
        Intent result = awaitStarted(main);
        assertEquals(ImportInputResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(1, result.getIntExtra("ResultPhoneSuccess", -1));
        assertEquals(List.of("13900000009"), result.getStringArrayListExtra("ResultPhoneRootRepeatList"));
        // t1 held 1 number; adding the 1 accepted number gives 2.
        assertEquals("2", text(page(main), R.id.tvTrackTotal));
        assertNotNull(value("select phone_id from track_phones where phone_number = '13800000005' and track_id = 't1'"));
    }

    // The track menu's file import: the picker opens on files (of at most 5 MB) and a picked
    // text file goes on to the input screen; with no track yet, the tab says so.
    @Test
    public void fileImportPicksAFileAndNoTrackShowsTheHint() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        MainActivity main = launch();
        show(main, tabOf(main, TrackFragment.class));
        View page = page(main);
        // With no track in the database, the tab shows a hint toast and a help text and counts 0
        // records.
        assertEquals("您点击右上角“菜单”，导入您要的号码！", toast());
        assertEquals("您尚未导入线索号码，点击试试", text(page, R.id.tvHelp));
        assertEquals("共有 0 条记录", text(page, R.id.tvRecordCount));

        press(page.findViewById(R.id.ivRight));
        press(AppointmentsTest.popupView(R.id.tvDataFromFile));
        // The file source is chosen in a second popup, after the data-from-file entry in the menu
        // popup.
        press(AppointmentsTest.popupView(R.id.layFile));
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker settings travel as a Serializable extra under "param", and the test reads its
        // flags straight from that object.
        PickerConfig config = (PickerConfig) picker.getSerializableExtra("param");
        assertTrue(config.isFileMode());
        assertFalse(config.isGreater());

        // Only the returned path list matters here; its entry is passed on unchanged as FilePath
        // with the file type.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("paths", new ArrayList<>(List.of("/sdcard/tencent/numbers.txt"))));
        Intent input = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportInputActivity.class.getName(), input.getComponent().getClassName());
        assertEquals("/sdcard/tencent/numbers.txt", input.getStringExtra("FilePath"));
        assertEquals("TypeFile", input.getStringExtra("Type"));
    }

    // Other tracks: the track list opens with the current track, and the one chosen there is
    // shown; batch delete asks for a selection, then removes the chosen numbers.
    @Test
    public void switchingTracksAndBatchDelete() throws Exception {
        track("t1", "一月名单", "13800000001");
        // t2 is created last, so it is the track shown when the tab opens.
        track("t2", "二月名单", "13800000002", "13800000003");
        MainActivity main = launch();
        show(main, tabOf(main, TrackFragment.class));
        View page = page(main);
        assertEquals("二月名单", text(page, R.id.tvTitle));
        press(page.findViewById(R.id.fabOthers));
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(TrackListActivity.class.getName(), list.getComponent().getClassName());
        // The track list is told which track is current so it can mark it.
        assertEquals("t2", list.getStringExtra("OldTrackId"));
        // Returning t1 switches the page; its single never-dialled number gives 1 record.
        shadowOf(main).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("TrackId", "t1"));
        assertEquals("一月名单", text(page, R.id.tvTitle));
        assertEquals("共有 1 条记录", text(page, R.id.tvRecordCount));

        // The same request intent is answered again to switch back to t2 before batch deleting.
        shadowOf(main).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("TrackId", "t2"));
        ViewGroup rows = page.findViewById(R.id.records_item_list);
        rows.getChildAt(0).performLongClick();
        // This menu item id puts the page into batch-delete mode, which shows the delete bar.
        main.onContextItemSelected(new RoboMenuItem(13));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layDelete).getVisibility());
        press(page.findViewById(R.id.btnDelete));
        // Deleting with nothing selected stops at a toast and opens no dialog.
        assertEquals("请选中要删除的记录！", toast());
        press(page.findViewById(R.id.btnSelectAll));
        press(page.findViewById(R.id.btnDelete));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        // The list is recounted after the confirmation without the test controlling when, so it
        // polls until the count reads 0.
        await(() -> "共有 0 条记录".equals(text(page, R.id.tvRecordCount)));
        // Only t2 loses its numbers; t1 keeps its total of 1.
        assertEquals("0", value("select phone_total from track_list where track_id = 't2'"));
        assertEquals("1", value("select phone_total from track_list where track_id = 't1'"));
    }

    // The quick-dial tab: the week's quick calls are listed (an older one is not); a number typed
    // on the pad is dialled as a new quick record; a number too long is refused.
    @Test
    public void quickDialListsTheWeekAndDials() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // Three quick numbers, but only two have calls, and the page counts 2 records.
        CallsTest.phone("q1", "13800000001", "张三");
        CallsTest.phone("q2", "13800000002", "");
        CallsTest.phone("q3", "13800000003", "");
        call("c1", "quick", "13800000001", "1", 30);
        call("c2", "quick", "13800000002", "2", 0);
        // The list is newest call first; c2 ends a minute before c1, so the two never share a second.
        sql("update track_calls set call_end = datetime(call_end, '-1 minute') where call_id = 'c2'");
        MainActivity main = launch();
        show(main, tabOf(main, VelroMexFragment.class));
        View page = page(main);
        assertEquals("共有 2 条记录", text(page, R.id.tvRecordCount));
        ListView list = page.findViewById(R.id.lvQuickRecordList);
        shadowOf(list).populateItems();
        // Item 1 is c2's number because the list is newest first and c2 ends a minute earlier.
        assertEquals("13800000002", ((Map<?, ?>) list.getAdapter().getItem(1)).get("phone_number"));

        // Each digit is turned into an index into KEYS: '3' minus '0' is 3, which picks the button
        // for 3; any non-digit character would fall outside the array.
        for (char key : "13912345678".toCharArray()) {
            page.findViewById(KEYS[key - '0']).performClick();
        }
        assertEquals("13912345678", text(page, R.id.etPhoneNumber));
        press(page.findViewById(R.id.ibtnDial));
        // Dialling writes the new quick number before starting the call screen, so the start is
        // polled for.
        Intent dial = awaitStarted(main);
        assertEquals(SimCallActivity.class.getName(), dial.getComponent().getClassName());
        assertEquals("Quick", dial.getStringExtra("RecordMode"));
        assertEquals("13912345678", dial.getStringExtra("PhoneNumber"));
        // The new number is stored as a phone row under the quick track, and its id is what the
        // call screen receives.
        assertEquals("quick", value("select track_id from track_phones where phone_id = ?", dial.getStringExtra("PhoneId")));

        ((EditText) page.findViewById(R.id.etPhoneNumber)).setText("139123456781234567890");
        press(page.findViewById(R.id.ibtnDial));
        assertEquals("号码这么长，是不是不对？^_^", toast());

        press(page.findViewById(R.id.ivCallPC));
        assertEquals(QuickCallActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // The quick-dial filter's call status: 未拨打 lists the week's quick numbers never dialled,
    // 已接通 the connected ones.
    @Test
    public void quickDialFilterByCallStatus() throws Exception {
        CallsTest.phone("q1", "13800000001", "");
        CallsTest.phone("q2", "13800000002", "");
        // q2 has no call, and its creation date is moved to now so it still counts among this
        // week's numbers, giving 2 records.
        sql("update track_phones set create_date = datetime('now', 'localtime') where phone_id = 'q2'");
        call("c1", "quick", "13800000001", "1", 30);
        MainActivity main = launch();
        show(main, tabOf(main, VelroMexFragment.class));
        View page = page(main);
        assertEquals("共有 2 条记录", text(page, R.id.tvRecordCount));
        ((EditText) page.findViewById(R.id.etPhoneNumber)).setText("");
        press(page.findViewById(R.id.tvFilter));
        AppointmentsTest.popupView(R.id.tvStatus).performClick();
        // Picking a status only sets the filter; the search entry applies it.
        CallsTest.pick(ShadowDialog.getLatestDialog(), "未拨打");
        press(AppointmentsTest.popupView(R.id.tvSearch));
        ListView list = page.findViewById(R.id.lvQuickRecordList);
        assertEquals("共有 1 条记录", text(page, R.id.tvRecordCount));
        assertEquals("13800000002", ((Map<?, ?>) list.getAdapter().getItem(0)).get("phone_number"));

        press(page.findViewById(R.id.tvFilter));
        AppointmentsTest.popupView(R.id.tvStatus).performClick();
        CallsTest.pick(ShadowDialog.getLatestDialog(), "已接通");
        press(AppointmentsTest.popupView(R.id.tvSearch));
        assertEquals("共有 1 条记录", text(page, R.id.tvRecordCount));
        // c1 was stored with status "1" and is the row left under 已接通.
        assertEquals("13800000001", ((Map<?, ?>) list.getAdapter().getItem(0)).get("phone_number"));
    }

    // Trial accounts: once today's 10 trial calls are used up, the quick dial and the customer's
    // dial button stop at the renewal prompt and nothing is dialled.
    @Test
    public void usedUpTrialCallsStopDialling() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // Marked "Y" so the number is listed on the customers tab, whose first row is dialled
        // below.
        AppointmentsTest.phone("p1", "13800000001", "张三", "Y");
        MainActivity main = launch();
        show(main, tabOf(main, VelroMexFragment.class));
        // Ten counted calls reach today's trial limit before any dial is tried.
        for (int i = 0; i < 10; i++) {
            CallRecordStore.incrementCallCount(app);
        }
        ((EditText) page(main).findViewById(R.id.etPhoneNumber)).setText("13912345678");
        press(page(main).findViewById(R.id.ibtnDial));
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.tvMessage).startsWith("今天的体验外呼次数已用完"));
        // No quick row was written, so the limit check comes before the number is stored.
        assertNull(value("select phone_id from track_phones where phone_number = '13912345678'"));

        show(main, tabOf(main, WillingFragment.class));
        ViewGroup rows = page(main).findViewById(R.id.records_item_list);
        press(rows.getChildAt(0).findViewById(R.id.layDial));
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.tvMessage).startsWith("今天的体验外呼次数已用完"));
        // The customer row's dial stops at the same prompt and starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // Scan-to-dial asks for a login first; a trial account stops after its 20 scans of the day.
    @Test
    public void scanNeedsLoginAndStopsAfterTheTrialScans() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = launch();
        show(main, tabOf(main, VelroMexFragment.class));
        press(page(main).findViewById(R.id.tvScan));
        // With no login, the scan button opens a dialog, and its positive button leads to the
        // login screen.
        assertEquals("此项功能需要您先登录您的账号！", text(ShadowDialog.getLatestDialog(), R.id.tvMessage));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        LoginPrefs.setHasLogin(app, true);
        // 21 counted scans is one past the 20 a trial account gets.
        for (int i = 0; i < 21; i++) {
            CallRecordStore.incrementOcrCallCount(app);
        }
        press(page(main).findViewById(R.id.tvScan));
        assertEquals("试用次数已用完，请续费会员！", toast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // Scan-to-dial, logged in: numbers scanned with the list action are listed and the first is dialled from
    // the list; with the call action the number is dialled at once.
    @Test
    public void scannedNumbersAreListedOrDialled() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // A local backend on port 18080 serves the registration; the finally block stops it so the
        // port is freed even when an assertion fails.
        BackendServer server = new BackendServer(18080);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        try {
            com.alibaba.fastjson.JSONObject session = AccountTest.register(AccountTest.newPhone(), "secret1");
            LoginPrefs.setToken(app, session.getString("token"));
            // commit writes the user id at once, before the activity is built and reads the login
            // preferences.
            app.getSharedPreferences("login", 0).edit().putInt("userId", session.getIntValue("user_id")).commit();
            LoginPrefs.setHasLogin(app, true);
            MainActivity main = launch();
            show(main, tabOf(main, VelroMexFragment.class));
            Intent list = scan(main, "号码列表", "13800000001\n13800000002");
            // The list screen is built from the intent the tab started, since a started intent is
            // only recorded and not run.
            Activity screen = Robolectric.buildActivity(ScanCallActivity.class, list).setup().get();
            assertEquals("本次扫码识别号码清单：2 个号码", text(screen.getWindow().getDecorView(), R.id.tvListTitle));
            press(((ViewGroup) screen.findViewById(R.id.call_item_list)).getChildAt(0).findViewById(R.id.tvCall));
            Intent[] dialled = new Intent[1];
            // A one-slot array holds the intent because the lambda can only capture effectively
            // final locals; once filled, later polls stop reading the shadow.
            await(() -> dialled[0] != null || (dialled[0] = shadowOf(screen).getNextStartedActivity()) != null);
            assertEquals("13800000001", dialled[0].getStringExtra("PhoneNumber"));

            // With the call action, the scanner's result leads the tab straight to the call
            // screen.
            Intent dial = scan(main, "拨打", "13900000009");
            assertEquals(SimCallActivity.class.getName(), dial.getComponent().getClassName());
            assertEquals("13900000009", dial.getStringExtra("PhoneNumber"));
        } finally {
            server.stop();
        }
    }

    /** Scans these numbers from the quick-dial tab with the action named; returns what the tab starts then. */
    private static Intent scan(MainActivity main, String action, String numbers) throws Exception {
        // The tab starts the scanner on a worker path, so its intent is polled for.
        press(page(main).findViewById(R.id.tvScan));
        Intent scan = awaitStarted(main);
        Activity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        // The scanner's first content child holds a text field at index 0 and action buttons after
        // it.
        ViewGroup layout = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText(numbers);
        // Starts at 1 to skip the text field; if no button text matches, nothing is clicked and
        // the scanner's current result is passed back.
        for (int i = 1; i < layout.getChildCount(); i++) {
            if (((TextView) layout.getChildAt(i)).getText().toString().equals(action)) {
                layout.getChildAt(i).performClick();
            }
        }
        // Hands the scanner's own result code and intent back to the tab, as if the scanner had
        // finished.
        shadowOf(main).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return awaitStarted(main);
    }

    // The customers tab lists the customers and narrows them to one customer tag from the filter
    // popup; a customer is taken out of "my customers" from the row menu.
    @Test
    public void customersListedAndFilteredByTag() throws Exception {
        AppointmentsTest.phone("p1", "13800000001", "张三", "Y");
        AppointmentsTest.phone("p2", "13800000002", "李四", "Y");
        // p3 is marked "N", so only p1 and p2 are counted: 2 customers.
        AppointmentsTest.phone("p3", "13800000003", "王五", "N");
        // The tag filter below expects tag id 2 to be the one listed as B类客户.
        sql("update track_phones set tags_id = '2' where phone_id = 'p2'");
        MainActivity main = launch();
        show(main, tabOf(main, WillingFragment.class));
        View page = page(main);
        assertEquals("共有 2 位意向客户", text(page, R.id.tvRecordCount));

        press(page.findViewById(R.id.tvFilter));
        AppointmentsTest.popupView(R.id.tvTags).performClick();
        CallsTest.pick(ShadowDialog.getLatestDialog(), "B类客户");
        press(AppointmentsTest.popupView(R.id.tvSearch));
        assertEquals("共有 1 位意向客户", text(page, R.id.tvRecordCount));
        ViewGroup rows = page.findViewById(R.id.records_item_list);
        assertEquals("号码：13800000002", text(rows.getChildAt(0), R.id.tvPhone));
        // The search tip is shown while a filter narrows the list.
        assertEquals(View.VISIBLE, page.findViewById(R.id.ivSearchTip).getVisibility());

        rows.getChildAt(0).performLongClick();
        // This menu item id takes the row out of the customers; its flag becomes "N" and the count
        // drops to 0.
        main.onContextItemSelected(new RoboMenuItem(33));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertEquals("N", value("select is_customer from track_phones where phone_id = 'p2'"));
        assertEquals("共有 0 位意向客户", text(page, R.id.tvRecordCount));
    }

    // The flag the home page raises after an import makes the track tab drop its track and show
    // the newest one on its next resume, then the flag is lowered; without it the tab stays.
    @Test
    public void sharedFlagRefreshesTheTrackTab() throws Exception {
        track("t1", "一月名单", "13800000001");
        // The controller is kept so that pause and resume can be driven later; the intent carries
        // no file path extra.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = controller.get();
        show(main, tabOf(main, TrackFragment.class));
        track("t2", "二月名单", "13800000002");
        // A newer track now exists, but a plain resume leaves the tab on t1.
        controller.pause().resume();
        assertEquals("一月名单", text(page(main), R.id.tvTitle));

        // The provider is scoped to the activity, and the test relies on the track tab reading
        // this same instance.
        FlagViewModel flag = new ViewModelProvider(main).get(FlagViewModel.class);
        flag.setFlag(true);
        controller.pause().resume();
        assertEquals("二月名单", text(page(main), R.id.tvTitle));
        // The tab lowers the flag once it has reloaded, so later resumes leave it alone.
        assertEquals(Boolean.FALSE, flag.getFlag().getValue());
    }

    private MainActivity launch() {
        // Every test built with this helper passes an empty OpenFilePath extra.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("OpenFilePath", "")).setup().get();
    }

    /** A track made by the app's own import, newest first. */
    private void track(String trackId, String name, String... numbers) {
        TrackDao tracks = new TrackDao(app);
        // The two empty lists stand for no cleared and no repeated numbers.
        tracks.addPhonesToNewTrack(trackId, numbers, new ArrayList<>(), new ArrayList<>(), name, "1", false, 0);
        // Totals are recounted right away so the page reads them from the start.
        tracks.refreshTrackTotals(trackId);
    }

    /** A finished call of a number, made its last call. */
    private void call(String callId, String trackId, String number, String status, int seconds) {
        // The number must already be in that track; otherwise the lookup finds no phone id.
        String phoneId = value("select phone_id from track_phones where phone_number = ? and track_id = ?", number, trackId);
        // Begin and end are both now, so the call falls inside this week's lists, and the length
        // comes from the caller.
        sql("insert into track_calls(call_id, track_id, phone_id, call_begin, call_end, call_len, call_status, call_sim, record_path, call_log, type)"
                + " values(?, ?, ?, datetime('now', 'localtime'), datetime('now', 'localtime'), ?, ?, 1, '', '', 1)", callId, trackId, phoneId, seconds, status);
        // Pointing last_call_id at this call and raising call_times make the number read as
        // dialled.
        sql("update track_phones set last_call_id = ?, call_times = call_times + 1 where phone_id = ?", callId, phoneId);
        new TrackDao(app).refreshTrackTotals(trackId);
    }

    @SuppressWarnings("unchecked")
    private static int tabOf(MainActivity main, Class<? extends Fragment> pageClass) throws Exception {
        // Reads the private fragments list by reflection; renaming that field makes every tab
        // lookup fail with NoSuchFieldException.
        Field field = MainActivity.class.getDeclaredField("fragments");
        field.setAccessible(true);
        List<Fragment> fragments = (List<Fragment>) field.get(main);
        for (int i = 0; i < fragments.size(); i++) {
            // Returns the first match, so if two pages shared a class only the earlier index would
            // be used.
            if (pageClass.isInstance(fragments.get(i))) {
                return i;
            }
        }
        throw new AssertionError("no page " + pageClass.getSimpleName());
    }

    /**
     * Indexed by digit value, so position n must hold the button for n.
     */
    private static final int[] KEYS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5,
            R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

    /** Lets worker threads finish until the screen starts another (5 s at most). */
    private static Intent awaitStarted(MainActivity main) throws InterruptedException {
        // 100 rounds of 50 ms gives the 5 s limit; the check comes first, so an intent already
        // started returns at once.
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
            // The sleep lets worker threads run, and idling then runs whatever they posted to the
            // main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("nothing started");
    }

    /** Taps the tab of this page, which must carry this name. */
    private static void tap(ViewGroup tabBar, int tab, String name) {
        // Fails early if the index from the fragment list points at a tab with another label.
        assertEquals(name, ((TextView) tabBar.getChildAt(tab)).getText().toString());
        tabBar.getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(MainActivity main, int tab) {
        // Selects by index without the tab bar, then idles so the page's posted work has run
        // before it is read.
        main.selectTab(tab);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View page(MainActivity main) {
        // Valid only while the pager holds a single child, as the first test checks.
        return ((ViewPager) main.findViewById(R.id.viewPager)).getChildAt(0);
    }

    /**
     * Same lookup as for views, but a dialog needs its own findViewById.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
