/*
 * Tests, run under Robolectric, for importing numbers into tracks, recording calls and reading
 * call statistics, using TrackDao together with TrackPhoneDao and CallDao. Before each test the
 * data file is deleted and DatabaseUpgrader.initDatabase lays out a fresh one. The three DAOs are
 * built only after that, over the new file. Import results come back in a returned count string
 * and in three lists that collect held-back numbers. These lists are instance fields, and JUnit
 * builds a new instance for each test, so each test starts with them empty.
 */
package app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.database.DataPaths;
import app.database.DatabaseUpgrader;
import app.model.CallRecord;
import app.model.CustomerInfo;
import app.model.TrackInfo;
import app.util2.PhoneUtils;
import model.BlackListInfo;

@RunWith(RobolectricTestRunner.class)
public class TrackDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The database file at DataPaths.basePath. Deleting it around each test keeps rows from one
     * test out of the next.
     */
    private final File dataFile = new File(DataPaths.basePath + "se_data");
    /**
     * Filled by the import calls with the numbers they skipped because they are blacklisted.
     */
    private final ArrayList<String> blackList = new ArrayList<>();
    /**
     * Filled by addPhonesToTrack with the numbers that were already in the target track.
     */
    private final ArrayList<String> addedBefore = new ArrayList<>();
    /**
     * Filled with the numbers skipped because they were imported within the window that the last
     * two import arguments give.
     */
    private final ArrayList<String> importedBefore = new ArrayList<>();
    private TrackDao trackDao;
    private TrackPhoneDao phoneDao;
    private CallDao callDao;

    @Before
    public void layOutDatabase() {
        // The delete comes first so that initDatabase lays out a new file instead of opening one
        // left by an earlier test.
        dataFile.delete();
        DatabaseUpgrader.initDatabase(context);
        trackDao = new TrackDao(context);
        phoneDao = new TrackPhoneDao(context);
        callDao = new CallDao(context);
    }

    @After
    public void removeDatabase() {
        // Also removes the file for test classes run after this one that use the same path.
        dataFile.delete();
    }

    @Test
    public void numbersAddedToANewTrackAreReadBackWithTotals() {
        BlackListInfo black = new BlackListInfo();
        black.setBlackId("b1");
        black.setPhoneNumber("139-0000-0009");
        // The blacklisted number is stored with dashes, yet the import below still holds back
        // 13900000009, so the blacklist match ignores the dashes.
        new BlackListDao(context).insertBlackItem(black);

        // Three numbers go in and the blacklisted one drops out, leaving the count "2". The window
        // check is on (true, 7 days), but nothing was imported before, so it holds nothing back.
        String result = trackDao.addPhonesToNewTrack("t1", new String[]{"13800000001", "13800000002", "13900000009"},
                blackList, importedBefore, "Spring list", "1", true, 7);
        // Recomputes phone_total and call_total before the track is read. The total assertions
        // below depend on this call.
        trackDao.refreshTrackTotals("t1");

        assertEquals("2", result);
        assertEquals(List.of("13900000009"), blackList);
        TrackInfo track = trackDao.getTrack("t1");
        assertEquals("Spring list", track.getTrackName());
        assertEquals("2", track.getPhoneTotal());
        assertEquals("0", track.getCallTotal());
        List<Map<String, Object>> phones = new ArrayList<>();
        // Fills the list with one map per phone row of t1.
        phoneDao.loadTrackPhones(phones, "t1", "", "0", true);
        assertEquals(2, phones.size());
    }

    @Test
    public void numbersImportedWithinTheWindowAreHeldBack() {
        // The window check is off (false, 0), so the number is accepted and becomes a recent
        // import for the calls below.
        trackDao.addPhonesToNewTrack("t1", new String[]{"13800000001"}, blackList, importedBefore, "First", "1", false, 0);

        // With nothing new to add, the new track is not created either.
        assertEquals("0", trackDao.addPhonesToNewTrack("t2", new String[]{"13800000001"}, blackList, importedBefore,
                "Again", "1", true, 7));
        assertEquals(List.of("13800000001"), importedBefore);
        // When no track exists, getTrack gives an object whose id is null rather than null itself.
        assertNull(trackDao.getTrack("t2").getTrackId());

        // Into the existing t1, 13800000001 is already present and goes to addedBefore, while
        // 13800000003 is new, so the count is "1".
        assertEquals("1", trackDao.addPhonesToTrack("t1", new String[]{"13800000001", "13800000003"}, blackList,
                addedBefore, importedBefore, "1", true, 7));
        assertEquals(List.of("13800000001"), addedBefore);
    }

    @Test
    public void aRecordedCallChangesTheTrackAndNumberCounts() {
        // This test takes the phone id of the one imported number.
        String phoneId = importOne();

        // As the call screen saves a finished call.
        CustomerInfo phone = phoneDao.findPhone(phoneId);
        // The call is stored first. The phone row is then updated separately: needCall set to N,
        // the call count raised by one, and the last call and log ids pointed at c1.
        callDao.addCall(call("c1", phoneId, PhoneUtils.getNowDateTime(), "1"));
        phone.setNeedCall("N");
        // callTimes is a string, so it is parsed with roundToInt, incremented and written back.
        // From a new import this gives "1", as asserted below.
        phone.setCallTimes(String.valueOf(PhoneUtils.roundToInt(phone.getCallTimes()) + 1));
        phone.setLastCallId("c1");
        phone.setLastLogId("c1");
        // Persists the changed phone fields. The next line then recounts the track's calls.
        phoneDao.updatePhoneTag(phone, true);
        trackDao.refreshTrackTotals("t1");

        assertEquals("1", trackDao.getTrack("t1").getCallTotal());
        assertEquals("1", phoneDao.findPhone(phoneId).getCallTimes());
        List<Map<String, Object>> calls = new ArrayList<>();
        phoneDao.loadPhoneCalls(calls, "13800000001");
        assertEquals(1, calls.size());
        // In loadPhoneCalls maps, call_times comes back as the Integer 1, not the string stored on
        // the phone.
        assertEquals(1, calls.get(0).get("call_times"));
        // The number resolves to the phone id through its recorded call.
        assertEquals(phoneId, callDao.findRecentPhoneId("13800000001"));
    }

    @Test
    public void dateWindowsFindTheCallsOfTheirDays() {
        String phoneId = importOne();
        // Status "1" counts as connected and not failed. Status "3" counts toward failed, as the
        // yesterday figures below show.
        callDao.addCall(call("c1", phoneId, PhoneUtils.getNowDateTime(), "1"));
        // Setting the hour to 12 puts the stamp mid-day, well inside the day it is meant for.
        callDao.addCall(call("c2", phoneId, noonDaysAgo(1), "3"));
        callDao.addCall(call("c3", phoneId, noonDaysAgo(3), "2"));

        Map<String, Object> today = new HashMap<>();
        trackDao.fillTodayStats(today);
        // Today has only c1 (status 1): total 1, failed 0. Yesterday has c2 (status 3): total 1,
        // failed 1. c3 is three days back and counts in neither. The figures come back as Doubles.
        assertEquals(1.0, today.get("today_total"));
        assertEquals(0.0, today.get("today_failed"));
        assertEquals(1.0, today.get("yesterday_total"));
        assertEquals(1.0, today.get("yesterday_failed"));

        List<Map<String, Object>> days = new ArrayList<>();
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, -3);
        // Three days ago through today gives four entries, newest first. Index 0 is today, where
        // c1 is connected. Index 1 is yesterday with c2. Index 2 is two days ago with no call, so
        // its total is 0. Index 3 holds c3.
        trackDao.fillDailyStats(days, from, Calendar.getInstance());
        assertEquals(4, days.size());
        assertEquals(1.0, days.get(0).get("connected"));
        assertEquals(1.0, days.get(1).get("total"));
        assertEquals(0.0, days.get(2).get("total"));
        assertEquals(1.0, days.get(3).get("total"));
    }

    @Test
    public void monthlyFiguresCountTheLastDayOfTheMonth() {
        String phoneId = importOne();
        Calendar lastDay = PhoneUtils.getLastDayOfMonth(Calendar.getInstance());
        // A call at 18:00 on the month's last day checks that the month's range runs to the end of
        // that day, not only to its start.
        lastDay.set(Calendar.HOUR_OF_DAY, 18);
        callDao.addCall(call("c1", phoneId, PhoneUtils.formatDateTime(lastDay), "1"));

        List<Map<String, Object>> months = new ArrayList<>();
        trackDao.fillMonthlyStats(months);

        // One entry with total 1 shows the evening call was counted inside the current month.
        assertEquals(1, months.size());
        assertEquals(1.0, months.get(0).get("total"));
    }

    /**
     * Imports one number into t1 with the window check off and returns the generated phone_id of
     * its row.
     */
    private String importOne() {
        trackDao.addPhonesToNewTrack("t1", new String[]{"13800000001"}, blackList, importedBefore, "List", "1", false, 0);
        List<Map<String, Object>> phones = new ArrayList<>();
        phoneDao.loadTrackPhones(phones, "t1", "", "0", true);
        return phones.get(0).get("phone_id").toString();
    }

    /**
     * Builds a call in track t1 with fixed length, SIM and type. Only the id, phone, end time and
     * status vary between tests.
     */
    private static CallRecord call(String callId, String phoneId, String callEnd, String status) {
        CallRecord call = new CallRecord();
        call.setCallId(callId);
        call.setPhoneId(phoneId);
        call.setTrackId("t1");
        call.setCallEnd(callEnd);
        call.setCallLen(35);
        call.setCallStatus(status);
        call.setCallSim(1);
        call.setType(1);
        return call;
    }

    /**
     * Returns the formatted date-time at 12:00 on the day that lies the given number of days back.
     */
    private static String noonDaysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        day.set(Calendar.HOUR_OF_DAY, 12);
        return PhoneUtils.formatDateTime(day);
    }
}
