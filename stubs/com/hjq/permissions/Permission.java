// Stand-in for XXPermissions' Permission: the Android permission names the app asks for.
package com.hjq.permissions;

/**
 * Only nine names here; XXPermissions' Permission declares many more, such as
 * READ_EXTERNAL_STORAGE.
 */
public final class Permission {

    public static final String MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";
    public static final String SYSTEM_ALERT_WINDOW = "android.permission.SYSTEM_ALERT_WINDOW";
    public static final String CALL_PHONE = "android.permission.CALL_PHONE";
    public static final String READ_CALL_LOG = "android.permission.READ_CALL_LOG";
    public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    public static final String ANSWER_PHONE_CALLS = "android.permission.ANSWER_PHONE_CALLS";
    public static final String CAMERA = "android.permission.CAMERA";
    public static final String WRITE_CALENDAR = "android.permission.WRITE_CALENDAR";
    public static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";

    private Permission() {
    }
}
