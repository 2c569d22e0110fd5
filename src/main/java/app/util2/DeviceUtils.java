/*
 * Static helpers that read device facts from android.os.Build, the file system and UMConfigure,
 * plus two instance methods for the OS version and screen size. getInstance is needed only to
 * reach those instance methods.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Display;

import com.umeng.commonsdk.UMConfigure;

import java.io.File;

public class DeviceUtils {

    private static DeviceUtils instance;
    public static DeviceUtils getInstance(){
        // Created on first call and reused afterwards.
        if(instance == null)
            instance = new DeviceUtils();
        return instance;
    }

    public static String getUmid(Context paramContext){
        String deviceID = UMConfigure.getUMIDString(paramContext);
        // A null identifier from UMConfigure becomes a fixed MAC-style placeholder; an empty
        // string is returned unchanged.
        if (deviceID == null)
            deviceID = "02:00:00:00:00:00";
        return deviceID;
    }

    public static String getPhoneModel() {
        String brand = Build.BRAND;
        String deviceName = Build.MODEL;
        // A bracketed tag is appended to the model only when Build.DISPLAY starts with "System"
        // and the brand matches the compared name ignoring case. Both branches return "brand
        // model".
        if ( (Build.DISPLAY.startsWith("System")) && (brand.toLowerCase().equals("huawei"))) {
            deviceName = deviceName + "[鸿蒙]";
            return brand + " " + deviceName;
        } else {
            return brand + " " + deviceName;
        }
    }

    public static boolean isOppo() {
        // Calling equalsIgnoreCase on the literal gives false, not an exception, when MANUFACTURER
        // is null.
        if ("oppo".equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isXiaomi() {
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isRooted() {
        boolean root = false;
        try {
            // Root is reported when an su binary exists at either of the two paths; any exception
            // leaves the result false.
            if ((!new File("/system/bin/su").exists()) && (!new File("/system/xbin/su").exists())) {
                root = false;
            } else {
                root = true;
            }
        } catch (Exception e) {

        }
        return root;
    }


    public String getAndroidVersion() {
        return "Android" + Build.VERSION.RELEASE;
    }

    public String getScreenSize(Context paramContext) {
        // The context must be an Activity, or the cast throws ClassCastException. The result is
        // "width*height" in pixels of the default display.
        Display localDisplay = ((Activity)paramContext).getWindowManager().getDefaultDisplay();
        return localDisplay.getWidth() + "*" + localDisplay.getHeight();
    }
}
