/*
 * Drives the intended-customer list screen and the track and source popups under Robolectric,
 * against a database rebuilt before every test. Rows are seeded through the shared phone and sql
 * helpers. Each test then builds the activity, presses views and confirms dialogs, and checks the
 * intents started, the texts shown and the rows left in track_phones. Popup tests anchor a bare
 * view in a throwaway activity and collect the message codes the popups post to a main-looper
 * handler in choices, so the order of clicks fixes the expected list.
 */
package com.jalnevio.se;

import static com.jalnevio.se.AccountTest.text;
import static com.jalnevio.se.AccountTest.type;
import static com.jalnevio.se.AppointmentsTest.phone;
import static com.jalnevio.se.AppointmentsTest.popupView;
import static com.jalnevio.se.AppointmentsTest.rowText;
import static com.jalnevio.se.CallsTest.click;
import static com.jalnevio.se.CallsTest.press;
import static com.jalnevio.se.CallsTest.sql;
import static org.junit.Assert.assertEquals;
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
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.callpopup.CallRecordStore;
import app.database.DataPaths;
import app.database.DatabaseUpgrader;
import app.popup.FileFromPopup;
import app.popup.OcrFromPopup;
import app.popup.TrackPopup;
import app.util2.LoginPrefs;
import app.util2.SettingsStore;
import jxl.Workbook;

/** The intended-customer list (WillingActivity) and the popups the tab pages open. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {
    /**
     * Set by freshDatabase before every test; used for preferences, system services and package
     * name.
     */
    private Application app;
    /**
     * Message codes in arrival order. JUnit builds a new instance per test, so each test starts
     * with an empty list.
     */
    private final List<Integer> choices = new ArrayList<>();
    /**
     * Bound to the main looper, so posted messages arrive only when that looper is idled; tests
     * idle it before asserting on choices.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only the what code is kept; any other message content is ignored.
            choices.add(msg.what);
        }
    };

    @Before
    public void freshDatabase() {
        app = RuntimeEnvironment.getApplication();
        // Deleting the file first makes initDatabase create a fresh schema, so rows from one test
        // never reach the next. A missing file is simply not deleted.
        new File(DataPaths.basePath + "se_data").delete();
        DatabaseUpgrader.initDatabase(app);
    }

    // The list holds the intended customers only; the follow-up tag narrows it, and so does the
    // search text.
    @Test
    public void customersFilteredByFollowUpTagAndSearch() throws Exception {
        // Two customers with tags 7 and 8, plus one number flagged N. The count of 2 shows that
        // only numbers flagged Y are listed.
        customer("p1", "13800001111", "张三", "7");
        customer("p2", "13800002222", "李四", "8");
        phone("p3", "13800003333", "王五", "N");
        Activity list = Robolectric.buildActivity(WillingActivity.class).setup().get();
        assertEquals("共有 2 位意向客户", text(list, R.id.tvRecordCount));

        press(list.findViewById(R.id.tvTags));
        // The tag picker is a dialog list whose items are maps keyed by ListItemTitle.
        ListView tags = ShadowDialog.getLatestDialog().findViewById(R.id.lvSelect);
        // Matching on the title rather than a fixed position keeps the test independent of the tag
        // order.
        for (int i = 0; i < tags.getCount(); i++) {
            if ("意向".equals(((Map<?, ?>) tags.getItemAtPosition(i)).get("ListItemTitle"))) {
                tags.performItemClick(null, i, i);
            }
        }
        // The filter is applied through posted work, so the looper is idled before the count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("意向", text(list, R.id.tvTags));
        // Only the second customer, tagged 8, is left, so in this data the chosen tag matches that
        // id.
        assertEquals("共有 1 位意向客户", text(list, R.id.tvRecordCount));
        ViewGroup rows = list.findViewById(R.id.records_item_list);
        assertEquals("号码：13800002222", rowText(rows.getChildAt(0), R.id.tvPhone));
        assertEquals("意向", rowText(rows.getChildAt(0), R.id.tvStage));

        // The search narrows the already tag-filtered list. The typed character matches only the
        // first customer's name, who is tagged 7 and already filtered out, so no rows remain and
        // the empty-data layout shows.
        type(list, R.id.etSearch, "张");
        assertEquals("共有 0 位意向客户", text(list, R.id.tvRecordCount));
        assertEquals(View.VISIBLE, list.findViewById(R.id.layNoData).getVisibility());
    }

    // A row opens the customer's detail, SMS and new-log screens; its dial button asks once, then
    // dials the customer within its track.
    @Test
    public void rowOpensDetailSmsLogAndDialsAfterConfirm() throws Exception {
        customer("p1", "13800001111", "张三", "7");
        Activity list = Robolectric.buildActivity(WillingActivity.class).setup().get();
        View row = ((ViewGroup) list.findViewById(R.id.records_item_list)).getChildAt(0);

        press(row);
        // getNextStartedActivity takes started intents in order, so each check must follow its own
        // press.
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(WillingDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("p1", detail.getStringExtra("PhoneId"));
        press(row.findViewById(R.id.layCustomerSMS));
        Intent sms = shadowOf(list).getNextStartedActivity();
        assertEquals(SendSMSActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals("13800001111", sms.getStringExtra("PhoneNumber"));
        press(row.findViewById(R.id.layAddLog));
        Intent log = shadowOf(list).getNextStartedActivity();
        assertEquals(WillingLogEditActivity.class.getName(), log.getComponent().getClassName());
        assertEquals("NewLog", log.getStringExtra("LogMode"));

        // The dial button opens a confirmation first. Nothing is started until its positive button
        // is clicked.
        press(row.findViewById(R.id.layDial));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("是否开始拨打客户“张三”，号码“13800001111”？", ((TextView) ask.findViewById(R.id.tvMessage)).getText().toString());
        click(ask, R.id.btnPositive);
        Intent dial = shadowOf(list).getNextStartedActivity();
        assertEquals(SimCallActivity.class.getName(), dial.getComponent().getClassName());
        assertEquals("SINGLE", dial.getStringExtra("RecordMode"));
        assertEquals("quick", dial.getStringExtra("TaskId"));
        // The call-remind flag is set by this dial path.
        assertTrue(LoginPrefs.getHasCallRemind(list));
    }

    // A trial (expired) account sees neither batch call nor export, and its tenth call of the day
    // is refused with the renewal prompt.
    @Test
    public void trialAccountRefusedPastDailyCallsWithoutBatchOrExport() throws Exception {
        customer("p1", "13800001111", "张三", "7");
        // The call count is preset to 10. The account has no login preferences, so it counts as
        // trial and the allowance reads as used up.
        CallRecordStore.setIntPref(app, "CallCount", 10);
        Activity list = Robolectric.buildActivity(WillingActivity.class).setup().get();
        // Batch call and Excel export are hidden for the trial account.
        assertEquals(View.GONE, list.findViewById(R.id.fabCall).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.tvExcel).getVisibility());

        View row = ((ViewGroup) list.findViewById(R.id.records_item_list)).getChildAt(0);
        press(row.findViewById(R.id.layDial));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString()
                .startsWith("今天的体验外呼次数已用完"));
        // Null means the refusal dialog was shown and no call screen was started.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    // A member batch-calls the whole list and exports it to an Excel file with the customer rows;
    // after a permanent refusal of storage access, export sends the user to the permission guide.
    @Test
    public void memberBatchCallsAndExportsList() throws Exception {
        customer("p1", "13800001111", "张三", "7");
        customer("p2", "13800002222", "李四", "8");
        // hasLogin true and hasExpire false make the account a member. apply updates the in-memory
        // preferences at once, before the activity is built and reads them.
        app.getSharedPreferences("login", 0).edit().putBoolean("hasLogin", true).putBoolean("hasExpire", false).apply();
        Activity list = Robolectric.buildActivity(WillingActivity.class).setup().get();

        // Batch call covers the whole list: LIST mode, both phone ids, starting at index 0.
        press(list.findViewById(R.id.fabCall));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        Intent dial = shadowOf(list).getNextStartedActivity();
        assertEquals("LIST", dial.getStringExtra("RecordMode"));
        assertEquals(2, dial.getStringArrayListExtra("PhoneIdList").size());
        assertEquals(0, dial.getIntExtra("Index", -1));

        // Ignoring the all-files app-op together with a Storage setting of Never counts as a
        // permanent refusal, so the export confirmation opens the permission guide instead of
        // writing a file.
        allFilesAccess(AppOpsManager.MODE_IGNORED);
        SettingsStore.putString(app, "Storage", "Never");
        press(list.findViewById(R.id.tvExcel));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        Intent guide = shadowOf(list).getNextStartedActivity();
        assertEquals(MyPermission.class.getName(), guide.getComponent().getClassName());

        // With access allowed, the same steps write the workbook. Its name ends in today's date in
        // yyyyMMdd form.
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        press(list.findViewById(R.id.tvExcel));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        File excel = new File(Environment.getExternalStorageDirectory(), "电销电话/导出数据/我的客户"
                + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".xls");
        Workbook book = Workbook.getWorkbook(excel);
        // findCell searches the first sheet by content, so a value missing from the export fails
        // here.
        assertEquals("13800002222", book.getSheet(0).findCell("13800002222").getContents());
        assertEquals("张三", book.getSheet(0).findCell("张三").getContents());
        book.close();
    }

    // Deleting a customer from the row's menu removes it and its list row.
    @Test
    public void customerDeletedFromRowMenu() throws Exception {
        customer("p1", "13800001111", "张三", "7");
        customer("p2", "13800002222", "李四", "8");
        Activity list = Robolectric.buildActivity(WillingActivity.class).setup().get();
        View row = ((ViewGroup) list.findViewById(R.id.records_item_list)).getChildAt(0);
        // substring(3) drops the three-character label before the number, leaving the digits to
        // look up after deletion.
        String number = rowText(row, R.id.tvPhone).substring(3);

        // A long press registers the row's context menu. Item 10 is then selected and its
        // confirmation accepted.
        row.performLongClick();
        list.onContextItemSelected(new RoboMenuItem(10));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertEquals("共有 1 位意向客户", text(list, R.id.tvRecordCount));
        // The number is read from the row rather than assumed, so the check holds whichever
        // customer sorts first.
        assertEquals(1, count("select count(*) from track_phones"));
        assertEquals(0, count("select count(*) from track_phones where phone_number = '" + number + "'"));
    }

    // The list's menu opens the customer fields and the help picture; the sources entry does
    // nothing on this screen.
    @Test
    public void listMenuOpensCustomerFieldsAndHelp() throws Exception {
        Activity list = Robolectric.buildActivity(WillingActivity.class).setup().get();
        // The right-hand menu is reopened before each item is pressed.
        press(list.findViewById(R.id.layRight));
        press(popupView(R.id.tvCustomerConfig));
        Intent fields = shadowOf(list).getNextStartedActivity();
        assertEquals(CharsManageActivity.class.getName(), fields.getComponent().getClassName());
        assertEquals("quick", fields.getStringExtra("TrackId"));

        press(list.findViewById(R.id.layRight));
        press(popupView(R.id.tvHelp));
        // The help entry starts a screen that carries the picture as an ImageSrcId extra.
        assertEquals(R.mipmap.tip_willing, shadowOf(list).getNextStartedActivity().getIntExtra("ImageSrcId", 0));

        press(list.findViewById(R.id.layRight));
        press(popupView(R.id.tvCustomerFromConfig));
        // Null shows that the sources entry started no screen.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    // The track menu reports each of its six items; without a track, edit and fields are hidden.
    @Test
    public void trackMenuReportsChoicesAndHidesTrackItemsWithoutTrack() throws Exception {
        View anchor = anchor();
        // With a null track id, updateVisibility hides track edit and the customer-fields divider.
        TrackPopup none = new TrackPopup(anchor, handler, null);
        none.updateVisibility();
        none.show();
        // popupView finds a view in the popup that is showing; its root view gives access to the
        // sibling items.
        View input = popupView(R.id.tvDataInput);
        assertEquals(View.GONE, input.getRootView().findViewById(R.id.tvTrackEdit).getVisibility());
        assertEquals(View.GONE, input.getRootView().findViewById(R.id.lineCustomerConfig).getVisibility());
        // The first menu is closed before the one with a track is shown.
        none.dismiss();

        TrackPopup menu = new TrackPopup(anchor, handler, "t1");
        menu.updateVisibility();
        menu.show();
        // Pressed in this order, the six items are expected to post codes 1 to 6.
        int[] items = {R.id.tvDataInput, R.id.tvDataOcr, R.id.tvDataFromFile, R.id.tvTrackEdit, R.id.tvCustomerConfig, R.id.tvDelete};
        List<View> views = new ArrayList<>();
        // All views are looked up before any click, so later lookups don't depend on the popup
        // staying open after a click.
        for (int id : items) {
            views.add(popupView(id));
        }
        for (View view : views) {
            view.performClick();
        }
        // Idling delivers the queued handler messages into choices.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 2, 3, 4, 5, 6), choices);
    }

    // The OCR and file source popups report the chosen source and open their help.
    @Test
    public void sourcePopupsReportChoiceAndOpenHelp() throws Exception {
        View anchor = anchor();
        // The camera and picture views are looked up while this popup is the one showing.
        new OcrFromPopup(anchor, handler).show();
        View camera = popupView(R.id.layCamera);
        View picture = popupView(R.id.layPicture);
        popupView(R.id.tvHelp).performClick();
        // Help starts a web screen from the anchor's activity.
        Intent web = shadowOf((Activity) anchor.getContext()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("观看拍照取号视频", web.getStringExtra("Title"));
        // Camera posts 1 and picture posts 2, the first two entries of the expected list.
        camera.performClick();
        picture.performClick();

        // With true, the file popup shows the blacklist help text and picture, and its file item
        // posts 2. The plain file popup's help opens tip_data_file and its WeChat item posts 1,
        // which gives 1, 2, 2, 1 in total.
        new FileFromPopup(anchor, handler, true).show();
        TextView help = (TextView) popupView(R.id.tvHelp);
        assertEquals("黑名单文件格式要求？", help.getText().toString());
        help.performClick();
        assertEquals(R.mipmap.tip_data_black,
                shadowOf((Activity) anchor.getContext()).getNextStartedActivity().getIntExtra("ImageSrcId", 0));
        popupView(R.id.layFile).performClick();
        new FileFromPopup(anchor, handler).show();
        popupView(R.id.tvHelp).performClick();
        assertEquals(R.mipmap.tip_data_file,
                shadowOf((Activity) anchor.getContext()).getNextStartedActivity().getIntExtra("ImageSrcId", 0));
        popupView(R.id.layWechat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 2, 2, 1), choices);
    }

    private void allFilesAccess(int mode) {
        // Sets the all-files app-op for this app's uid and package through the shadow, so the
        // export sees the chosen mode.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * A bare activity whose content is a single view to anchor popups on. The looper is idled so
     * pending work from setup and from setContentView has run first.
     */
    private static View anchor() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(host);
        host.setContentView(anchor);
        shadowOf(Looper.getMainLooper()).idle();
        return anchor;
    }

    /** An intended customer of the quick track with a follow-up tag. */
    private static void customer(String phoneId, String number, String name, String followUpTag) {
        // Adds the number as a customer (flag Y) of the quick track, then sets its follow-up tag
        // id.
        phone(phoneId, number, name, "Y");
        sql("update track_phones set willing_tags_id = ? where phone_id = ?", followUpTag, phoneId);
    }

    private static int count(String query) {
        // A separate read-only connection to the same file. The cursor closes with
        // try-with-resources and the database in finally. The query must return one integer
        // column.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DataPaths.basePath + "se_data", null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(query, null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }
}
