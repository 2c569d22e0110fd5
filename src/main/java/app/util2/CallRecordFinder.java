package app.util2;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.telecom.TelecomManager;

public class CallRecordFinder {
    /**
     * Opens the phone's call settings, where call recording is switched on; the general settings
     * when the phone has no such screen.
     */
    public static void openCallRecordSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(TelecomManager.ACTION_SHOW_CALL_SETTINGS));
        } catch (Exception e) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }
}
