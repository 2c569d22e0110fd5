/*
 * Opens the one database file by its full path with SQLiteDatabase.openDatabase rather than
 * through a helper class, so no version check or upgrade runs here. The writable open makes the
 * data folder and the file when they are missing. The read-only open does neither and throws when
 * the file is absent. The other getters only forward to these two, and each returns a new handle
 * that the caller must close.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Opens the app's database file se_data under DataPaths.basePath. Every call hands out its own
 * handle, which the caller closes. A writable open makes a missing file (an empty one, which
 * DatabaseUpgrader.initDatabase later lays out from mydb), as an SQLiteOpenHelper would.
 */
public class DatabaseHelper {
    private final String dbFile;

    public DatabaseHelper(Context context) {
        dbFile = DataPaths.basePath + "se_data";
    }

    public SQLiteDatabase openWritableDatabase() {
        // The result of mkdirs is not checked; when the folder can't be made, the open below
        // throws.
        new File(DataPaths.basePath).mkdirs();
        return SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    public SQLiteDatabase openReadableDatabase() {
        return SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READONLY);
    }

    public SQLiteDatabase getWriteDatabase() {
        return openWritableDatabase();
    }

    public SQLiteDatabase getReadDatabase() {
        return openReadableDatabase();
    }

    public SQLiteDatabase openDatabase() {
        return openWritableDatabase();
    }

    public SQLiteDatabase openWritableDb() {
        return openWritableDatabase();
    }

    public SQLiteDatabase getWritableDb() {
        return openWritableDatabase();
    }

    public SQLiteDatabase openReadableDb() {
        return openReadableDatabase();
    }

    public SQLiteDatabase getReadableDb() {
        return openReadableDatabase();
    }
}
