package app.util2;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.telecom.TelecomManager;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * The phone number in a recording's file name: the first run of digits that is a mobile
     * number, else the first run of digits, else "".
     */
    public static String extractNumericId(String name) {
        Matcher matcher = Pattern.compile("\\d+").matcher(name);
        String first = "";
        while (matcher.find()) {
            if (PhoneUtils.isMobileNumber(matcher.group())) {
                return matcher.group();
            }
            if (first.isEmpty()) {
                first = matcher.group();
            }
        }
        return first;
    }

    /**
     * The newest recording in dir with the extension ext that was last written within an hour
     * after callTime (a minute of slack before it) and whose name holds number; its path, or ""
     * when there is none.
     */
    public static String findLatestMatchingFile(String dir, String ext, String callTime, String number) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return "";
        }
        long callMillis = PhoneUtils.parseToMillis(callTime);
        File latest = null;
        for (File file : files) {
            String name = file.getName().replaceAll("\\s", "");
            if (!file.isFile() || !name.endsWith("." + ext) || !name.contains(number)) {
                continue;
            }
            if (callMillis <= file.lastModified() + 60 * 1000 && callMillis + 60 * 60 * 1000 > file.lastModified()
                    && (latest == null || file.lastModified() > latest.lastModified())) {
                latest = file;
            }
        }
        return latest == null ? "" : latest.getAbsolutePath();
    }
}
