package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the app's database file se_data under DataPaths.basePath. Every call hands out its own
 * handle, which the caller closes.
 */
public class DatabaseHelper {
    private final String dbFile;

    public DatabaseHelper(Context context) {
        dbFile = DataPaths.basePath + "se_data";
    }

    public SQLiteDatabase openWritableDatabase() {
        return SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READWRITE);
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
