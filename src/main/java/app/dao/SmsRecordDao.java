/*
 * Lists and deletes the SMS records of sms_record, with each method opening a database from this
 * instance's DatabaseHelper and closing it before returning.
 */
package app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsRecordDao {
    private DatabaseHelper dbHelper;

    public SmsRecordDao(Context context){
        this.dbHelper=new DatabaseHelper(context);
    }


    /**
     * Removes the record with this sms id; failures are ignored.
     */
    public void deleteRecord(String smsId) {
        SQLiteDatabase db = dbHelper.getWriteDatabase();
        try {
            //删除一条记录
            db.execSQL("delete from sms_record where sms_id=?",new Object[]{smsId});
        } catch (Exception e) {
        } finally {
            db.close();
        }
    }

    /**
     * Empties sms_record in one statement; failures are ignored.
     */
    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWriteDatabase();
        try {
            db.execSQL("delete from sms_record");
        } catch (Exception e) {
        } finally {
            db.close();
        }
    }

    /**
     * Clears recordList and refills it with one map per record, keyed by the column names sms_id,
     * sms_content, sms_number and create_date, in descending create_date order. On an exception
     * the list keeps the records added before it.
     */
    public void loadRecords(List<Map<String, Object>> recordList)
    {
        recordList.clear();
        SQLiteDatabase db = dbHelper.getReadDatabase();
        String sql="select sms_id,sms_content,sms_number,create_date from sms_record order by create_date desc";
        try {
            //查询获得游标
            Cursor cursor = db.rawQuery(sql, null);
            Map<String, Object> mapItem=new HashMap();
            //将游标的数据封装到Map并放入到List
            while (cursor.moveToNext()) {
                mapItem=new HashMap();
                mapItem.put("sms_id",cursor.getString(0));
                mapItem.put("sms_content",cursor.getString(1));
                mapItem.put("sms_number",cursor.getString(2));
                mapItem.put("create_date",cursor.getString(3));
                recordList.add(mapItem);
            }
            cursor.close();
        } catch (Exception e) {
        } finally {
            if(db!=null) db.close();
        }
    }
}
