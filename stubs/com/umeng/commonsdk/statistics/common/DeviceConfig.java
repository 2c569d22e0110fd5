// Stand-in for UMeng's DeviceConfig: tells whether the phone runs HarmonyOS (Huawei's BuildEx reports the "harmony" brand).
package com.umeng.commonsdk.statistics.common;

import android.content.Context;

public class DeviceConfig {

    public static boolean isHarmony(Context context) {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            return "harmony".equalsIgnoreCase(String.valueOf(buildEx.getMethod("getOsBrand").invoke(null)));
        } catch (Exception e) {
            return false;
        }
    }
}
