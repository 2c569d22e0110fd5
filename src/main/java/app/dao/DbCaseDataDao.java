/*
 * Reads and writes rows of dbcase_data, where each row holds forty free-text character columns
 * keyed by a phone id and a track id, and pairs them with the field definitions kept in
 * dbcase_chars. Field lists come from dbcase_chars in char_sequence order, and each definition's
 * column_name names the characterN column that holds its value, so loadCharValues and
 * getCharSummary build their select lists at run time. Quick values are stored under the track id
 * "quick" with the phone id suffixed by "+quick", and both readers consult that row before the
 * chosen track's row. Every method opens a database from this instance's DatabaseHelper and closes
 * it in a finally block, so calls never share an open connection.
 */
package app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;
import app.model.DbCaseData;
import app.util2.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户资料类
 */
public class DbCaseDataDao {
    /**
     * Helper created once per DAO instance; every method asks it for a database and closes that
     * database before returning.
     */
    private DatabaseHelper dbHelper;

    public DbCaseDataDao(Context context) {
        this.dbHelper = new DatabaseHelper(context);
    }

    /**
     * Adds one row holding the phone id, the track id, the current time from PhoneUtils as
     * last_md_date, and the forty character values, bound in that order to the 43 placeholders.
     * Any exception from execSQL makes it return false, and the database is closed in both cases.
     */
    public Boolean insertData(DbCaseData data) {
        SQLiteDatabase db = dbHelper.getWriteDatabase();
        try {
            //创建新资料
            db.execSQL("insert into dbcase_data (phone_id,track_id,last_md_date,character1,character2,character3,character4,character5," +
                    "character6,character7,character8,character9,character10," +
                    "character11,character12,character13,character14,character15,character16,character17,character18," +
                    "character19,character20,character21,character22,character23,character24,character25,character26," +
                    "character27,character28,character29,character30,character31,character32,character33,character34," +
                    "character35,character36,character37,character38,character39,character40) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{data.getPhoneId(), data.getTrackId(), PhoneUtils.getNowDateTime(), data.getCharacter1(), data.getCharacter2(),
                            data.getCharacter3(), data.getCharacter4(), data.getCharacter5(), data.getCharacter6(), data.getCharacter7(), data.getCharacter8(),
                            data.getCharacter9(), data.getCharacter10(), data.getCharacter11(), data.getCharacter12(), data.getCharacter13(), data.getCharacter14(),
                            data.getCharacter15(), data.getCharacter16(), data.getCharacter17(), data.getCharacter18(), data.getCharacter19(), data.getCharacter20(),
                            data.getCharacter21(), data.getCharacter22(), data.getCharacter23(), data.getCharacter24(), data.getCharacter25(), data.getCharacter26(),
                            data.getCharacter27(), data.getCharacter28(), data.getCharacter29(), data.getCharacter30(), data.getCharacter31(), data.getCharacter32(),
                            data.getCharacter33(), data.getCharacter34(), data.getCharacter35(), data.getCharacter36(), data.getCharacter37(), data.getCharacter38(),
                            data.getCharacter39(), data.getCharacter40()});
        } catch (Exception e) {
            return false;
        } finally {
            db.close();
        }
        return true;
    }

    /**
     * Fills characterList with maps of "name" (the field's char_name) and "value" (its stored
     * text, or "" when no data row exists). It adds the quick fields read from the
     * phoneId+"+quick" row first, then, unless trackId is "quick", the fields of trackId read from
     * the phoneId row. The list is cleared first, and an exception is swallowed, leaving whatever
     * was added before it.
     */
    public void loadCharValues(List<Map<String, Object>> characterList, String trackId, String phoneId) {
        characterList.clear();
        SQLiteDatabase db = dbHelper.getReadDatabase();
        try {
            //加载字段列表
            List<Map<String, Object>> quickCharList = new ArrayList<Map<String, Object>>();
            String sql = "select char_name,column_name from dbcase_chars where track_id =? order by char_sequence";
            // Quick fields are loaded whatever trackId is.
            Cursor cursor = db.rawQuery(sql, new String[]{"quick"});
            Map<String, Object> mapItem;
            // The select list starts with the marker "A" so each column can be appended as ",name"
            // without a leading-comma check; for columns character3 and character7 it grows to
            // "A,character3,character7".
            String columnnames = "A";
            while (cursor.moveToNext()) {
                mapItem = new HashMap<String, Object>();
                mapItem.put("name", cursor.getString(0));
                mapItem.put("value", "");
                quickCharList.add(mapItem);
                columnnames += "," + cursor.getString(1);
            }
            cursor.close();
            // Removing "A," turns that example into "character3,character7"; if no field rows were
            // found the string stays "A", which the next test uses to skip the value query.
            String columnNameList = columnnames.replace("A,", "");
            if (!columnNameList.equals("A")) {
                String sqlvalue = "select " + columnNameList + " from dbcase_data where phone_id = ? and track_id = ?";
                // Quick values live in the row whose phone id carries the "+quick" suffix and
                // whose track id is "quick".
                Cursor cursorvalue = db.rawQuery(sqlvalue, new String[]{phoneId + "+quick", "quick"});
                if (cursorvalue.moveToFirst()) {
                    // Column i of the value cursor matches entry i of the list because both follow
                    // the char_sequence order of the field query; with no data row every value
                    // stays "".
                    for (int i = 0; i < quickCharList.size(); i++) {
                        Map<String, Object> mapvalue = quickCharList.get(i);
                        mapvalue.put("value", cursorvalue.getString(i));
                    }
                }
                cursorvalue.close();
            }
            characterList.addAll(quickCharList);
            // Skipped for "quick" so the quick fields are not listed twice.
            if (!trackId.equals("quick")) {
                //所选分类不是按键功能，则读取分类字段列表
                List<Map<String, Object>> trackCharList = new ArrayList<Map<String, Object>>();
                // Reuses the same field query, now with the chosen track id.
                cursor = db.rawQuery(sql, new String[]{trackId});
                String columnnames_track = "A";
                while (cursor.moveToNext()) {
                    mapItem = new HashMap<String, Object>();
                    mapItem.put("name", cursor.getString(0));
                    mapItem.put("value", "");
                    trackCharList.add(mapItem);
                    columnnames_track += "," + cursor.getString(1);
                }
                cursor.close();
                //读取字段自定义值
                String columnNameListTrack = columnnames_track.replace("A,", "");
                if (!columnNameListTrack.equals("A")) {
                    String sqlvalue = "select " + columnNameListTrack + " from dbcase_data where phone_id = ? and track_id = ?";
                    // Track values are read with the plain phone id, unlike the suffixed id of the
                    // quick row.
                    Cursor cursorvalue = db.rawQuery(sqlvalue, new String[]{phoneId, trackId});
                    if (cursorvalue.moveToFirst()) {
                        for (int i = 0; i < trackCharList.size(); i++) {
                            Map<String, Object> mapvalue = trackCharList.get(i);
                            mapvalue.put("value", cursorvalue.getString(i));
                        }
                    }
                    cursorvalue.close();
                }
                characterList.addAll(trackCharList);
            }
        } catch (Exception e) {
        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * Builds a one-line summary "name：value" from a single field: the first quick field by
     * char_sequence if one is defined, otherwise the first field of trackId. The result is "" when
     * the chosen field has no stored row or an empty value, and also when no field is defined for
     * either.
     */
    public String getCharSummary(String trackId, String phoneId) {
        String summaryValue = "";
        SQLiteDatabase db = dbHelper.getReadDatabase();
        try {
            //加载按键第一字段列表
            String sql = "select char_name,column_name from dbcase_chars where track_id =? order by char_sequence  limit 0,1";
            Cursor cursor = db.rawQuery(sql, new String[]{"quick"});
            String columnName_quick = "";
            if (cursor.moveToFirst()){
                // The separator is a full-width colon; the value is appended only after it is
                // found non-empty.
                summaryValue = cursor.getString(0) + "：";
                columnName_quick = cursor.getString(1);
            }
            cursor.close();

            String columnName_item = "";
            if (!columnName_quick.isEmpty()) {
                //读取按键字段自定义值，无值时摘要为空
                String sqlvalue = "select " + columnName_quick + " from dbcase_data where phone_id = ? and track_id = ?";
                Cursor cursorvalue = db.rawQuery(sqlvalue, new String[]{phoneId + "+quick", "quick"});
                // A missing row and an empty value both clear the label, so a field name is never
                // returned without its value.
                if (cursorvalue.moveToFirst() && !cursorvalue.getString(0).isEmpty()) {
                    summaryValue += cursorvalue.getString(0);
                } else {
                    summaryValue = "";
                }
                cursorvalue.close();
            }
            // The track's field is tried only when no quick field is defined at all; a defined
            // quick field with an empty value still ends with "" and does not fall back to the
            // track.
            if (columnName_quick.isEmpty() && !trackId.equals("quick")) {
                //按键字段为空，且所选分类不是按键功能，则读取分类第一字段
                sql = "select char_name,column_name from dbcase_chars where track_id =? order by char_sequence limit 0,1";
                cursor = db.rawQuery(sql, new String[]{trackId});
                if (cursor.moveToFirst()) {
                    summaryValue = cursor.getString(0) + "：";
                    columnName_item = cursor.getString(1);
                }
                cursor.close();
                if (!columnName_item.isEmpty())
                {
                    //读取分类第1字段自定义值，无值时摘要为空
                    String sqlvalue = "select " + columnName_item + " from dbcase_data where phone_id = ? and track_id = ?";
                    // For example, a first track field "Color" mapped to character2 whose stored
                    // value is "red" gives "Color：red".
                    Cursor cursorvalue = db.rawQuery(sqlvalue, new String[]{phoneId, trackId});
                    if (cursorvalue.moveToFirst() && !cursorvalue.getString(0).isEmpty()) {
                        summaryValue += cursorvalue.getString(0);
                    } else {
                        summaryValue = "";
                    }
                    cursorvalue.close();
                }
            }
        } catch (Exception e) {
        } finally {
            if (db != null) db.close();
        }
        return summaryValue;
    }

    /**
     * Loads the dbcase_data row for this phone id and track id into a new DbCaseData. The phone id
     * is preset to "" and keeps that value when no row matches or the query throws.
     */
    public DbCaseData findData(String phoneId, String trackId) {
        DbCaseData data = new DbCaseData();
        data.setPhoneId("");
        SQLiteDatabase db = dbHelper.getReadDatabase();
        try {
            Cursor cursor = db.rawQuery("select phone_id,track_id,last_md_date,character1,character2,character3,character4,character5," +
                    "character6,character7,character8,character9,character10," +
                    "character11,character12,character13,character14,character15,character16,character17,character18," +
                    "character19,character20,character21,character22,character23,character24,character25,character26," +
                    "character27,character28,character29,character30,character31,character32,character33,character34," +
                    "character35,character36,character37,character38,character39,character40 from dbcase_data  where phone_id = ? and  track_id = ?", new String[]{phoneId, trackId});
            if (cursor.moveToFirst()) {
                data.setPhoneId(cursor.getString(0));
                data.setTrackId(cursor.getString(1));
                data.setLastMdDate(cursor.getString(2));
                // The cursor index is the character number plus 2, because the first three columns
                // are phone_id, track_id and last_md_date; character40 reads index 42.
                data.setCharacter1(cursor.getString(3));
                data.setCharacter2(cursor.getString(4));
                data.setCharacter3(cursor.getString(5));
                data.setCharacter4(cursor.getString(6));
                data.setCharacter5(cursor.getString(7));
                data.setCharacter6(cursor.getString(8));
                data.setCharacter7(cursor.getString(9));
                data.setCharacter8(cursor.getString(10));
                data.setCharacter9(cursor.getString(11));
                data.setCharacter10(cursor.getString(12));
                data.setCharacter11(cursor.getString(13));
                data.setCharacter12(cursor.getString(14));
                data.setCharacter13(cursor.getString(15));
                data.setCharacter14(cursor.getString(16));
                data.setCharacter15(cursor.getString(17));
                data.setCharacter16(cursor.getString(18));
                data.setCharacter17(cursor.getString(19));
                data.setCharacter18(cursor.getString(20));
                data.setCharacter19(cursor.getString(21));
                data.setCharacter20(cursor.getString(22));
                data.setCharacter21(cursor.getString(23));
                data.setCharacter22(cursor.getString(24));
                data.setCharacter23(cursor.getString(25));
                data.setCharacter24(cursor.getString(26));
                data.setCharacter25(cursor.getString(27));
                data.setCharacter26(cursor.getString(28));
                data.setCharacter27(cursor.getString(29));
                data.setCharacter28(cursor.getString(30));
                data.setCharacter29(cursor.getString(31));
                data.setCharacter30(cursor.getString(32));
                data.setCharacter31(cursor.getString(33));
                data.setCharacter32(cursor.getString(34));
                data.setCharacter33(cursor.getString(35));
                data.setCharacter34(cursor.getString(36));
                data.setCharacter35(cursor.getString(37));
                data.setCharacter36(cursor.getString(38));
                data.setCharacter37(cursor.getString(39));
                data.setCharacter38(cursor.getString(40));
                data.setCharacter39(cursor.getString(41));
                data.setCharacter40(cursor.getString(42));
            }
            cursor.close();
        } catch (Exception e) {
        } finally {
            if (db != null) db.close();
        }
        return data;
    }

    /**
     * Sets last_md_date to the current time and all forty character columns to data's values in
     * every dbcase_data row whose phone_id equals data's phone id; the track id takes no part in
     * the match. Matching no row still returns true, since only an exception from execSQL yields
     * false.
     */
    public Boolean updateData(DbCaseData data) {
        SQLiteDatabase db = dbHelper.getWriteDatabase();
        try {
            db.execSQL("update dbcase_data set last_md_date=?,character1=?,character2=?,character3=?,character4=?,character5=?,character6=?,character7=?,character8=?,character9=?," +
                            "character10=?,character11=?,character12=?,character13=?,character14=?,character15=?,character16=?,character17=?,character18=?," +
                            "character19=?,character20=?,character21=?,character22=?,character23=?,character24=?,character25=?,character26=?," +
                            "character27=?,character28=?,character29=?,character30=?,character31=?,character32=?,character33=?,character34=?," +
                            "character35=?,character36=?,character37=?,character38=?,character39=?,character40=? where phone_id = ?",
                    new Object[]{PhoneUtils.getNowDateTime(), data.getCharacter1(), data.getCharacter2(), data.getCharacter3(), data.getCharacter4(),
                            data.getCharacter5(), data.getCharacter6(), data.getCharacter7(), data.getCharacter8(),
                            data.getCharacter9(), data.getCharacter10(), data.getCharacter11(), data.getCharacter12(),
                            data.getCharacter13(), data.getCharacter14(), data.getCharacter15(), data.getCharacter16(),
                            data.getCharacter17(), data.getCharacter18(), data.getCharacter19(), data.getCharacter20(),
                            data.getCharacter21(), data.getCharacter22(), data.getCharacter23(), data.getCharacter24(),
                            data.getCharacter25(), data.getCharacter26(), data.getCharacter27(), data.getCharacter28(),
                            data.getCharacter29(), data.getCharacter30(), data.getCharacter31(), data.getCharacter32(),
                            data.getCharacter33(), data.getCharacter34(), data.getCharacter35(), data.getCharacter36(),
                            data.getCharacter37(), data.getCharacter38(), data.getCharacter39(), data.getCharacter40(), data.getPhoneId()});
        } catch (Exception e) {
            return false;
        } finally {
            db.close();
        }
        return true;
    }
}
