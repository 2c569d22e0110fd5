/*
 * Asks PowerManager whether this package is already exempt from battery optimisation. If it is
 * not, it opens the system request screen for it.
 */
package app.util2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Asks Android to leave the app out of battery optimisation.
 */
public class BatteryWhitelistHelper {

    /** Shows the system request unless the app is already exempt. */
    public static void requestIgnoreBatteryOptimizations(Activity activity) {
        PowerManager powerManager = activity.getSystemService(PowerManager.class);
        if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The request acts on the package named in its data, so the URI must be package:
            // followed by this app's package name.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }
}
