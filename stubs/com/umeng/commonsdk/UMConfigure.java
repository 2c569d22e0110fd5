// Stand-in for UMeng's UMConfigure: no analytics; the device id is Android's ANDROID_ID.
package com.umeng.commonsdk;

import android.content.Context;
import android.provider.Settings;

public final class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private UMConfigure() {
    }

    public static void init(Context context, int deviceType, String pushSecret) {
    }

    public static String getUMIDString(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
