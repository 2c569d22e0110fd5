/*
 * Drives the screens used on a call after it ends through Robolectric and checks the result codes,
 * result extras and database rows each one produces. Those screens are the call-log picker, the
 * recording picker, the quick-call summary, the customer detail and editor, the call history,
 * customer info and the follow-up log editor. Every test starts from a newly created database file
 * and an emptied fake call-log provider, both set up in freshDatabase. Helpers from AccountTest
 * and CallsTest insert phones and calls, type into fields, tap, pick dialog entries and read
 * columns back. await polls until a screen's loading has produced the expected view state.
 */
package com.jalnevio.se;

import static com.jalnevio.se.AccountTest.await;
import static com.jalnevio.se.AccountTest.text;
import static com.jalnevio.se.AccountTest.type;
import static com.jalnevio.se.CallsTest.callOf;
import static com.jalnevio.se.CallsTest.phone;
import static com.jalnevio.se.CallsTest.phoneOf;
import static com.jalnevio.se.CallsTest.pick;
import static com.jalnevio.se.CallsTest.press;
import static com.jalnevio.se.CallsTest.sql;
import static com.jalnevio.se.CallsTest.tap;
import static com.jalnevio.se.CallsTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import app.database.DataPaths;
import app.database.DatabaseUpgrader;
import app.database.RecentCallItem;
import app.util2.PhoneUtils;

/** Call records after the call: the call log and recordings picked for a call, summaries, follow-up logs. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /**
     * The call's time in the text form the screens take as an extra and the calls table keeps in
     * call_end; call-log rows and file times below are placed relative to its parsed millisecond
     * value.
     */
    private static final String CALL_TIME = "2024-03-01 10:00:00";
    private Application app;

    @AfterClass
    public static void waitOutClickGuard() throws Exception {
        CallsTest.waitOutClickGuard();
    }

    @Before
    public void freshDatabase() {
        app = RuntimeEnvironment.getApplication();
        // Deleting the file at the fixed data path before initDatabase makes each test start from
        // a newly built schema and its seed rows, so rows written by an earlier test cannot show
        // up here.
        new File(DataPaths.basePath + "se_data").delete();
        DatabaseUpgrader.initDatabase(app);
        // The provider's rows list outlives a single test, so it is emptied by hand; registering
        // the provider again binds it to this test's application under the real CallLog authority,
        // which the screens query.
        CallsTest.CallLogProvider.rows.clear();
        Robolectric.setupContentProvider(CallsTest.CallLogProvider.class, CallLog.AUTHORITY);
    }

    // Recent calls: the number's outgoing calls from a minute before the call time on are listed;
    // the one tapped goes back to the record with result code 406.
    @Test
    public void recentCallsOfNumberListedAndOneReturned() throws Exception {
        long callTime = PhoneUtils.parseToMillis(CALL_TIME);
        // Three call-log rows are added, and only the last one can pass. The first has the same
        // number but lies two hours before the call, the second is a minute after but for another
        // number, and the third has the same number two minutes after, which makes the count one.
        CallsTest.CallLogProvider.add("13800001111", callTime - 2 * 3600 * 1000, 50, "0");
        CallsTest.CallLogProvider.add("13900009999", callTime + 60 * 1000, 10, "0");
        CallsTest.CallLogProvider.add("13800001111", callTime + 2 * 60 * 1000, 20, "1");
        Activity recent = Robolectric.buildActivity(RecentCallActivity.class, new Intent()
                .putExtra("PhoneNumber", "13800001111").putExtra("CallTime", CALL_TIME)).setup().get();
        assertEquals("最近1条通话记录", text(recent, R.id.tvRecordCount));

        // The list holds exactly one row, so child 0 is the two-minute row.
        press(((ViewGroup) recent.findViewById(R.id.recent_item_list)).getChildAt(0));
        // 406 is the result code the screen sets for a picked call-log entry.
        assertEquals(406, shadowOf(recent).getResultCode());
        Map<String, String> call = ((RecentCallItem) shadowOf(recent).getResultIntent()
                .getSerializableExtra("ResultRecent")).getData();
        // The returned item carries the picked row's values, so a duration of 20 proves the third
        // row was the one handed back.
        assertEquals("20", call.get("duration"));
        assertEquals("1", call.get("callStatus"));
        assertEquals("2", call.get("sim"));
    }

    // Recordings: files written within the hour after the call and naming its number (or no
    // mobile number) are listed; the one tapped goes back with result code 400.
    @Test
    public void recordingsOfCallListedAndOneChosen() throws Exception {
        // Without the all-files permission the screen cannot list the recording directory at all.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "Sounds/CallRecord");
        dir.mkdirs();
        long callTime = PhoneUtils.parseToMillis(CALL_TIME);
        // Four files are written, and only this one has both the call's number in its name and a
        // modified time five minutes after the call. The other number, the file two hours early
        // and the text file are all left out, as the count of one shows.
        File match = recording(dir, "13800001111_0301.m4a", callTime + 5 * 60 * 1000);
        recording(dir, "13900009999_0301.m4a", callTime + 5 * 60 * 1000);
        recording(dir, "13800001111_0229.m4a", callTime - 2 * 3600 * 1000);
        recording(dir, "notes.txt", callTime + 5 * 60 * 1000);
        // apply updates the in-memory preferences at once, so the screen built next already reads
        // this directory as its storage path.
        app.getSharedPreferences("SysConfig", 0).edit().putString("soundStorage", dir.getPath()).apply();
        // CallId is not used for matching; it is echoed back as ResultCallId so the caller knows
        // which call the recording belongs to.
        Activity sounds = Robolectric.buildActivity(RecentSoundActivity.class, new Intent().putExtra("CallTime", CALL_TIME)
                .putExtra("CallNumber", "13800001111").putExtra("CallId", "c1")).setup().get();
        assertEquals("有1条录音", text(sounds, R.id.tvRecordCount));

        press(((ViewGroup) sounds.findViewById(R.id.recent_item_list)).getChildAt(0));
        // 400 is the result code the screen uses for a chosen recording.
        assertEquals(400, shadowOf(sounds).getResultCode());
        assertEquals(match.getPath(), shadowOf(sounds).getResultIntent().getSerializableExtra("ResultPath"));
        assertEquals("c1", shadowOf(sounds).getResultIntent().getStringExtra("ResultCallId"));
    }

    /**
     * Creates a small file and sets its modified time, so that the screen's time window and name
     * filter can be tested against exact times relative to the call.
     */
    private static File recording(File dir, String name, long modified) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is 64 zero bytes; the test depends only on the file's name and modified
            // time.
            out.write(new byte[64]);
        }
        file.setLastModified(modified);
        return file;
    }

    // The summary after a quick call: name, intent tag, other tags and the summary are saved.
    @Test
    public void quickCallSummarySaved() throws Exception {
        phone("p1", "13800001111", "");
        // Call c1 belongs to the quick track, with 35 seconds, status '1' and an empty call_log;
        // CALL_TIME is bound as the call_end parameter.
        sql("insert into track_calls(call_id, track_id, phone_id, call_end, call_len, call_status, call_sim, call_prefix,"
                + " record_path, call_log, type, sys_call_id) values('c1', 'quick', 'p1', ?, 35, '1', 1, '', '', '', 1, 0)", CALL_TIME);
        // last_call_id points the phone at c1, which gives the summary screen a call whose
        // call_log it can fill.
        sql("update track_phones set last_call_id = 'c1' where phone_id = 'p1'");
        Activity add = Robolectric.buildActivity(QuickAddActivity.class, new Intent().putExtra("PhoneId", "p1")).setup().get();
        // Typing starts only after a dialog has appeared and been closed again, so the fields
        // exist in their loaded state before the test types into them.
        await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        type(add, R.id.etName, "王先生");
        type(add, R.id.etContent, "下周再联系");
        tap(add, R.id.tvTags);
        // Picking this intent tag stores tags_id "2", the value checked after saving, while the
        // A-tag in the next test stores "1".
        pick(ShadowDialog.getLatestDialog(), "B类客户");
        // This stands in for the other-tags picker's reply: ids 1 and 9, with one name for each
        // id.
        Intent chosen = new Intent().putStringArrayListExtra("ReturnTagIdList", new ArrayList<>(Arrays.asList("1", "9")))
                .putStringArrayListExtra("ReturnTagNameList", new ArrayList<>(Arrays.asList("愿意沟通", "经营")));
        tap(add, R.id.layOtherTags);
        // The started picker's intent is answered with result code 505 and the prepared reply; the
        // screen adds one label view per returned name, which makes two.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), 505, chosen);
        assertEquals(2, ((ViewGroup) add.findViewById(R.id.labelsOther)).getChildCount());

        tap(add, R.id.btnSave);
        await(add::isFinishing);
        assertEquals("王先生", phoneOf("p1", "c_name"));
        assertEquals("2", phoneOf("p1", "tags_id"));
        // The chosen ids are saved comma-joined in the order they were returned.
        assertEquals("1,9", phoneOf("p1", "other_tags"));
        assertEquals("下周再联系", callOf("p1", "call_log"));
    }

    // A customer without a follow-up status shows none; the intent tag chosen is saved as the tag
    // (the remark stays); removing the customer from the menu takes only this customer off.
    @Test
    public void customerTagSavedAndCustomerRemoved() throws Exception {
        phone("p1", "13800001111", "张三");
        // The phone starts as a customer with a remark but no willing tag, so the detail screen
        // has no follow-up box to check.
        sql("update track_phones set is_customer = 'Y', mark = '老客户' where phone_id = 'p1'");
        Activity detail = Robolectric.buildActivity(WillingDetailActivity.class, new Intent()
                .putExtra("RecordMode", "SINGLE").putExtra("PhoneId", "p1")).setup().get();
        // The phone number appears only once the screen has loaded the customer, so the checks
        // wait for it.
        await(() -> text(detail, R.id.tvPhoneNumber).equals("13800001111"));
        assertFalse(((CheckBox) detail.findViewById(R.id.checkBox1)).isChecked());

        tap(detail, R.id.tvTags);
        pick(ShadowDialog.getLatestDialog(), "A类客户");
        // The tag is written as soon as it is picked, with no save tap, and the remark column is
        // left as it was.
        assertEquals("1", phoneOf("p1", "tags_id"));
        assertEquals("老客户", phoneOf("p1", "mark"));

        tap(detail, R.id.layRight);
        // The remove entry sits in a popup opened from layRight, and it takes effect only after
        // the following confirm dialog.
        press(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tvCancel));
        CallsTest.click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertEquals("N", phoneOf("p1", "is_customer"));
        // The quick list row stays undeleted, so the removal clears only the phone's customer flag
        // and leaves the list in place.
        assertEquals("N", value("select is_delete from track_list where track_id = 'quick'"));
    }

    // Going to the next customer of a list shows that customer's follow-up status, not the last one's.
    @Test
    public void nextCustomerShowsItsOwnFollowUpStatus() throws Exception {
        phone("p1", "13800001111", "张三");
        phone("p2", "13800002222", "李四");
        // willing_tags_id 10 shows as checkBox4 and 8 as checkBox2, as the assertions below
        // establish.
        sql("update track_phones set is_customer = 'Y', willing_tags_id = '10' where phone_id = 'p1'");
        sql("update track_phones set is_customer = 'Y', willing_tags_id = '8' where phone_id = 'p2'");
        // In list mode the screen walks the PhoneIdList in order, beginning with p1.
        Activity detail = Robolectric.buildActivity(WillingDetailActivity.class, new Intent().putExtra("RecordMode", "LIST")
                .putStringArrayListExtra("PhoneIdList", new ArrayList<>(Arrays.asList("p1", "p2")))).setup().get();
        await(() -> text(detail, R.id.tvPhoneNumber).equals("13800001111"));
        assertTrue(((CheckBox) detail.findViewById(R.id.checkBox4)).isChecked());

        tap(detail, R.id.ivNext);
        await(() -> text(detail, R.id.tvPhoneNumber).equals("13800002222"));
        // The index reads position over list size, so the second of two entries shows 2/2.
        assertEquals("2/2", text(detail, R.id.tvListIndex));
        assertTrue(((CheckBox) detail.findViewById(R.id.checkBox2)).isChecked());
        // The box that p1 had checked must be cleared, which shows the status views are reset for
        // each customer and not only added to.
        assertFalse(((CheckBox) detail.findViewById(R.id.checkBox3)).isChecked());
        assertFalse(((CheckBox) detail.findViewById(R.id.checkBox4)).isChecked());
    }

    // A number's call history: every call to it, from any list, expands to its summary and opens
    // its record read-only.
    @Test
    public void callHistoryOfNumberListed() throws Exception {
        phone("p1", "13800001111", "张三");
        // c1 has a summary and 35 seconds, while c2 is a zero-length call with another status and
        // no summary; both rows carry the same call_end.
        sql("insert into track_calls(call_id, track_id, phone_id, call_end, call_len, call_status, call_sim, call_prefix,"
                + " record_path, call_log, type, sys_call_id) values('c1', 'quick', 'p1', ?, 35, '1', 1, '', '', '有意向', 1, 0)", CALL_TIME);
        sql("insert into track_calls(call_id, track_id, phone_id, call_end, call_len, call_status, call_sim, call_prefix,"
                + " record_path, call_log, type, sys_call_id) values('c2', 'quick', 'p1', ?, 0, '2', 1, '', '', '', 1, 0)", CALL_TIME);
        Activity history = Robolectric.buildActivity(HistoryActivity.class, new Intent()
                .putExtra("PhoneNumber", "13800001111").putExtra("PhoneId", "p1")).setup().get();
        ViewGroup rows = history.findViewById(R.id.history_item_list);
        await(() -> rows.getChildCount() == 2);
        // The test expects c1, the call with the summary, at the second position of the list.
        View first = rows.getChildAt(1);
        press(first);
        assertEquals(View.VISIBLE, first.findViewById(R.id.layMore).getVisibility());
        // The expanded row shows the call_log text after a fixed label prefix.
        assertEquals("电话小结：有意向", ((TextView) first.findViewById(R.id.tvContent)).getText().toString());
        press(first.findViewById(R.id.btnDetail));
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals("c1", open.getStringExtra("CallId"));
        // The detail button opens the record of that same call, flagged as read-only.
        assertTrue(open.getBooleanExtra("FromReadOnly", false));
    }

    // A customer's info: the name and the quick fields typed in are saved.
    @Test
    public void customerInfoFieldsSaved() throws Exception {
        phone("p1", "13800001111", "");
        Activity info = Robolectric.buildActivity(PersonInfoActivity.class, new Intent()
                .putExtra("PhoneId", "p1").putExtra("TrackId", "quick")).setup().get();
        ViewGroup rows = info.findViewById(R.id.layUserInfo);
        // The custom field rows are built after loading; the view tagged 100 is the first field's
        // input, so the test waits for it before typing.
        await(() -> rows.findViewWithTag(100) != null);
        assertEquals("13800001111", text(info, R.id.tvPhoneNumber));
        type(info, R.id.etName, "赵六");
        ((TextView) rows.findViewWithTag(100)).setText("星河科技");
        tap(info, R.id.btnSave);
        await(info::isFinishing);
        assertEquals("赵六", phoneOf("p1", "c_name"));
        // Custom field values are stored in dbcase_data under the key made of phone id, '+' and
        // track id, with the first field in character1.
        assertEquals("星河科技", value("select character1 from dbcase_data where phone_id = 'p1+quick'"));
    }

    // A customer's date field keeps the picked year, and a date-time field its time as well.
    @Test
    public void customerDateFieldsKeepYearAndTime() throws Exception {
        phone("p1", "13800001111", "");
        // Type 5 makes character2 a date field and type 6 makes character3 a date-time field, as
        // the stored formats checked at the end show.
        sql("update dbcase_chars set char_datatype = 5 where column_name = 'character2'");
        sql("update dbcase_chars set char_datatype = 6 where column_name = 'character3'");
        Activity info = Robolectric.buildActivity(PersonInfoActivity.class, new Intent()
                .putExtra("PhoneId", "p1").putExtra("TrackId", "quick")).setup().get();
        ViewGroup rows = info.findViewById(R.id.layUserInfo);
        await(() -> rows.findViewWithTag(1002) != null);
        // Field n's row is tagged 1000 + n and holds a view tagged n; for example n = 2 gives row
        // 1002, view 2. Pressing that view opens a date popup, and confirming it unchanged keeps
        // today's date.
        for (int field = 1; field <= 2; field++) {
            press(rows.findViewWithTag(1000 + field).findViewWithTag(field));
            press(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tvDateConfirm));
        }
        tap(info, R.id.btnSave);
        await(info::isFinishing);
        String today = PhoneUtils.formatIsoDate(Calendar.getInstance());
        assertEquals(today, value("select character2 from dbcase_data where phone_id = 'p1+quick'"));
        // The date-time field stores today's date followed by a space and a two-digit hour, minute
        // and second.
        assertTrue(value("select character3 from dbcase_data where phone_id = 'p1+quick'").matches(today + " \\d\\d:\\d\\d:\\d\\d"));
    }

    // A customer added by hand: a source and a valid number are needed; the customer is saved as an
    // intended customer with the first follow-up status.
    @Test
    public void customerAddedByHand() throws Exception {
        Activity add = Robolectric.buildActivity(WillingEditActivity.class, new Intent().putExtra("RecordMode", "NewRecord")).setup().get();
        type(add, R.id.etPhone, "12345");
        // The source is checked before the number, so the first save gives the source message even
        // though 12345 is also invalid.
        tap(add, R.id.btnSave);
        assertEquals("请选择客户来源！", AccountTest.toast());
        tap(add, R.id.tvFrom);
        ListView sources = ShadowDialog.getLatestDialog().findViewById(R.id.lvSelect);
        // The first entry of the source dialog is read from its adapter and then picked, so the
        // test does not depend on the list's contents.
        String source = (String) ((Map<?, ?>) sources.getAdapter().getItem(0)).get("ListItemTitle");
        pick(ShadowDialog.getLatestDialog(), source);
        tap(add, R.id.btnSave);
        assertEquals("请输入正确的电话号码！", AccountTest.toast());
        type(add, R.id.etPhone, "13800005555");
        type(add, R.id.etName, "李四");
        tap(add, R.id.btnSave);
        await(add::isFinishing);
        // Name, customer flag and willing tag are joined with '|'; a hand-added customer gets
        // willing tag 7, the first follow-up status.
        assertEquals("李四|Y|7", value("select c_name || '|' || is_customer || '|' || willing_tags_id from track_phones where phone_number = '13800005555'"));
    }

    // Editing a customer: a number field's new value, put on its button by the calculator, is saved.
    @Test
    public void customerNumberFieldSavedFromCalculator() throws Exception {
        phone("p1", "13800001111", "张三");
        sql("update track_phones set is_customer = 'Y' where phone_id = 'p1'");
        // Customer data exists beforehand with 30 in character3, so the editor must load it into
        // the field before it can be changed.
        sql("insert into dbcase_data(phone_id, track_id, character3) values('p1+quick', 'quick', '30')");
        Activity edit = Robolectric.buildActivity(WillingEditActivity.class, new Intent().putExtra("RecordMode", "ModifyRecord")
                .putExtra("PhoneId", "p1").putExtra("TrackId", "quick")).setup().get();
        await(() -> text(edit, R.id.etPhone).equals("13800001111"));
        // Row 1002 holds the second custom field, which maps to character3; its view tagged 2 is
        // the button whose text carries the value.
        TextView age = ((ViewGroup) edit.findViewById(R.id.layUserInfo)).findViewWithTag(1002).findViewWithTag(2);
        assertEquals("30", age.getText().toString());
        // Setting the button text stands in for the calculator's reply; the save reads the value
        // from that text.
        age.setText("35");
        tap(edit, R.id.btnSave);
        await(edit::isFinishing);
        assertEquals("35", value("select character3 from dbcase_data where phone_id = 'p1+quick'"));
    }

    // A customer's follow-ups: a new log written in the log editor shows in the customer's timeline.
    @Test
    public void followUpLogAddedToCustomerTimeline() throws Exception {
        phone("p1", "13800001111", "张三");
        sql("update track_phones set is_customer = 'Y' where phone_id = 'p1'");
        Activity detail = Robolectric.buildActivity(WillingDetailActivity.class, new Intent()
                .putExtra("RecordMode", "SINGLE").putExtra("PhoneId", "p1")).setup().get();
        await(() -> text(detail, R.id.tvPhoneNumber).equals("13800001111"));
        ViewGroup timeline = detail.findViewById(R.id.process_item_list);
        // A new customer has no follow-ups, so the timeline starts empty.
        assertEquals(0, timeline.getChildCount());

        tap(detail, R.id.fabLog);
        Intent open = shadowOf(detail).getNextStartedActivity();
        // The log editor is built from the exact intent the detail screen started, so it receives
        // that screen's extras.
        Activity log = Robolectric.buildActivity(WillingLogEditActivity.class, open).setup().get();
        tap(log, R.id.btnSave);
        // Saving with no content shows a message and does not close the editor.
        assertEquals("请输入跟进内容！", AccountTest.toast());
        tap(log, R.id.tvWay);
        pick(ShadowDialog.getLatestDialog(), "微信沟通");
        type(log, R.id.etLog, "已加微信，发了报价");
        tap(log, R.id.btnSave);
        // The save finishes the editor right away, with no wait, so the row is already written
        // when it is read back.
        assertTrue(log.isFinishing());
        // Type 3 marks the track_calls row as a follow-up log and not a call.
        assertEquals("3", value("select type from track_calls where phone_id = 'p1' and call_log = '已加微信，发了报价'"));

        // Handing the editor's result back to the detail screen is what makes it reload the
        // timeline, whose one entry is titled with the chosen way.
        shadowOf(detail).receiveResult(open, shadowOf(log).getResultCode(), shadowOf(log).getResultIntent());
        await(() -> timeline.getChildCount() == 1);
        assertEquals("微信沟通", ((TextView) timeline.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
    }
}
