/*
 * Keeps the logged-in user's session and setting values in the private "login" preferences file,
 * mostly as getter and setter pairs per key. Every method reopens the same file by name, so a
 * value written by one call is seen by later calls in the process. Setters use apply(), which
 * updates the in-memory values at once and writes to disk in the background. Getters return a
 * fixed default when a key is absent, and some catch any read failure and return a fallback
 * instead.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginPrefs {

    /**
     * Returns false until setHasLogin stores true; getHasExpire also reads this flag.
     */
    public static Boolean getHasLogin(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getBoolean("hasLogin", false);
    }

    /**
     * putBoolean takes a primitive, so a null hasLogin is unboxed and throws NullPointerException;
     * the same holds for every setter here that takes a Boolean.
     */
    public static void setHasLogin(Context context, Boolean hasLogin) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putBoolean("hasLogin", hasLogin);
        editor.apply();
    }

    public static void setHasExpire(Context context, Boolean hasExpire) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putBoolean("hasExpire", hasExpire);
        editor.apply();
    }
    /**
     * Reports expired unless logged in: with hasLogin false it returns true without reading
     * hasExpire, and with hasLogin true it returns the stored hasExpire, which itself defaults to
     * true. So a fresh install, or a login that never stored hasExpire, reads as expired; only
     * hasLogin true together with hasExpire false gives false.
     */
    public static Boolean getHasExpire(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        if (loginPreferences.getBoolean("hasLogin", false)) {
            return loginPreferences.getBoolean("hasExpire", true);
        }
        return true;
    }

    public static void setHasPay(Context context, Boolean hasPay) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putBoolean("hasPay", hasPay);
        editor.apply();
    }
    /**
     * Defaults to false when nothing has been stored.
     */
    public static Boolean getHasPay(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getBoolean("hasPay", false);
    }

    public static void setHasBusinessType(Context context, Boolean hasBusinessType) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        // The key is "HasBusinessType" with a capital H, distinct from the int key "BusinessType"
        // written by setBusinessType; the two are stored and read independently.
        editor.putBoolean("HasBusinessType", hasBusinessType);
        editor.apply();
    }

    public static Boolean getHasBusinessType(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getBoolean("HasBusinessType", false);
    }

    public static void setShowXBH(Context context, boolean showXBH) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putBoolean("ShowXBH", showXBH);
        editor.apply();
    }

    /**
     * An unset key reads false while a read failure yields true, so a caller cannot tell a failure
     * from a stored true.
     */
    public static boolean getShowXBH(Context context) {
        try {
            SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
            return loginPreferences.getBoolean("ShowXBH", false);
        } catch (Exception ex) {
            // fall back to true when the preferences cannot be read
            return true;
        }
    }

    public static void setFeedBackNew(Context context, Boolean feedBackNew) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putBoolean("FeedBackNew", feedBackNew);
        editor.apply();
    }

    public static Boolean getFeedBackNew(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getBoolean("FeedBackNew", false);
    }

    public static void setFeedBackShow(Context context, boolean feedBackShow) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putBoolean("FeedBackShow", feedBackShow);
        editor.apply();
    }

    public static boolean getFeedBackShow(Context context) {
        try {
            SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
            return loginPreferences.getBoolean("FeedBackShow", false);
        } catch (Exception ex) {
            // fall back to true when the preferences cannot be read
            return true;
        }
    }

    /**
     * The string is stored as given; getExpireDate returns "" when nothing was stored, so callers
     * must treat an empty string as no date.
     */
    public static void setExpireDate(Context context, String expireDate) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putString("expireDate", expireDate);
        editor.apply();
    }
    public static String getExpireDate(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getString("expireDate", "");
    }

    /**
     * Uses its own key "macExpireDate", separate from the value kept by setExpireDate, although
     * both setters take a parameter named expireDate.
     */
    public static void setMacExpireDate(Context context, String expireDate) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putString("macExpireDate", expireDate);
        editor.apply();
    }
    public static String getMacExpireDate(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getString("macExpireDate", "");
    }

    /**
     * Returns "" rather than null when no token has been stored.
     */
    public static String getToken(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getString("token", "");
    }

    public static void setToken(Context context, String value) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putString("token", value);
        editor.apply();
    }

    public static void setAutoLogin(Context context, boolean value) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putBoolean("AutoLogin", value);
        editor.apply();
    }

    public static void setRememberPassword(Context context, boolean value) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putBoolean("RememberPassword", value);
        editor.apply();
    }

    public static void setAutoUpload(Context context, boolean value) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putBoolean("AutoUpload", value);
        editor.apply();
    }

    /**
     * "LastPhone" is a different key from "phoneNumber" written by setPhoneNumber; setting one
     * does not change the other.
     */
    public static void setLastPhone(Context context, String value) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putString("LastPhone", value);
        editor.apply();
    }

    public static void setPhoneNumber(Context context, String phoneNumber) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putString("phoneNumber", phoneNumber);
        editor.apply();
    }
    public static String getPhoneNumber(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getString("phoneNumber", "");
    }

    public static void setReloadTrack(Context context, boolean reloadTrack) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putBoolean("ReloadTrack", reloadTrack);
        editor.apply();
    }

    public static boolean getReloadTrack(Context context) {
        try {
            SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
            return loginPreferences.getBoolean("ReloadTrack", false);
        } catch (Exception ex) {
            // fall back to true when the preferences cannot be read
            return true;
        }
    }

    public static void setReloadQuick(Context context, boolean reloadQuick) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putBoolean("ReloadQuick", reloadQuick);
        editor.apply();
    }

    public static boolean getReloadQuick(Context context) {
        try {
            SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
            return loginPreferences.getBoolean("ReloadQuick", false);
        } catch (Exception ex) {
            // fall back to true when the preferences cannot be read
            return true;
        }
    }

    public static void setPCUseHttp(Context context, boolean pcUseHttp) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putBoolean("PCUseHttp", pcUseHttp);
        editor.apply();
    }

    public static boolean getPCUseHttp(Context context) {
        try {
            SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
            return loginPreferences.getBoolean("PCUseHttp", false);
        } catch (Exception ex) {
            // fall back to true when the preferences cannot be read
            return true;
        }
    }

    /**
     * Any float is accepted; no range check is made before storing.
     */
    public static void setPlaySpeed(Context context, float playSpeed) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putFloat("PlaySpeed", playSpeed);
        editor.apply();
    }

    /**
     * Defaults to 1.0f when no speed has been stored.
     */
    public static float getPlaySpeed(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getFloat("PlaySpeed", 1.0f);
    }

    public static void setScore(Context context, int score) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putInt("score", score);
        editor.apply();
    }
    public static int getScore(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getInt("score", 0);
    }

    /**
     * Returns 0 when the key is unset; getOrganizationId and getScore use the same default.
     */
    public static int getUserId(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getInt("userId", 0);
    }

    public static int getOrganizationId(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getInt("organizationId", 0);
    }

    public static void setHasCallRemind(Context context, Boolean hasCallRemind) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putBoolean("hasCallRemind", hasCallRemind);
        editor.apply();
    }
    public static Boolean getHasCallRemind(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getBoolean("hasCallRemind", false);
    }

    public static String getInvitationCode(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getString("invitationCode", "");
    }

    public static void setBindStatus(Context context, Boolean bindStatus) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putBoolean("bindStatus", bindStatus);
        editor.apply();
    }
    /**
     * Defaults to false until setBindStatus stores a value.
     */
    public static Boolean getBindStatus(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getBoolean("bindStatus", false);
    }

    public static void setBackUpDate(Context context, String backUpDate) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putString("BackUpDate", backUpDate);
        editor.apply();
    }
    /**
     * Returns "" when no backup date has been stored.
     */
    public static String getBackUpDate(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getString("BackUpDate", "");
    }

    public static void setShowAddWechatDialog(Context context, boolean showAddWechatDialog) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putBoolean("ShowAddWechatDialog", showAddWechatDialog);
        editor.apply();
    }
    /**
     * Unlike the other flag getters here, an unset key reads true, so the flag is on until it is
     * set false; a read failure also yields true.
     */
    public static boolean getShowAddWechatDialog(Context context) {
        try {
            SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
            return loginPreferences.getBoolean("ShowAddWechatDialog", true);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Any failure, including a null context, is swallowed, so the flag may stay unchanged without
     * notice.
     */
    public static void setIsCalling(Context context, boolean isCalling) {
        try {
            SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("IsCalling", isCalling);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Reads false both when unset and when the preferences cannot be opened.
     */
    public static boolean getIsCalling(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
            return sp.getBoolean("IsCalling", false);
        } catch (Exception e) {
            return false;
        }
    }

    public static void setBusinessType(Context context, int businessType) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putInt("BusinessType", businessType);
        editor.apply();
    }

    /**
     * Returns 0 when no business type has been stored.
     */
    public static int getBusinessType(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getInt("BusinessType", 0);
    }

    public static void setBusinessTypeName(Context context, String businessTypeName) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putString("BusinessTypeName", businessTypeName);
        editor.apply();
    }

    /**
     * Returns "" when no business type name has been stored.
     */
    public static String getBusinessTypeName(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return loginPreferences.getString("BusinessTypeName", "");
    }

    /**
     * Keeps a per-day counter: ValidCodeDate holds the day of the last increment as returned by
     * PhoneUtils.getCurrentDateString, and TotalValidCode the count for that day. If the stored
     * date equals today the count goes up by one, e.g. 3 becomes 4; otherwise, on the first call
     * or on a new day, the date is replaced with today and the count restarts at 1. Both keys go
     * through one editor and are applied together.
     */
    public static void incrementValidCode(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        String date = loginPreferences.getString("ValidCodeDate", "");
        if (!date.isEmpty() && date.equals(PhoneUtils.getCurrentDateString())) {
            // Reads through loginPreferences rather than the editor, so it sees the count as it
            // was before this edit.
            int count = loginPreferences.getInt("TotalValidCode", 0);
            editor.putInt("TotalValidCode", ++count);
        } else {
            editor.putString("ValidCodeDate", PhoneUtils.getCurrentDateString());
            editor.putInt("TotalValidCode", 1);
        }
        editor.apply();
    }

    /**
     * Returns 0 when no date is stored or the stored date is not today, so yesterday's count of,
     * say, 5 reads as 0 without being cleared.
     */
    public static int getTotalValidCode(Context context) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        String date = loginPreferences.getString("ValidCodeDate", "");
        if (date.isEmpty() || !date.equals(PhoneUtils.getCurrentDateString())) {
            return 0;
        }
        return loginPreferences.getInt("TotalValidCode", 0);
    }

    public static void setDataRestored(Context context, boolean dataRestored) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putBoolean("DataRestored", dataRestored);
        editor.apply();
    }

    public static void setShowConnectTip(Context context, boolean showConnectTip) {
        SharedPreferences loginPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPreferences.edit();
        editor.putBoolean("ShowConnectTip", showConnectTip);
        editor.apply();
    }
}
