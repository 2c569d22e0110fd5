/*
 * Finds mounted storage volumes by reading /proc/mounts and derives an external SD card path from
 * them. The path combines the first directory of the primary external storage path with the final
 * name of the last mounted volume.
 */
package app.util3;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Storage {
    public static String internalStorageName = "内部存储";
    public static String externalStorageName = "存储卡";

    /**
     * Each /proc/mounts line holds the device, then the mount point, then more fields; mount
     * points of devices whose name contains "vold" are kept. Returns null when the file cannot be
     * read.
     */
    public static List<String> listVolumes() throws IOException {
        File virtualMounts = new File("/proc/mounts");
        if (virtualMounts.canRead()) {
            ArrayList<String> volumes = new ArrayList<String>();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(virtualMounts)));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    String[] fields = line.split("\\s+");
                    if (fields.length >= 2 && fields[0].contains("vold")) {
                        volumes.add(fields[1]);
                    }
                }
            } finally {
                // Closing in finally releases the file even if reading throws.
                br.close();
            }
            return volumes;
        } else {
            return null;
        }
    }

    public static String getExternalSdPath() {
        String cardPath;
        String extraCardPath = "";
        String device = null;
        try {
            device = Environment.getExternalStorageDirectory().getPath();
            String[] dirs = device.split("/");
            String dir1 = dirs[1];
            List<String> volumes = listVolumes();
            if (volumes != null) {
                // The last mounted volume wins
                for (String volume : volumes) {
                    String[] temp = volume.split("/");
                    // For example, primary path /storage/emulated/0 gives dir1 "storage", and
                    // volume /mnt/media_rw/ABCD then gives "/storage/ABCD".
                    cardPath = "/" + dir1 + "/" + temp[temp.length - 1];
                    extraCardPath = cardPath;
                }
            }
        } catch (IOException e) {
        }

        // Empty when no volume is found or reading fails.
        return extraCardPath;
    }
}
