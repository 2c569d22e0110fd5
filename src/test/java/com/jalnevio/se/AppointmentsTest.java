/*
 * Runs the app's follow-up reminder screens under Robolectric, using a real database file that is
 * deleted and rebuilt before every test. Phones are seeded with plain SQL and reminders through
 * AppointmentDao. Screens are then built and driven with helpers shared from other test classes
 * (type, press, click, toast). The results are checked in four ways: view text, started intents, a
 * read-only query on the appointment table, and the event ids that a stub calendar provider
 * records when the app deletes them. Every reminder time is taken relative to the current clock,
 * so the expectations hold on any day they run.
 */
package com.jalnevio.se;

import static com.jalnevio.se.AccountTest.text;
import static com.jalnevio.se.AccountTest.toast;
import static com.jalnevio.se.AccountTest.type;
import static com.jalnevio.se.CallsTest.click;
import static com.jalnevio.se.CallsTest.press;
import static com.jalnevio.se.CallsTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.dao.AppointmentDao;
import app.database.DataPaths;
import app.database.DatabaseUpgrader;
import app.util2.PhoneUtils;
import model.Appointment;

/** Follow-up reminders: the list, the month calendar with its day popup, and the due notice. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {
    /**
     * The running test application, fetched again in freshDatabase for each test and used by
     * appointment to open the DAO.
     */
    private Application app;

    /**
     * Deleting the file before initDatabase makes each test start on a newly initialised schema
     * with no rows left by an earlier test. Clearing deleted before the provider is registered
     * keeps each test's expected list of removed calendar events exact.
     */
    @Before
    public void freshDatabase() {
        app = RuntimeEnvironment.getApplication();
        new File(DataPaths.basePath + "se_data").delete();
        DatabaseUpgrader.initDatabase(app);
        CalendarProvider.deleted.clear();
        // Registers the stub under the platform calendar authority, so the app's deletion of an
        // event URI reaches CalendarProvider.delete and is recorded there.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    // The list: a customer's reminder and another number's, found by search, opened on the
    // customer's detail screen, then one deleted with its phone calendar event; a later search
    // does not bring it back.
    @Test
    public void remindersListedOpenedAndDeleted() throws Exception {
        // p1 is marked a customer ("Y") and p2 is not. The is_customer flag is what later decides
        // which detail screen a row opens.
        phone("p1", "13800001111", "张三", "Y");
        phone("p2", "13800002222", "李四", "N");
        appointment("a1", "p1", "回访报价", hoursFromNow(24), "41");
        appointment("a2", "p2", "再联系", hoursFromNow(48), "42");
        // Both reminders fall 24 and 48 hours ahead, inside the list's default window, so the
        // count reads 2.
        Activity list = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        assertEquals("共有 2 条提醒记录", text(list, R.id.tvRecordCount));
        ViewGroup rows = list.findViewById(R.id.appointment_item_list);
        // The first row holds a2, the reminder 48 hours out, ahead of a1 at 24 hours.
        assertEquals("13800002222", rowText(rows.getChildAt(0), R.id.tvPhone));
        assertEquals("提醒内容：再联系", rowText(rows.getChildAt(0), R.id.tvAppointmentContent));

        // Searching by the contact name leaves only p1's reminder. Row 0 now belongs to p1, and
        // tapping it opens the customer detail with p1 as its PhoneId extra.
        type(list, R.id.etSearch, "张三");
        assertEquals("共有 1 条提醒记录", text(list, R.id.tvRecordCount));
        press(rows.getChildAt(0));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(WillingDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("p1", open.getStringExtra("PhoneId"));

        // Clearing the search brings both rows back, so row 0 is a2 again. Its delete icon only
        // asks for confirmation; the deletion happens on the positive button.
        type(list, R.id.etSearch, "");
        press(rows.getChildAt(0).findViewById(R.id.ivAppointmentDelete));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertEquals("共有 1 条提醒记录", text(list, R.id.tvRecordCount));
        assertEquals(1, rows.getChildCount());
        assertEquals("回访提醒已删除！", toast());
        // Deleting a2 also removes its phone calendar event: the stub saw exactly one URI, ending
        // in a2's event id "42". The appointment row is gone from the database file as well.
        assertEquals(List.of("42"), CalendarProvider.deleted);
        assertNull(noticeOf("a2", "appointment_id"));

        // A number prefix shared by both phones still yields a single row, showing that a fresh
        // query does not bring the deleted reminder back.
        type(list, R.id.etSearch, "138");
        assertEquals("共有 1 条提醒记录", text(list, R.id.tvRecordCount));
        assertEquals("13800001111", rowText(rows.getChildAt(0), R.id.tvPhone));
    }

    // The list shows the coming year; the past-year choice shows the reminders gone by, and a
    // non-customer's reminder opens the record detail screen.
    @Test
    public void pastYearChoiceShowsPastReminders() throws Exception {
        // The reminder lies 24 hours in the past, outside the default window, so the list starts
        // empty and shows the no-data layout.
        phone("p1", "13800001111", "", "N");
        appointment("a1", "p1", "已过", hoursFromNow(-24), "1");
        Activity list = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        assertEquals("共有 0 条提醒记录", text(list, R.id.tvRecordCount));
        assertEquals(View.VISIBLE, list.findViewById(R.id.layNoData).getVisibility());

        ((RadioButton) list.findViewById(R.id.rdTypePast)).setChecked(true);
        assertEquals("共有 1 条提醒记录", text(list, R.id.tvRecordCount));
        ViewGroup rows = list.findViewById(R.id.appointment_item_list);
        // Because p1's is_customer is "N", the row opens the record detail screen in SINGLE mode
        // instead of the customer detail.
        press(rows.getChildAt(0));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(RecordDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("SINGLE", open.getStringExtra("RecordMode"));
    }

    // The calendar flags the reminder's day; tapping the day lists its reminders in a popup, which
    // opens the customer and deletes the reminder with its calendar event.
    @Test
    public void calendarDayFlaggedAndItsPopupOpensAndDeletes() throws Exception {
        phone("p1", "13800001111", "张三", "Y");
        // The reminder is set one hour ahead so it counts as upcoming. cellOf looks the cell up
        // from this same Calendar, so the flagged day follows it even when the hour crosses
        // midnight.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.HOUR_OF_DAY, 1);
        appointment("a1", "p1", "回访报价", PhoneUtils.formatDateTime(when), "77");
        Activity calendar = Robolectric.buildActivity(AppointmentCalendarActivity.class).setup().get();
        // Idling the main looper lets posted work finish, so the day cells exist and carry their
        // flags before they are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        GridView month = (GridView) ((ViewGroup) calendar.findViewById(55)).getChildAt(0);
        LinearLayout day = cellOf(month, when);
        // The third child of a day cell is the flag image. A drawable means the day has a reminder
        // and null means none, checked here against the following day.
        assertNotNull(((ImageView) day.getChildAt(2)).getDrawable());
        assertNull(((ImageView) cellOf(month, dayAfter(when)).getChildAt(2)).getDrawable());

        // tapOn sends a touch down and up at the cell's centre, so the grid maps the coordinates
        // to the cell through its own touch handling.
        tapOn(month, day);
        // The day's reminders appear in a separate window, so the row is searched across window
        // roots, not in the activity's views.
        View row = popupView(R.id.tvAppointmentContent);
        assertEquals("提醒内容：回访报价", ((TextView) row).getText().toString());
        // The tappable item sits two levels above the content text. Pressing it opens the
        // customer, and its delete icon removes the reminder.
        View item = (View) row.getParent().getParent();
        press(item);
        Intent open = shadowOf(calendar).getNextStartedActivity();
        assertEquals(WillingDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("p1", open.getStringExtra("PhoneId"));

        // Deletion follows the same path as in the list: confirmation, then event "77" removed
        // through the stub and the appointment row deleted.
        press(item.findViewById(R.id.ivAppointmentDelete));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertEquals(List.of("77"), CalendarProvider.deleted);
        assertNull(noticeOf("a1", "appointment_id"));
        assertEquals("回访提醒已删除！", toast());

        // btnGet leaves the calendar for the reminder list screen.
        press(calendar.findViewById(R.id.btnGet));
        assertEquals(AppointmentActivity.class.getName(),
                shadowOf(calendar).getNextStartedActivity().getComponent().getClassName());
    }

    // The month bar steps to the next month and back to today's.
    @Test
    public void calendarBrowsesMonthsAndReturnsToToday() throws Exception {
        // Calendar.MONTH is zero-based, hence the +1: a MONTH of 0 is expected to show as 1月 after
        // the year and 年.
        Activity calendar = Robolectric.buildActivity(AppointmentCalendarActivity.class).setup().get();
        Calendar now = Calendar.getInstance();
        String thisMonth = now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月";
        assertEquals(thisMonth, text(calendar, R.id.tvMonth));
        // The next button starts the flipper's slide, and slide then runs the in-animation to its
        // end before the title is read.
        calendar.findViewById(R.id.btnNext).performClick();
        slide(calendar);
        // Starting from day 1 makes the expected month independent of today's day. When MONTH is
        // 11, add also moves YEAR forward, so December leads to 1月 of the next year.
        now.set(Calendar.DAY_OF_MONTH, 1);
        now.add(Calendar.MONTH, 1);
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月", text(calendar, R.id.tvMonth));
        calendar.findViewById(R.id.layoutGetToday).performClick();
        assertEquals(thisMonth, text(calendar, R.id.tvMonth));
    }

    // The main screen opens the notice of a reminder due now: it shows the customer and the text, marks the
    // reminder read and opens the customer; the main screen back at the front does not show it again.
    @Test
    public void dueReminderNoticeShownMarkedReadAndOpensCustomer() throws Exception {
        phone("p1", "13800001111", "张三", "Y");
        // The notice time is the current time, so the reminder is already due when the main screen
        // first checks.
        appointment("a1", "p1", "回访报价", PhoneUtils.getNowDateTime(), "5");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Starting the main screen launches the notice activity, and that intent is reused to
        // build the notice.
        Intent due = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AppointmentNoticeActivity.class.getName(), due.getComponent().getClassName());
        Activity notice = Robolectric.buildActivity(AppointmentNoticeActivity.class, due).setup().get();
        assertEquals("张三", text(notice, R.id.tvName));
        assertEquals("13800001111", text(notice, R.id.tvPhoneNumber));
        assertEquals("回访报价", text(notice, R.id.tvNoticeContent));
        // has_read is already "Y" as soon as the notice is built, before any button is pressed.
        assertEquals("Y", noticeOf("a1", "has_read"));

        // btnSave opens p1's customer detail and finishes the notice.
        press(notice.findViewById(R.id.btnSave));
        Intent open = shadowOf(notice).getNextStartedActivity();
        assertEquals(WillingDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("p1", open.getStringExtra("PhoneId"));
        assertTrue(notice.isFinishing());
        // Sending the main screen back through pause and resume brings it to the front again.
        // Because a1 is read, no second notice starts.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // one falling due while the main screen stays at the front is found within a minute
        appointment("a2", "p1", "再次回访", PhoneUtils.getNowDateTime(), "6");
        // Advancing the looper clock by one minute lets the main screen find a2 while it stays at
        // the front. The notice it starts carries a2's id under appointmentId.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        assertEquals("a2", shadowOf(main.get()).getNextStartedActivity().getStringExtra("appointmentId"));
    }

    // A notice for a reminder that no longer exists closes at once and opens nothing.
    @Test
    public void noticeOfMissingReminderCloses() {
        // The database was rebuilt empty, so "gone" names no reminder row.
        Activity notice = Robolectric.buildActivity(AppointmentNoticeActivity.class,
                new Intent().putExtra("appointmentId", "gone")).setup().get();
        assertTrue(notice.isFinishing());
        assertNull(shadowOf(notice).getNextStartedActivity());
    }

    /** Records the events the app deletes from the phone's calendar. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Shared by every provider instance and every test; freshDatabase clears it before each
         * registration.
         */
        static final List<String> deleted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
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
            // For a URI ending in /42 this stores "42", the same text given to appointment as the
            // event id.
            deleted.add(uri.getLastPathSegment());
            // Reports one row deleted, so the app sees the event removal as done.
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Inserts a phone on the 'quick' track with fixed defaults. phoneId, number, name and customer
     * bind in that order to the four placeholders, and customer goes into is_customer.
     */
    static void phone(String phoneId, String number, String name, String customer) {
        sql("insert into track_phones(phone_id, track_id, create_date, phone_type, phone_number, c_name, need_call, call_times, is_customer, tags_id, data_from, mark)"
                + " values(?, 'quick', '2024-01-01 09:00:00', '1', ?, ?, 'Y', 0, ?, '1', '1', '')", phoneId, number, name, customer);
    }

    /**
     * Stores the reminder through the app's own DAO, so it gets whatever columns the DAO fills in,
     * and the test fails at once if the insert reports failure. noticeTime must have
     * formatDateTime's layout, as hoursFromNow and getNowDateTime give.
     */
    private void appointment(String id, String phoneId, String content, String noticeTime, String eventId) {
        Appointment appointment = new Appointment();
        appointment.setAppointmentId(id);
        appointment.setPhoneId(phoneId);
        appointment.setTrackId("quick");
        appointment.setContent(content);
        appointment.setNoticeTime(noticeTime);
        appointment.setEventId(eventId);
        assertTrue(new AppointmentDao(app).insertAppointment(appointment));
    }

    /**
     * Reads a child TextView of a list row; any id that is not a TextView throws
     * ClassCastException.
     */
    static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Negative hours give past times: -24 is this same time yesterday.
     */
    private static String hoursFromNow(int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        return PhoneUtils.formatDateTime(c);
    }

    private static Calendar dayAfter(Calendar day) {
        // Works on a clone so the caller's Calendar stays where it was.
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DATE, 1);
        return next;
    }

    /**
     * Opens the database file read-only on its own connection. It returns the column's value as
     * text, or null when no row has that id, and that null is how the tests detect a deleted
     * reminder. column is pasted into the SQL, so it must be a real column name.
     */
    private static String noticeOf(String appointmentId, String column) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DataPaths.basePath + "se_data", null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select " + column + " from appointment where appointment_id = ?", new String[]{appointmentId})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** The month grid's cell of the given day (cells carry their Date as tag). */
    private static LinearLayout cellOf(GridView month, Calendar day) {
        // Both sides are formatted to day text, so the match ignores time of day. The test relies
        // on formatIsoDate and formatDateValue giving the same form for the same day.
        String key = PhoneUtils.formatIsoDate(day);
        for (int i = 0; i < month.getChildCount(); i++) {
            View cell = month.getChildAt(i);
            if (key.equals(PhoneUtils.formatDateValue((Date) cell.getTag()))) {
                return (LinearLayout) cell;
            }
        }
        // Only cells currently laid out as grid children are searched, so a day outside the shown
        // grid fails here.
        throw new AssertionError("no cell for " + key);
    }

    /** A finger tap in the middle of the cell. */
    private static void tapOn(GridView month, View cell) {
        // The coordinates come from the cell's layout position inside the grid, which is the frame
        // the grid's dispatchTouchEvent expects.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        month.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down, at the same point, so the grid reads it as
        // a tap, not a drag.
        month.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click handling posted after the up event, so the popup is open before the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the month slide to its end (Robolectric's ViewFlipper shows the next child without animating). */
    private static void slide(Activity screen) {
        Animation in = ((ViewFlipper) screen.findViewById(55)).getInAnimation();
        Transformation step = new Transformation();
        // The 1×1 sizes give the animation the setup it needs. Asking for its transformation at
        // time 0 and then at its duration runs it start to end, which fires its end callbacks.
        in.initialize(1, 1, 1, 1);
        in.setStartTime(0);
        in.getTransformation(0, step);
        in.getTransformation(in.getDuration(), step);
        // Runs anything the end of the slide posted, such as the month title update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view shown in the newest popup window that has it. */
    static View popupView(int id) {
        // Walks window roots from newest to oldest and returns the first shown view with the id. A
        // popup's view therefore wins over the same id in the activity behind it, and roots that
        // are null are skipped.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View root = windows.getRootView(names[i]);
            View view = root == null ? null : root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new AssertionError("no window shows view " + id);
    }
}
