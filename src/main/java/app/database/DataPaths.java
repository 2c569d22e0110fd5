/*
 * Both paths are built once, when the class loads, from the shared storage root, and they are
 * sibling folders under one app folder.
 */
package app.database;

import android.os.Environment;

/**
 * Where the app keeps its database file and its backups on shared storage. Each path ends with a
 * separator, since callers append file names directly.
 */
public class DataPaths {
    public static final String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话/数据/";
    public static final String backupPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话/备份/";
}
