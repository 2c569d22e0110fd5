/*
 * Robolectric tests drive the app's dialing, call-record, tag and SMS screens end to end against a
 * database rebuilt before every test and a call log served by the nested CallLogProvider. Each
 * test seeds rows with sql and phone, starts a screen from an Intent, acts on it through tap,
 * press, click and pick, and then checks either the started Intents or the stored rows, read back
 * through callOf, phoneOf and value. Intents a screen starts are not run by Robolectric, so a test
 * builds the next Activity from the captured Intent and hands any result back with receiveResult.
 * The static rows of the fake call log and the static click-guard clock of PhoneUtils are shared
 * state, so both are reset or waited out between uses.
 */
package com.jalnevio.se;

import static com.jalnevio.se.AccountTest.await;
import static com.jalnevio.se.AccountTest.text;
import static com.jalnevio.se.AccountTest.toast;
import static com.jalnevio.se.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnevio.se.widget.LabelsView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.callpopup.CallRecordStore;
import app.dao.SmsTemplateDao;
import app.database.DataPaths;
import app.database.DatabaseUpgrader;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;

/** The dialing and call-record screens: SMS, dialing with a SIM, the call result, records, tags. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * The application shared by the helpers below; it is reassigned in freshDatabase before every
     * test.
     */
    private Application app;

    @Before
    public void freshDatabase() {
        // The database file is deleted and built again so no test sees rows another test left
        // behind.
        app = RuntimeEnvironment.getApplication();
        new File(DataPaths.basePath + "se_data").delete();
        DatabaseUpgrader.initDatabase(app);
        // rows is static and would otherwise carry calls added by an earlier test in the same JVM
        // into this one.
        CallLogProvider.rows.clear();
        // Registering under CallLog.AUTHORITY makes the app's call-log queries reach the fake
        // provider instead of an empty system log.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    }

    // Dialing: the number is called on the SIM the settings choose (here the secondary card); once
    // the user is back from the dialer and the call log shows the call, its result is recorded.
    @Test
    public void dialOnChosenSimAndRecordResultFromCallLog() throws Exception {
        phone("p1", "13800001111", "张三");
        // All three permissions are granted before the screen starts; the dialing code is expected
        // to check them while it is set up.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG);
        // Registration order matters: "main" is registered first, and the assertion below expects
        // the dial to use the second handle.
        account("main");
        PhoneAccountHandle secondary = account("secondary");
        // The simDual value "3" is the setting under which the dial is expected to carry the
        // second registered account.
        app.getSharedPreferences("SysConfig", 0).edit().putString("simDual", "3").apply();
        ActivityController<SimCallActivity> controller = Robolectric.buildActivity(SimCallActivity.class, new Intent()
                .putExtra("RecordMode", "SINGLE").putExtra("PhoneId", "p1").putExtra("TaskId", "quick")).setup();
        SimCallActivity call = controller.get();
        Intent dial = shadowOf(call).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:13800001111", dial.getDataString());
        assertEquals(secondary, dial.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        // The call record must reach status "5" before the return from the dialer is simulated, so
        // the later sync updates an existing record.
        await(() -> "5".equals(callOf("p1", "call_status")));

        // Account "1" is the one CallLogProvider.add calls the secondary card; the call_sim "2"
        // asserted below must come from this row.
        CallLogProvider.add("13800001111", System.currentTimeMillis() + 1000, 3700, "1");
        // Pausing, stopping and resuming stands in for leaving to the dialer and coming back,
        // which is what makes the screen look at the call log.
        controller.pause().stop().resume();
        await(() -> shadowOf(call).peekNextStartedActivity() != null);
        Intent sync = shadowOf(call).getNextStartedActivity();
        assertEquals(SimCallSyncActivity.class.getName(), sync.getComponent().getClassName());
        // The sync screen must be built from the captured Intent by hand, since the started Intent
        // is only recorded, not run.
        Activity syncScreen = Robolectric.buildActivity(SimCallSyncActivity.class, sync).setup().get();
        await(syncScreen::isFinishing);
        assertEquals("1", callOf("p1", "call_status"));
        assertEquals("3700", callOf("p1", "call_len"));
        assertEquals("2", callOf("p1", "call_sim"));
        assertEquals("1", phoneOf("p1", "call_times"));
        assertEquals(1, CallRecordStore.getCallCountForKey(app, "J", "-2"));
        // The 3700-second duration is shown as hours, minutes and seconds: 3700 = 3600 + 60 + 40,
        // which gives 1:01:40.
        await(() -> text(call, R.id.tvTime).equals("通话 1:01:40"));
    }

    // Dialing a list: skipping the coming number logs that number (not the one after it) as cancelled.
    @Test
    public void skippedNumberOfListLoggedAsCancelled() throws Exception {
        phone("p1", "13800001111", "张三");
        phone("p2", "13800002222", "李四");
        phone("p3", "13800003333", "王五");
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG);
        // phone() puts all three numbers into the "quick" track, which matches the TaskId passed
        // here.
        Activity call = Robolectric.buildActivity(SimCallActivity.class, new Intent().putExtra("RecordMode", "LIST")
                .putStringArrayListExtra("PhoneIdList", new ArrayList<>(Arrays.asList("p1", "p2", "p3")))
                .putExtra("TaskId", "quick")).setup().get();
        // The first number of the list is dialed as soon as the screen is set up, while the label
        // already shows the second as next.
        assertEquals("tel:13800001111", shadowOf(call).getNextStartedActivity().getDataString());
        assertEquals("13800002222", text(call, R.id.tvNextPhone));
        // Skipping acts on the number shown as next, p2, so the label moves on to p3.
        tap(call, R.id.tvGoNext);
        assertEquals("13800003333", text(call, R.id.tvNextPhone));
        // Only p2 gets a record with status "7"; p3 must have no record yet, which is what the
        // null check after this proves.
        await(() -> "7".equals(callOf("p2", "call_status")));
        assertNull(callOf("p3", "call_status"));
    }

    // The float window during a call: the caller's name, number and value; a tap brings the app back.
    @Test
    public void floatWindowShowsCallerAndReturnsToApp() {
        // The service reads caller details from CallRecordStore preferences, so they are written
        // before it is created.
        CallRecordStore.setStringPref(app, "Name", "张三");
        CallRecordStore.setStringPref(app, "Number", "13800001111");
        CallRecordStore.setStringPref(app, "CharValue", "公司名称：星河科技");
        FloatCallWindowService service = Robolectric.buildService(FloatCallWindowService.class).create().get();
        // The shadow of the window manager lists the views the service added, which is the only
        // way to reach the floating bubble.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        View bubble = windows.getViews().get(0);
        assertEquals("张三", ((TextView) bubble.findViewById(R.id.tvName)).getText().toString());
        assertEquals("13800001111", ((TextView) bubble.findViewById(R.id.tvNumber)).getText().toString());
        assertEquals("公司名称：星河科技", ((TextView) bubble.findViewById(R.id.tvCharValue)).getText().toString());
        // layTouch is the touch area of the bubble; clicking it starts PersonInfoShowActivity from
        // the application context.
        bubble.findViewById(R.id.layTouch).performClick();
        assertEquals(PersonInfoShowActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // onDestroy must take the bubble off the window manager, leaving the shadow's view list
        // empty.
        service.onDestroy();
        assertTrue(windows.getViews().isEmpty());
    }

    // A daily cap of the main card that is reached refuses the dial.
    @Test
    public void dailyCapReachedRefusesDial() throws Exception {
        phone("p1", "13800001111", "张三");
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG);
        account("main");
        account("secondary");
        // CallAllMax1 caps the main card at one call a day.
        app.getSharedPreferences("SysConfig", 0).edit().putString("simDual", "2").putInt("CallAllMax1", 1).apply();
        // One call is already counted under key "A" and "-1", so the cap of 1 is reached before
        // the dial is tried.
        CallRecordStore.incrementCallCountForKey(app, "A", "-1");
        Activity call = Robolectric.buildActivity(SimCallActivity.class, new Intent()
                .putExtra("RecordMode", "SINGLE").putExtra("PhoneId", "p1").putExtra("TaskId", "quick")).setup().get();
        // No Intent was started, so the dial was refused; the dialog text then shows the cap value
        // 1.
        assertNull(shadowOf(call).getNextStartedActivity());
        assertEquals("今天主卡拨打已达到您设置的 1 通上限！",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
    }

    // Rotating ';'-separated prefixes of the main card: when the stored index points at a prefix
    // already full today, an earlier prefix still under its limit is dialed.
    @Test
    public void prefixRotationWrapsToEarlierPrefixUnderLimit() throws Exception {
        phone("p1", "13800001111", "张三");
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG);
        account("main");
        account("secondary");
        // Two prefixes separated by ';', each limited to one call a day by CallMaxPrefix1.
        app.getSharedPreferences("SysConfig", 0).edit().putString("simDual", "2")
                .putString("CallPrefix1", "101;102").putInt("CallMaxPrefix1", 1).apply();
        // The stored index 1 points at "102", the second prefix of the list.
        CallRecordStore.setIntPref(app, "CallPrefixIndex1", 1);
        // "102" already has one call counted, which equals its limit of 1, so the dial must move
        // to another prefix.
        CallRecordStore.incrementCallCountForPair(app, "102", "-1");
        Activity call = Robolectric.buildActivity(SimCallActivity.class, new Intent()
                .putExtra("RecordMode", "SINGLE").putExtra("PhoneId", "p1").putExtra("TaskId", "quick")).setup().get();
        Intent dial = shadowOf(call).getNextStartedActivity();
        // The null check lets a refused dial fail as a mismatched value rather than a
        // NullPointerException; "101" + "13800001111" gives the expected number.
        assertEquals("tel:10113800001111", dial == null ? null : dial.getDataString());
        // The count of the chosen prefix goes from 0 to 1, so "101" is now at its limit too.
        assertEquals(1, CallRecordStore.getCallCountForPair(app, "101", "-1"));
        await(() -> "101".equals(callOf("p1", "call_prefix")));
    }

    // The record of a call: shown with its summary; a new summary and intent tag are saved.
    @Test
    public void recordDetailShowsCallAndSavesSummaryAndTag() throws Exception {
        phone("p1", "13800001111", "张三");
        // A finished call of 35 seconds with the summary the detail screen should show.
        sql("insert into track_calls(call_id, track_id, phone_id, call_end, call_len, call_status, call_sim, call_prefix,"
                + " record_path, call_log, type, sys_call_id) values('c1', 'quick', 'p1', '2024-01-02 10:00:00', 35, '1', 1, '', '', '初次联系', 1, 0)");
        // last_call_id links the phone to this record; callOf joins through it and would find
        // nothing without this update.
        sql("update track_phones set last_call_id = 'c1', call_times = 1 where phone_id = 'p1'");
        Activity detail = Robolectric.buildActivity(RecordDetailActivity.class, new Intent()
                .putExtra("RecordMode", "SINGLE").putExtra("PhoneId", "p1").putExtra("CallId", "c1")).setup().get();
        await(() -> text(detail, R.id.etContent).equals("初次联系"));
        assertEquals("13800001111", text(detail, R.id.tvPhoneNumber));
        // call_len 35 is shown in seconds because it is under a minute.
        assertEquals("通话 35 秒", text(detail, R.id.tvRecordLength));

        type(detail, R.id.etContent, "客户有意向");
        tap(detail, R.id.tvTags);
        // The tag picked in the dialog is shown on tvTags at once, but only stored on save.
        pick(ShadowDialog.getLatestDialog(), "A类客户");
        assertEquals("A类客户", text(detail, R.id.tvTags));
        tap(detail, R.id.btnSave);
        // Saving stores the picked tag's id on the phone row and the new summary on its latest
        // call record.
        await(() -> "1".equals(phoneOf("p1", "tags_id")));
        await(() -> "客户有意向".equals(callOf("p1", "call_log")));
    }

    // Paging a list of records: Next from a call with a summary to a not-dialed call shows an empty
    // summary, and saving there leaves the first summary out of the second call.
    @Test
    public void recordDetailNextShowsEmptySummaryForNotDialedCall() throws Exception {
        phone("p1", "13800001111", "张三");
        phone("p2", "13800002222", "李四");
        sql("insert into track_calls(call_id, track_id, phone_id, call_end, call_len, call_status, call_sim, call_prefix,"
                + " record_path, call_log, type, sys_call_id) values('c1', 'quick', 'p1', '2024-01-02 10:00:00', 35, '1', 1, '', '', '初次联系', 1, 0)");
        // c2 has an empty summary and status "0", the record of a number not yet dialed.
        sql("insert into track_calls(call_id, track_id, phone_id, call_end, call_len, call_status, call_sim, call_prefix,"
                + " record_path, call_log, type, sys_call_id) values('c2', 'quick', 'p2', '', 0, '0', 1, '', '', '', 1, 0)");
        sql("update track_phones set last_call_id = 'c1', call_times = 1 where phone_id = 'p1'");
        sql("update track_phones set last_call_id = 'c2' where phone_id = 'p2'");
        Activity detail = Robolectric.buildActivity(RecordDetailActivity.class, new Intent().putExtra("RecordMode", "LIST")
                .putStringArrayListExtra("PhoneIdList", new ArrayList<>(Arrays.asList("p1", "p2")))).setup().get();
        // Waiting for the first summary makes sure the screen finished loading p1 before Next is
        // tapped.
        await(() -> text(detail, R.id.etContent).equals("初次联系"));

        tap(detail, R.id.btnNext);
        await(() -> text(detail, R.id.tvPhoneNumber).equals("13800002222"));
        // The summary box must be cleared when paging, or p1's text would be saved into p2's
        // record.
        assertEquals("", text(detail, R.id.etContent));
        // The toast count before the tap is kept, because a new toast is the only shown sign that
        // saving finished.
        int toasts = ShadowToast.shownToastCount();
        tap(detail, R.id.btnSave);
        await(() -> ShadowToast.shownToastCount() > toasts);
        // p2's summary stays empty and p1's stays as inserted, so the save wrote neither record
        // with the other's text.
        assertEquals("", callOf("p2", "call_log"));
        assertEquals("初次联系", callOf("p1", "call_log"));
    }

    // Other tags: the business type is asked for first; then the tags of its groups are chosen
    // (one preselected tag unchosen) and returned with result code 505.
    @Test
    public void otherTagsChosenAfterBusinessTypeAndReturned() throws Exception {
        // Business type 0 makes the tag screen ask for a business type first.
        LoginPrefs.setBusinessType(app, 0);
        ArrayList<String> ids = new ArrayList<>(Arrays.asList("2"));
        ArrayList<String> names = new ArrayList<>(Arrays.asList("拒接"));
        Activity chose = Robolectric.buildActivity(OtherTagsChoseActivity.class, new Intent()
                .putStringArrayListExtra("SelectedTagIdList", ids).putStringArrayListExtra("SelectedTagNameList", names)).setup().get();
        Intent ask = shadowOf(chose).getNextStartedActivity();
        assertEquals(BusinessTypeActivity.class.getName(), ask.getComponent().getClassName());
        Activity business = Robolectric.buildActivity(BusinessTypeActivity.class, ask).setup().get();
        // Saving with no business type chosen is refused with a toast.
        tap(business, R.id.btnSave);
        assertEquals("请选择您电销的业务类型！", toast());
        tap(business, R.id.tvBusinessType);
        pick(ShadowDialog.getLatestDialog(), "金融");
        tap(business, R.id.btnSave);
        // btnPositive confirms the choice; the business type is then stored as 1.
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertEquals(1, LoginPrefs.getBusinessType(app));
        // The result of the business screen is handed back by hand, since the two Activities are
        // not linked by Robolectric.
        shadowOf(chose).receiveResult(ask, Activity.RESULT_OK, shadowOf(business).getResultIntent());

        ViewGroup groups = chose.findViewById(R.id.layMain);
        // Four group views are expected for business type 1 once they have loaded.
        await(() -> groups.getChildCount() == 4);
        // Views are found by their tags: 100 marks the first group and 0 the LabelsView inside it.
        LabelsView first = groups.findViewWithTag(100).findViewWithTag(0);
        // Label 1 starts selected because tag id "2" was passed in SelectedTagIdList.
        assertTrue(first.getChildAt(1).isSelected());
        // Clicking the preselected label unselects it, so id "2" is left out of the result.
        first.getChildAt(1).performClick();
        first.getChildAt(0).performClick();
        ((LabelsView) groups.findViewWithTag(101).findViewWithTag(1)).getChildAt(0).performClick();
        tap(chose, R.id.btnSave);
        // Result code 505 and the two lists are what the caller receives; the ids and names keep
        // the same order.
        assertEquals(505, shadowOf(chose).getResultCode());
        Intent result = shadowOf(chose).getResultIntent();
        assertEquals(Arrays.asList("1", "9"), result.getStringArrayListExtra("ReturnTagIdList"));
        assertEquals(Arrays.asList("愿意沟通", "经营"), result.getStringArrayListExtra("ReturnTagNameList"));
    }

    // Managing other tags: a group and a tag in it are added; the tag is deleted from its menu.
    @Test
    public void otherTagGroupAndTagAddedThenTagDeleted() throws Exception {
        LoginPrefs.setBusinessType(app, 1);
        Activity manage = Robolectric.buildActivity(OtherTagsManageActivity.class).setup().get();
        ViewGroup groups = manage.findViewById(R.id.layMain);
        // Business type 1 starts with four groups, so one more is expected after adding.
        await(() -> groups.getChildCount() == 4);
        tap(manage, R.id.fabAdd);
        Intent newGroup = shadowOf(manage).getNextStartedActivity();
        Activity group = Robolectric.buildActivity(OtherTagsGroupActivity.class, newGroup).setup().get();
        type(group, R.id.etName, "预算");
        tap(group, R.id.tvOk);
        // Both the result code and the Intent of the group screen are passed back, as the screen
        // would return them.
        shadowOf(manage).receiveResult(newGroup, shadowOf(group).getResultCode(), shadowOf(group).getResultIntent());
        await(() -> groups.getChildCount() == 5);

        // The new group is appended as the fifth view, at index 4.
        View added = groups.getChildAt(4);
        assertEquals("预算", ((TextView) added.findViewById(R.id.tvTagTitle)).getText().toString());
        // press waits out the click guard, since tvOk was clicked moments before through tap.
        press(added.findViewById(R.id.ivAdd));
        Intent newTag = shadowOf(manage).getNextStartedActivity();
        Activity tag = Robolectric.buildActivity(OtherTagsValueActivity.class, newTag).setup().get();
        type(tag, R.id.etName, "5万");
        tap(tag, R.id.tvOk);
        shadowOf(manage).receiveResult(newTag, shadowOf(tag).getResultCode(), shadowOf(tag).getResultIntent());
        // The new tag must show as the single label of the new group, and the group count must
        // stay at five.
        await(() -> groups.getChildCount() == 5 && ((ViewGroup) groups.getChildAt(4).findViewById(R.id.labels)).getChildCount() == 1);

        // Clicking a label opens a menu dialog whose item 1 starts the delete, confirmed by
        // btnPositive.
        press(((ViewGroup) groups.getChildAt(4).findViewById(R.id.labels)).getChildAt(0));
        ViewGroup menu = ShadowDialog.getLatestDialog().findViewById(R.id.rvMenuList);
        menu.getChildAt(1).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertNull(value("select name from tags_value where name = '5万'"));
        // The group stays after its tag is deleted, stored for business 1 at show_index 5.
        assertEquals("预算", value("select name from tags_group where bussiness_id = 1 and show_index = 5"));
    }

    /** Chooses the item with this title in a PickerDialogs list. */
    static void pick(Dialog dialog, String title) {
        // The item is chosen by title rather than position, so a change in list order does not
        // break the tests.
        ListView list = dialog.findViewById(R.id.lvSelect);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is a Map whose "ListItemTitle" entry holds the shown title.
            if (title.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("ListItemTitle"))) {
                shadowOf(list).performItemClick(i);
                // Idling the main looper runs the work the item click posted before the caller
                // checks the screen.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing title fails the test here instead of letting a later assertion fail for an
        // unclear reason.
        throw new AssertionError("no item " + title);
    }

    /**
     * Registers an enabled phone account with call-provider and SIM-subscription capabilities
     * under the given id, and returns its handle so tests can compare it with the dial's extra.
     */
    private PhoneAccountHandle account(String id) {
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName("com.android.phone", "Telephony"), id);
        app.getSystemService(TelecomManager.class).registerPhoneAccount(PhoneAccount.builder(handle, id)
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION).setIsEnabled(true).build());
        return handle;
    }

    /** A column of the phone's latest call record. */
    static String callOf(String phoneId, String column) {
        // The column name is joined into the SQL text, so it must name a column of track_calls;
        // the phone id is bound as an argument. Null comes back when the phone has no last_call_id
        // or no matching record.
        return value("select c." + column + " from track_phones p join track_calls c on c.call_id = p.last_call_id where p.phone_id = ?", phoneId);
    }

    /**
     * Reads one column of the phone's own row, null if the phone is missing; the column name is
     * joined into the SQL text.
     */
    static String phoneOf(String phoneId, String column) {
        return value("select " + column + " from track_phones where phone_id = ?", phoneId);
    }

    /**
     * Opens its own read-only connection on every call and closes it in finally, after the cursor
     * is closed.
     */
    static String value(String query, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DataPaths.basePath + "se_data", null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(query, args)) {
            // Only the first column of the first row is read, as a string; a query with no rows
            // gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** The phone's call log: the calls a test adds, newest first; the selection can only be "type = ?". */
    public static class CallLogProvider extends ContentProvider {
        /**
         * The order of COLUMNS fixes the index of each value in a row: index 5 is TYPE, which
         * query filters on.
         */
        static final String[] COLUMNS = {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE,
                CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.PHONE_ACCOUNT_ID};
        /**
         * Static so the test and the provider instance created by Robolectric see the same list;
         * freshDatabase clears it.
         */
        static final List<Object[]> rows = new ArrayList<>();

        /** An outgoing call made with the given phone account ("1" is the secondary card). */
        static void add(String number, long date, int duration, String account) {
            // The _ID is one more than the row count, so ids start at 1; the name is always null
            // and the type always outgoing.
            rows.add(new Object[]{rows.size() + 1, number, null, date, duration, CallLog.Calls.OUTGOING_TYPE, account});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A null projection returns every column, in COLUMNS order.
            String[] columns = projection == null ? COLUMNS : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            // Rows are walked from last to first, so the newest call comes out first in the
            // cursor.
            for (int i = rows.size() - 1; i >= 0; i--) {
                Object[] row = rows.get(i);
                // The selection text is not parsed: any non-null selection filters on the type
                // column against args[0], compared as strings.
                if (selection != null && !String.valueOf(row[5]).equals(args[0])) {
                    continue;
                }
                Object[] out = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    // Each requested column is found by name in COLUMNS; a column not in COLUMNS
                    // gets null instead of failing.
                    int at = Arrays.asList(COLUMNS).indexOf(columns[c]);
                    out[c] = at < 0 ? null : row[at];
                }
                cursor.addRow(out);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // SMS templates: a new one needs a name, is added, then changed from the list and deleted there.
    @Test
    public void smsTemplatesAddedChangedAndDeleted() throws Exception {
        // Templates already in the new database are removed, so the count and the first template
        // below are this test's own.
        sql("delete from sms_template");
        Activity edit = Robolectric.buildActivity(SMSTemplateEditActivity.class,
                new Intent().putExtra("Mode", "ModeNew")).setup().get();
        type(edit, R.id.etContent, "您好");
        tap(edit, R.id.btnSave);
        assertEquals("请输入模板名称！", toast());
        type(edit, R.id.etName, "问候");
        ((EditText) edit.findViewById(R.id.etContent)).setSelection(2);
        tap(edit, R.id.tvParameterName);
        tap(edit, R.id.btnSave);
        assertTrue(edit.isFinishing());
        // The edit screen returns "Y" in DataChanged after a successful save.
        assertEquals("Y", shadowOf(edit).getResultIntent().getStringExtra("DataChanged"));
        assertEquals("您好{客户名称}", templates().get(0).get("template_content"));

        Activity list = Robolectric.buildActivity(SMSTemplateActivity.class).setup().get();
        assertEquals("共有 1 个模板", text(list, R.id.tvRecordCount));
        ViewGroup rows = list.findViewById(R.id.template_item_list);
        // press is used because tapping btnSave a moment earlier would fall inside the click
        // guard.
        press(rows.getChildAt(0));
        Intent modify = shadowOf(list).getNextStartedActivity();
        assertEquals("ModeModify", modify.getStringExtra("Mode"));
        Activity change = Robolectric.buildActivity(SMSTemplateEditActivity.class, modify).setup().get();
        type(change, R.id.etName, "回访");
        tap(change, R.id.btnSave);
        assertEquals("回访", templates().get(0).get("template_name"));

        // The long click opens the row's context menu; item id 10 is the delete entry, confirmed
        // by btnPositive.
        rows.getChildAt(0).performLongClick();
        list.onContextItemSelected(new RoboMenuItem(10));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertTrue(templates().isEmpty());
    }

    // Sending an SMS: the first template fills in the customer's name and each value typed for a
    // variable, a repeated one included; sending hands number and text to the phone's SMS app.
    @Test
    public void smsComposedFromTemplateAndSent() throws Exception {
        phone("p1", "13800001111", "张三");
        sql("delete from sms_template");
        // The template uses four placeholders, one of them twice.
        sql("insert into sms_template values('t1', '促销', '{客户名称}您好，{产品}优惠，{产品}限时，请{时间}来电', '2024-01-01 00:00:00')");
        Activity send = Robolectric.buildActivity(SendSMSActivity.class, new Intent()
                .putExtra("PhoneNumber", "13800001111").putExtra("Name", "张三").putExtra("PhoneId", "p1")).setup().get();
        assertEquals("促销", text(send, R.id.tvTemplate));
        ViewGroup rows = send.findViewById(R.id.layParameter);
        // Four rows are shown for the template's variables.
        assertEquals(4, rows.getChildCount());
        ((EditText) rows.getChildAt(1).findViewById(R.id.etValue)).setText("宽带");
        ((EditText) rows.getChildAt(3).findViewById(R.id.etValue)).setText("明天");
        // The customer-name placeholder is filled from the Name extra without any row being
        // edited.
        assertEquals("张三您好，宽带优惠，宽带限时，请明天来电", text(send, R.id.etContent));

        tap(send, R.id.btnSave);
        // The message is handed to another app by an ACTION_VIEW Intent with the number in
        // "address" and the text in "sms_body".
        Intent sms = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("13800001111", sms.getStringExtra("address"));
        assertEquals("张三您好，宽带优惠，宽带限时，请明天来电", sms.getStringExtra("sms_body"));

        // Clearing the content makes the next save refuse with a toast and start nothing.
        type(send, R.id.etContent, "");
        tap(send, R.id.btnSave);
        assertEquals("请输入短信内容！", toast());
        assertNull(shadowOf(send).getNextStartedActivity());
    }

    // The sent-SMS list: filtered by the number it was opened for, one record deleted, then all.
    @Test
    public void smsRecordsFilteredAndDeleted() throws Exception {
        sql("insert into sms_record values('s1', '13800001111', '您好', '2024-01-01 10:00:00')");
        sql("insert into sms_record values('s2', '13800002222', '再见', '2024-01-02 10:00:00')");
        sql("insert into sms_record values('s3', '13800001111', '明天见', '2024-01-03 10:00:00')");
        Activity list = Robolectric.buildActivity(SMSRecordActivity.class,
                new Intent().putExtra("SmsNumber", "1111")).setup().get();
        assertEquals("共有 2 条记录", text(list, R.id.tvRecordCount));

        ViewGroup rows = list.findViewById(R.id.sms_item_list);
        rows.getChildAt(0).performLongClick();
        // Item id 10 deletes only the long-pressed record.
        list.onContextItemSelected(new RoboMenuItem(10));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertEquals("共有 1 条记录", text(list, R.id.tvRecordCount));
        // Clearing the search shows all records again: three inserted minus one deleted leaves
        // two.
        type(list, R.id.etSearch, "");
        assertEquals("共有 2 条记录", text(list, R.id.tvRecordCount));

        rows.getChildAt(0).performLongClick();
        // Item id 11 deletes all records, leaving a count of 0.
        list.onContextItemSelected(new RoboMenuItem(11));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertEquals("共有 0 条记录", text(list, R.id.tvRecordCount));
    }

    private List<Map<String, Object>> templates() {
        List<Map<String, Object>> rows = new ArrayList<>();
        // loadTemplates fills the list it is given instead of returning one.
        new SmsTemplateDao(app).loadTemplates(rows);
        return rows;
    }

    /** Clicks a view, waiting out the app's 800 ms double-tap guard (PhoneUtils.isNotFastClick). */
    static void press(View view) throws Exception {
        // The wait comes before the click, so a click made just before by another helper is not
        // swallowed by the guard.
        waitOutClickGuard();
        view.performClick();
        // Idling the main looper runs what the click posted before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The guard's clock is static: the next test class's first click must not fall inside it. */
    @AfterClass
    public static void waitOutClickGuard() throws Exception {
        // lastClickTime is private and static, so it is read by reflection from the class with no
        // instance.
        Field lastClick = PhoneUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        // Sleeps until 850 ms after the last click, 50 ms beyond the guard; for example a click
        // 300 ms ago gives a sleep of 550 ms, and an old click gives 0.
        Thread.sleep(Math.max(0, lastClick.getLong(null) + 850 - System.currentTimeMillis()));
    }

    static void tap(Activity screen, int id) throws Exception {
        press(screen.findViewById(id));
    }

    /**
     * Unlike press, this does not wait out the click guard before clicking the dialog's view.
     */
    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A phone of the quick-dial list. */
    static void phone(String phoneId, String number, String name) {
        // Every phone goes into the "quick" track with no calls yet and need_call 'Y'; the number
        // and name are bound, not joined into the SQL.
        sql("insert into track_phones(phone_id, track_id, create_date, phone_type, phone_number, c_name, need_call, call_times, is_customer, data_from, mark)"
                + " values(?, 'quick', '2024-01-01 09:00:00', '1', ?, ?, 'Y', 0, 'N', '1', '')", phoneId, number, name);
    }

    static void sql(String statement, Object... args) {
        // Each statement opens its own read-write connection and closes it right after, so later
        // reads through value see the change.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DataPaths.basePath + "se_data", null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(statement, args);
        db.close();
    }
}
