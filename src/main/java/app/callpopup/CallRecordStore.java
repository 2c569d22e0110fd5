/*
 * Wraps the private preferences file "CallRecord" in static getters and setters, and reads the
 * newest calls from the system call log. Every getter falls back to 0, "" or false for a missing
 * key. Every setter writes with apply, so the value is seen at once in the process and reaches
 * disk later. The daily counters put the current day into the key, so a new day starts from 0
 * without clearing anything, and the keys of earlier days stay in the file.
 */
package app.callpopup;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CallLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Preferences of the calling screens: plain values by key and the day's call counter.
 */
public class CallRecordStore {
    /**
     * Each call asks the context for the file by name; within one process the same name gives back
     * the same preferences instance.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("CallRecord", Context.MODE_PRIVATE);
    }

    public static long getLongPref(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    public static void setLongPref(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void setStringPref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getCallCount(Context context) {
        return prefs(context).getInt("CallCount", 0);
    }

    public static String getStringPref(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static int getIntPref(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void setIntPref(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getBooleanPref(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void incrementCallCount(Context context) {
        // Reads the count and then writes it plus one; a missing key counts as 0, so the first
        // call stores 1.
        prefs(context).edit().putInt("CallCount", getCallCount(context) + 1).apply();
    }

    /** The key under which today's counter of name is kept, so each day counts from 0. */
    private static String todayKey(String name) {
        // Produces "Count", then eight digits of the local day, then the name; for name "A-1" that
        // is Count<day>A-1. The device's time zone is used, so the counters roll over at local
        // midnight.
        return "Count" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + name;
    }

    /** Today's count of key ("A" dialed, "J" connected) on a SIM ("-1" main, "-2" secondary). */
    public static int getCallCountForKey(Context context, String key, String sim) {
        // The key and the SIM are joined before the day is added; for example, key "J" with sim
        // "-2" is stored as Count<day>J-2.
        return prefs(context).getInt(todayKey(key + sim), 0);
    }

    public static void incrementCallCountForKey(Context context, String key, String sim) {
        prefs(context).edit().putInt(todayKey(key + sim), getCallCountForKey(context, key, sim) + 1).apply();
    }

    /** Today's count of calls dialed with a prefix on a SIM ("-1" main, "-2" secondary). */
    public static int getCallCountForPair(Context context, String prefix, String sim) {
        // "Prefix" is put before the prefix to set these apart from the plain key counters; for
        // example, prefix "17" on sim "-1" gives Count<day>Prefix17-1.
        return prefs(context).getInt(todayKey("Prefix" + prefix + sim), 0);
    }

    public static void incrementCallCountForPair(Context context, String prefix, String sim) {
        prefs(context).edit().putInt(todayKey("Prefix" + prefix + sim), getCallCountForPair(context, prefix, sim) + 1).apply();
    }

    /** Position in the dialing list. */
    public static int getCallIndex(Context context) {
        return getIntPref(context, "CallIndex");
    }

    public static void setCallIndex(Context context, int index) {
        setIntPref(context, "CallIndex", index);
    }

    public static void incrementCallIndex(Context context) {
        // Starts from 0 when never set, so the first increment stores 1.
        setCallIndex(context, getCallIndex(context) + 1);
    }

    /** Position in the list the record detail screen pages through. */
    public static int getDetailCallIndex(Context context) {
        return getIntPref(context, "DetailCallIndex");
    }

    public static void setDetailCallIndex(Context context, int index) {
        setIntPref(context, "DetailCallIndex", index);
    }

    public static void incrementDetailCallIndex(Context context) {
        setDetailCallIndex(context, getDetailCallIndex(context) + 1);
    }

    public static void decrementDetailCallIndex(Context context) {
        // No lower bound is kept: decrementing from 0 stores -1.
        setDetailCallIndex(context, getDetailCallIndex(context) - 1);
    }

    /**
     * True when the phone's call log has the "simid" column, which tells the SIM of each call;
     * otherwise the SIM is read from the phone account.
     */
    public static boolean canReadCallLog(Context context) {
        // Queries every column only to look at the column names. The cursor is closed by the try
        // block. A refused call-log permission ends in the catch and gives false.
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            return cursor != null && cursor.getColumnIndex("simid") >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The newest outgoing call of the call log: name, number, id, date (yyyy-MM-dd HH:mm:ss),
     * duration in seconds, callStatus ("1" connected, "2" not) and sim ("1" main, "2" secondary,
     * "0" unknown); null when the log can't be read or has none.
     */
    public static Map<String, String> getLatestOutgoingCall(Context context) {
        return getLatestCall(context, CallLog.Calls.OUTGOING_TYPE);
    }

    private static Map<String, String> getLatestCall(Context context, int type) {
        // Filters by call type and uses the log's default order, newest first, so moveToFirst
        // lands on the newest call of that type.
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls._ID, CallLog.Calls.DATE,
                        CallLog.Calls.DURATION, CallLog.Calls.PHONE_ACCOUNT_ID},
                CallLog.Calls.TYPE + " = ?", new String[]{String.valueOf(type)},
                CallLog.Calls.DEFAULT_SORT_ORDER)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            Map<String, String> call = new HashMap<>();
            String name = cursor.getString(0);
            // The cached name is null for numbers the contacts don't know, and is stored as ""
            // instead.
            call.put("name", name == null ? "" : name);
            call.put("number", cursor.getString(1));
            call.put("id", cursor.getString(2));
            // DATE holds milliseconds since the epoch, formatted here in the device's time zone.
            call.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(cursor.getLong(3))));
            int duration = cursor.getInt(4);
            call.put("duration", String.valueOf(duration));
            // Only the duration decides the status: a call of at least one second counts as
            // connected ("1"), and a zero-length one as not ("2").
            call.put("callStatus", duration > 0 ? "1" : "2");
            String account = cursor.getString(5);
            // Maps the phone account id: "1" becomes "2", any other non-null id becomes "1", and
            // null becomes "0". For example, an id of "0" gives "1".
            call.put("sim", account == null ? "0" : account.equals("1") ? "2" : "1");
            return call;
        } catch (Exception e) {
            return null;
        }
    }

    /** Address of the PC helper's WebSocket server last connected to ("" when none). */
    public static String getLastServer(Context context) {
        return getStringPref(context, "LastServer");
    }

    public static void setLastServer(Context context, String value) {
        setStringPref(context, "LastServer", value);
    }

    /** Bluetooth address of the PC helper last connected to ("" when none). */
    public static String getBluetoothAddress(Context context) {
        return getStringPref(context, "BluetoothAddress");
    }

    public static void setBluetoothAddress(Context context, String value) {
        setStringPref(context, "BluetoothAddress", value);
    }

    /** Counts today's OCR token fetches. */
    public static void incrementOcrCallCount(Context context) {
        // Uses the same read-then-write as the other counters, kept under Count<day>Ocr.
        prefs(context).edit().putInt(todayKey("Ocr"), prefs(context).getInt(todayKey("Ocr"), 0) + 1).apply();
    }

    /** The newest incoming call of the call log, with the keys of getLatestOutgoingCall; null when none. */
    public static Map<String, String> getLatestIncomingCall(Context context) {
        return getLatestCall(context, CallLog.Calls.INCOMING_TYPE);
    }

    /** Today's OCR token fetches, as incrementOcrCallCount counts them. */
    public static int getOcrCallCount(Context context) {
        return prefs(context).getInt(todayKey("Ocr"), 0);
    }

    /** Sets today's dialed-call count, as the home page reads it from the call records. */
    public static void setCallCount(Context context, int count) {
        // CallCount has no day in its key, so it holds whatever was last set or incremented,
        // across days.
        prefs(context).edit().putInt("CallCount", count).apply();
    }
}
