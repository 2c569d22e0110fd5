/*
 * Applies a display cutout mode to window parameters only on Android 9 (API 28) and up. On older
 * versions the call does nothing.
 */
package app.resources;

import android.os.Build;
import android.view.WindowManager;

public class WindowUtils {
    /**
     * Sets how the window lays out around a display cutout (Android 9 and up).
     */
    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = mode;
        }
    }
}
