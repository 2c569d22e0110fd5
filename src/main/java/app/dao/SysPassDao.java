/*
 * Keeps string values in sys_pass keyed by a pass id, through a plain insert, a delete, a lookup
 * and a delete-then-insert replace. Each method opens a database from this instance's
 * DatabaseHelper, closes it in a finally block, and reports no error to the caller.
 */
package app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;

public class SysPassDao {
    private DatabaseHelper dbHelper;

    public SysPassDao(Context context)
    {
        this.dbHelper=new DatabaseHelper(context);
    }

    /**
     * Inserts without first removing rows for the same id; replacePass is the method that deletes
     * them beforehand. Errors are ignored.
     */
    public void savePass(String passId,String passValue)
    {
        SQLiteDatabase db = dbHelper.getWriteDatabase();
        try {
            db.execSQL("insert into sys_pass(pass_id,pass_value) values(?,?)",new Object[]{passId,passValue});
        } catch (Exception e) {

        } finally {
            db.close();
        }
    }

    public void deletePass(String passId)
    {
        SQLiteDatabase db = dbHelper.getWriteDatabase();
        try {
            db.execSQL("delete from sys_pass  where pass_id = ?",new Object[]{passId});
        } catch (Exception e) {

        } finally {
            db.close();
        }
    }

    /**
     * Returns the value of the first matching row, or "" when the id has no row or the query
     * fails.
     */
    public String getPass(String passId)
    {
        String passValue = "";
        SQLiteDatabase db = dbHelper.getReadDatabase();
        String sql="SELECT pass_value FROM sys_pass  where pass_id = ?";
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{passId});

            if (cursor.moveToFirst()) {
                passValue = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
        } finally {
            if(db!=null) db.close();
        }
        return passValue;
    }

    /**
     * Deletes every row for the id, then inserts the new value. The two statements run separately,
     * so if the insert throws the id is left with no row.
     */
    public void replacePass(String passId,String passValue)
    {
        SQLiteDatabase db = dbHelper.getWriteDatabase();
        try {
            db.execSQL("delete from sys_pass  where pass_id = ?",new Object[]{passId});
            db.execSQL("insert into sys_pass(pass_id,pass_value) values(?,?)",new Object[]{passId,passValue});
        } catch (Exception e) {

        } finally {
            db.close();
        }
    }

}
