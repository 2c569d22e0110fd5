/*
 * Stores and reads the option values in dbcase_values, each identified by a value id and attached
 * to a track id and a char id. Single values are inserted, updated, found or deleted by value id,
 * and loadValues turns all values of one track and char into maps for a list display. Every method
 * opens a database from this instance's DatabaseHelper and closes it in a finally block.
 */
package app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnevio.se.R;

import app.database.DatabaseHelper;
import app.model.CharValueItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbCaseValueDao {
    private DatabaseHelper dbHelper;

    public DbCaseValueDao(Context context){
        this.dbHelper=new DatabaseHelper(context);
    }

    /**
     * The value id comes from the caller and is not generated here; returns false only when the
     * insert throws.
     */
    public Boolean insertValue(CharValueItem item) {
        SQLiteDatabase db = dbHelper.getWriteDatabase();
        try {
            //创建数值
            db.execSQL("insert into dbcase_values(value_id,track_id ,char_id,value_name) values(?,?,?,?)",new Object[]{item.getValueId(),item.getTrackId(),item.getCharId(),item.getValueName()});
        } catch (Exception e) {
            return false;
        } finally {
            db.close();
        }
        return true;
    }

    /**
     * Errors are swallowed, so a caller cannot tell a failed delete from one that matched no row.
     */
    public void deleteValue(String valueId) {
        SQLiteDatabase db = dbHelper.getWriteDatabase();
        try {
            //删除数值
            db.execSQL("delete from dbcase_values where value_id=?",new Object[]{valueId});
        } catch (Exception e) {
        } finally {
            db.close();
        }
    }

    /**
     * Returns a new CharValueItem even when nothing matches or the query fails; its fields then
     * stay as the constructor left them.
     */
    public CharValueItem findValue(String valueId) {
        CharValueItem item = new CharValueItem();
        SQLiteDatabase db = dbHelper.getReadDatabase();
        String sql="select value_id,track_id ,char_id,value_name from dbcase_values where value_id = ?";
        try {
            Cursor cursor = db.rawQuery(sql,new String[]{valueId});
            if (cursor.moveToFirst()) {
                item.setValueId(cursor.getString(0));
                item.setTrackId(cursor.getString(1));
                item.setCharId(cursor.getString(2));
                item.setValueName(cursor.getString(3));
            }
            cursor.close();
        } catch (Exception e) {
        } finally {
            if(db!=null) db.close();
        }
        return item;
    }

    /**
     * Rebuilds valueList with one map per value of trackId whose char_id equals itemId, in rowid
     * order. Each map carries the cross icon resource under ListItemImage, the value name under
     * ListItemTitle and the value id under ListItemId; an exception leaves the maps added so far.
     */
    public void loadValues(List<Map<String, Object>> valueList, String trackId, String itemId){
        valueList.clear();
        SQLiteDatabase db = dbHelper.getReadDatabase();
        try {
            String sql="select value_id,value_name from dbcase_values where track_id = ? and char_id =? order by rowid";
            Cursor cursor = db.rawQuery(sql, new String[]{trackId, itemId });
            Map<String, Object> mapItem = new HashMap();
            while (cursor.moveToNext()) {
                mapItem = new HashMap();
                mapItem.put("ListItemImage", R.mipmap.cross);
                mapItem.put("ListItemTitle", cursor.getString(1));
                mapItem.put("ListItemId", cursor.getString(0));
                valueList.add(mapItem);
            }
            cursor.close();
        } catch (Exception e) {
        } finally {
            if(db!=null) db.close();
        }
    }

    /**
     * Rewrites the track id, char id and name of the row with this value id; returns false only
     * when execSQL throws.
     */
    public Boolean updateValue(CharValueItem item) {
        SQLiteDatabase db = dbHelper.getWriteDatabase();
        try {
            db.execSQL("update dbcase_values set track_id = ? ,char_id = ?,value_name = ? where value_id = ?",new Object[]{item.getTrackId(),item.getCharId(),item.getValueName(),item.getValueId()});
        } catch (Exception e) {
            return false;
        } finally {
            db.close();
        }
        return true;
    }
}
