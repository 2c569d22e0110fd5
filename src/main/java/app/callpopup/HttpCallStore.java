/*
 * Keeps the PC link's values in the private preferences file "HttpCall", separate from the
 * "CallRecord" file, with one getter and one setter per key. Strings default to "" and the
 * heartbeat to 0, so a reader can't tell a key that was never set from a stored empty value.
 * Setters write with apply, so a getter in the same process sees the new value at once, before it
 * reaches disk.
 */
package app.callpopup;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * State of the PC link shared by QuickCallHttpActivity and the local HTTP routes: the number the
 * PC asked for, its call status, the last heartbeat and the OCR token handed to the PC.
 */
public class HttpCallStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("HttpCall", Context.MODE_PRIVATE);
    }

    public static String getCallNumber(Context context) {
        return prefs(context).getString("CallNumber", "");
    }

    public static void setCallNumber(Context context, String value) {
        prefs(context).edit().putString("CallNumber", value).apply();
    }

    public static String getCallStatus(Context context) {
        return prefs(context).getString("CallStatus", "");
    }

    public static void setCallStatus(Context context, String value) {
        prefs(context).edit().putString("CallStatus", value).apply();
    }

    public static long getLastHeart(Context context) {
        return prefs(context).getLong("LastHeart", 0);
    }

    public static void setLastHeart(Context context, long value) {
        prefs(context).edit().putLong("LastHeart", value).apply();
    }

    public static String getBaiduToken(Context context) {
        return prefs(context).getString("BaiduToken", "");
    }

    public static void setBaiduToken(Context context, String value) {
        prefs(context).edit().putString("BaiduToken", value).apply();
    }
}
