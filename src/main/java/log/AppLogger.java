/*
 * Sends a debug-level message to Logcat under the fixed tag "AppLogger".
 */
package log;

import android.util.Log;

public class AppLogger {
    public static void log(String message) {
        Log.d("AppLogger", message);
    }
}
