/*
 * Keeps one shared instance that writes a crash report as a single error log entry: subject,
 * device summary and crash log text joined by line breaks.
 */
package app.util2;

import android.util.Log;

import java.io.File;
import java.nio.file.Files;

/**
 * Sends a crash report: its subject, the device summary and the saved crash log. No report
 * address is known here, so the report goes to the system log.
 */
public class CrashReporter {
    private static final CrashReporter instance = new CrashReporter();

    public static CrashReporter getInstance() {
        return instance;
    }

    public void sendReport(String subject, String deviceInfo, String filePath) {
        String log;
        try {
            log = new String(Files.readAllBytes(new File(filePath).toPath()), "UTF-8");
        } catch (Exception e) {
            // When the file cannot be read, its path is logged in place of its contents, so a
            // report is still written.
            log = filePath;
        }
        Log.e("CrashReporter", subject + "\n" + deviceInfo + "\n" + log);
    }
}
