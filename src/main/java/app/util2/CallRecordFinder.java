/*
 * Locates call recordings on shared storage and reads the phone's own auto-record setting, both
 * chosen by device brand. extractNumericId takes a phone number from a recording's name, and
 * findLatestMatchingFile picks the newest file for a given call. The other finders walk the
 * brand's recording folder or the whole storage through newestAudio, which carries the newest
 * audio file seen while recursing down to a depth limit. Results are plain paths, with the empty
 * string meaning nothing was found.
 */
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
            // Phones with no activity for ACTION_SHOW_CALL_SETTINGS make startActivity throw, and
            // the catch opens the general settings instead.
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /**
     * The phone number in a recording's file name: the first run of digits that is a mobile
     * number, else the first run of digits, else "".
     */
    public static String extractNumericId(String name) {
        // Digit runs are tried left to right. For a name such as call 7 12345 9, the result is the
        // first run that passes isMobileNumber, and if none does, it is 7.
        Matcher matcher = Pattern.compile("\\d+").matcher(name);
        String first = "";
        while (matcher.find()) {
            if (PhoneUtils.isMobileNumber(matcher.group())) {
                return matcher.group();
            }
            // Only the first run is kept as the fallback; later runs that are not mobile numbers
            // are ignored.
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
        // listFiles gives null when dir is missing, is not a folder or cannot be read, and that
        // case returns the empty string.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return "";
        }
        // The call time is turned into epoch milliseconds so it can be compared with
        // File.lastModified.
        long callMillis = PhoneUtils.parseToMillis(callTime);
        File latest = null;
        for (File file : files) {
            // Whitespace is removed from the file name before the checks, so a name holding 123
            // 456 still matches the number 123456. The number argument itself is not stripped.
            String name = file.getName().replaceAll("\\s", "");
            // Folders and files with another extension are skipped. The extension test is
            // case-sensitive, so ext must match the case used in file names.
            if (!file.isFile() || !name.endsWith("." + ext) || !name.contains(number)) {
                continue;
            }
            // The file's time must fall in [call − 1 min, call + 1 h). For a call at 10:00:00,
            // files written at 09:59:30 and 10:45 both qualify and 10:45 wins as the newer one. A
            // file written at 11:00:00 is left out because the upper bound is strict.
            if (callMillis <= file.lastModified() + 60 * 1000 && callMillis + 60 * 60 * 1000 > file.lastModified()
                    && (latest == null || file.lastModified() > latest.lastModified())) {
                latest = file;
            }
        }
        return latest == null ? "" : latest.getAbsolutePath();
    }

    /**
     * Audio extensions passed to filter.ExtensionFilter when newestAudio lists a folder.
     */
    private static final String[] AUDIO = {"m4a", "mp3", "amr", "aac", "3gp", "wav", "raw", "ogg", "awb"};

    /**
     * Where the phone's own recorder keeps call recordings, under the storage root, by brand;
     * Android's Recordings folder for other brands.
     */
    public static String getRecordDirectorySuffix() {
        // The brand is lowercased so the match ignores how the maker capitalises it, and brands
        // that share one recorder fall through to the same path. Every result is relative and is
        // joined to the storage root by ensureRecordDirectoryPath.
        switch (android.os.Build.BRAND.toLowerCase()) {
            case "xiaomi":
            case "redmi":
                return "MIUI/sound_recorder/call_rec";
            case "huawei":
            case "honor":
                return "Sounds/CallRecord";
            case "oppo":
            case "realme":
            case "oneplus":
                return "Music/Recordings/Call Recordings";
            case "vivo":
                return "Record/Call";
            case "meizu":
                return "Recorder/call";
            case "samsung":
                return "Recordings/Call";
            default:
                // The standard Recordings folder name, used as a relative path like the brand
                // paths.
                return android.os.Environment.DIRECTORY_RECORDINGS;
        }
    }

    /** The call-recording folder for this phone, made if it is missing. */
    public static String ensureRecordDirectoryPath() {
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), getRecordDirectorySuffix());
        // The result of mkdirs is not checked, so the path is returned even if the folder could
        // not be made. A later listing of a missing folder gives null, which the finders treat as
        // nothing found.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** The newest recording in the phone's call-recording folder, or "". */
    public static String findLatestRecordPath() {
        // Depth 1 looks only at files directly inside the folder; subfolders are not entered.
        File latest = newestAudio(new File(ensureRecordDirectoryPath()), 1, null);
        return latest == null ? "" : latest.getAbsolutePath();
    }

    /** The newest recording anywhere on the phone's storage (Android/ left out), or "". */
    public static String findLatestRecordPathLoose() {
        // Starting at depth 6 lets the walk reach files up to five folders below the storage root.
        File latest = newestAudio(android.os.Environment.getExternalStorageDirectory(), 6, null);
        return latest == null ? "" : latest.getAbsolutePath();
    }

    /**
     * Passes the newest file found so far down the recursion in latest and returns it updated, so
     * the walk needs no shared state. Recursion only reaches folders that the extension filter
     * also returns from listFiles.
     */
    private static File newestAudio(File dir, int depth, File latest) {
        File[] files = dir.listFiles(new filter.ExtensionFilter(AUDIO));
        // An unreadable folder keeps the newest file found so far rather than losing it.
        if (files == null) {
            return latest;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Hidden folders (names starting with a dot) and any folder named Android, at any
                // level, are never entered. Once depth reaches 1, no folder is entered.
                if (depth > 1 && !file.getName().startsWith(".") && !file.getName().equals("Android")) {
                    latest = newestAudio(file, depth - 1, latest);
                }
            } else if (latest == null || file.lastModified() > latest.lastModified()) {
                // On equal lastModified times the file seen first is kept, since only a strictly
                // newer time replaces it.
                latest = file;
            }
        }
        return latest;
    }

    /**
     * Whether the phone records every call by itself: its own setting's value (1 on, 0 off), or
     * -1 where the brand keeps no such setting or it cannot be read.
     */
    public static int getAutoRecordSetting(android.content.Context context) {
        // Each brand keeps its setting in a different table under a different key. The default of
        // -1 covers a missing key, and unlisted brands get -1 without any lookup.
        android.content.ContentResolver resolver = context.getContentResolver();
        switch (android.os.Build.BRAND.toLowerCase()) {
            case "xiaomi":
            case "redmi":
                return Settings.System.getInt(resolver, "button_auto_record_call", -1);
            case "huawei":
            case "honor":
                return Settings.Secure.getInt(resolver, "enable_record_auto_key", -1);
            case "oppo":
            case "realme":
            case "oneplus":
                return Settings.Global.getInt(resolver, "oppo_all_call_audio_record", -1);
            default:
                return -1;
        }
    }
}
