/*
 * Reads and writes tracked phone records in the app's SQLite database: the phone rows in
 * track_phones, their calls in track_calls, tag tables, the track list, and per-phone custom
 * character columns defined in dbcase_chars and stored in dbcase_data. Each public method gets its
 * own database handle from the DatabaseHelper, runs its raw queries, and closes the handle in
 * finally, so calls share no state except the helper and can run in any order. The list loaders
 * clear a list the caller passes in and fill it with one fresh HashMap per result row, keyed by
 * column name, with SQL NULLs replaced by "" or 0. Comma-separated tag id lists are turned into
 * tag names by tagNames, which reuses the caller's open handle. countCalls also reads the device
 * call log through a ContentResolver.
 */
package app.dao;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;

import app.database.DatabaseHelper;
import app.model.CallStats;
import app.model.CustomerInfo;
import app.util2.PhoneUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every method turns its own exceptions into a return value (false, blank fields, zero counts) or
 * silently leaves the target list partly or fully empty, so callers cannot tell "no rows" from
 * "query failed" for the void loaders.
 */
public class TrackPhoneDao {
    /**
     * Created once per DAO instance; each method gets a new readable or writable database from it
     * and closes that database before returning, so no handle outlives a call.
     */
    private DatabaseHelper dbHelper;
    public TrackPhoneDao(Context context) {
        // The context is only passed through to the helper; this class keeps no other reference to
        // it.
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Maps a comma-separated list of tag ids to a comma-separated list of names from tags_value,
     * using the caller's open database, which it does not close. Example: ",3,5" loses its leading
     * comma, becomes ids ["3","5"] bound to "in (?,?)", and rows "Hot" and "Vip" give "Hot,Vip".
     * Names come back in result-row order, not necessarily in id order. Any exception, including a
     * null argument, yields "".
     */
    private String tagNames(SQLiteDatabase db, String tag_id_str) {
        try {
            // The exact string "0" is treated as "no tags" and skips the query; callers pass in
            // trimmed values, so " 0" never reaches this check.
            if (tag_id_str.equals("0")) {
                return "";
            }
            // Only one leading comma is removed; ",,3" would keep an empty first id.
            if (tag_id_str.startsWith(",")) {
                tag_id_str = tag_id_str.substring(1, tag_id_str.length());
            }
            String tag_name_str = "";
            // The limit of -1 keeps trailing empty pieces, so "3,5," gives ["3","5",""], and the
            // empty string is bound as an id like any other.
            String[] tag_ids = tag_id_str.split(",", -1);
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < tag_ids.length; i++) {
                tag_ids[i] = tag_ids[i].trim();
                // One placeholder per id, so the ids are bound as parameters and never spliced
                // into the SQL; three ids give "?,?,?".
                placeholders.append(i == 0 ? "?" : ",?");
            }
            // Binding a String[] makes every id compare as text against tags_value.id.
            Cursor cursor = db.rawQuery("select name from tags_value where id in (" + placeholders + ")", tag_ids);
            while (cursor.moveToNext()) {
                // Each name is prefixed with a comma; the leading comma is cut off below, so names
                // "A" and "B" build ",A,B" and end as "A,B".
                tag_name_str = tag_name_str + "," + cursor.getString(0);
            }
            cursor.close();
            // With no matching rows the string stays empty and the substring is skipped, so the
            // result is "".
            if (tag_name_str.length() > 0) {
                tag_name_str = tag_name_str.substring(1, tag_name_str.length());
            }
            return tag_name_str;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Inserts one new track_phones row built from the given customer; call_times always starts at
     * 0 and is_customer at 'N', and create_date is taken from PhoneUtils.getNowDateTime() at
     * insert time. Returns true when execSQL completes and false on any exception, for example a
     * constraint violation on a duplicate phone_id.
     */
    public Boolean insertPhone(CustomerInfo _customer) {
        SQLiteDatabase db = dbHelper.getWritableDb();
        try {
            // The nine placeholders pair in order with the nine array entries: phone_id, track_id,
            // create_date, phone_type, phone_number, c_name, need_call, data_from, mark; the two
            // literals fill call_times and is_customer. Adding a column means keeping both lists
            // in step.
            db.execSQL("insert into track_phones(phone_id,track_id ,create_date,phone_type,phone_number,c_name,need_call,call_times,is_customer,data_from,mark) values(?,?,?,?,?,?,?,0,'N',?,?)",
                    new Object[]{_customer.getPhoneId(), _customer.getTrackId(), PhoneUtils.getNowDateTime(),
                            _customer.getPhoneType(), _customer.getPhoneNumber(), _customer.getCustomerName(), _customer.getNeedCall(), _customer.getDataFrom(),_customer.getMark()});
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            // Closing in finally runs on both the success and failure paths, so the writable
            // handle is never left open.
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Deletes each listed phone_id from track_phones, track_calls and dbcase_data inside one
     * transaction, so either every delete for every id is committed or none is. An empty list
     * commits nothing and returns true.
     */
    public boolean deletePhones(List<String> phoneList) {
        SQLiteDatabase db = dbHelper.getWritableDb();
        try {
            db.beginTransaction();
            // The three deletes run per id; order within the transaction does not matter because
            // nothing is committed until the end.
            for (int i = 0; i < phoneList.size(); i++) {
                db.execSQL("delete from track_phones where phone_id=?", new String[]{phoneList.get(i)});
                db.execSQL("delete from track_calls where phone_id=?", new String[]{phoneList.get(i)});
                db.execSQL("delete from dbcase_data where phone_id=?", new String[]{phoneList.get(i)});
            }
            // Reached only if every delete succeeded; an exception skips it, and endTransaction
            // below then rolls everything back and the method returns false.
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (db != null) {
                // endTransaction must run before close; it commits only when
                // setTransactionSuccessful was called.
                db.endTransaction();
                db.close();
            }
        }
    }


    /**
     * Resets the customer flag of one phone row to 'N'. An id that matches no row still returns
     * true, since the update itself does not fail.
     */
    public Boolean clearCustomer(String phone_id) {
        SQLiteDatabase db = dbHelper.getWritableDb();
        try {
            // Only is_customer changes; willing_date and the tag columns keep their values.
            db.execSQL("update track_phones set is_customer='N' where phone_id = ?", new Object[]{phone_id});
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Deletes one phone_id from the same three tables as deletePhones, but without a transaction:
     * if a later delete throws, the earlier ones stay applied, and the exception is swallowed with
     * no result reported.
     */
    public void deletePhone(String phone_id) {
        SQLiteDatabase db = dbHelper.getWritableDb();
        try {
            db.execSQL("delete from track_phones where phone_id=?", new String[]{phone_id});
            db.execSQL("delete from track_calls where phone_id=?", new String[]{phone_id});
            db.execSQL("delete from dbcase_data where phone_id=?", new String[]{phone_id});
        } catch (Exception ex) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns the display name of the first character column (lowest char_sequence) defined for
     * the track id "quick", or "" when none is defined or the query fails.
     */
    public String getFirstCharName() {
        SQLiteDatabase db = dbHelper.getReadableDb();
        try {
            // "limit 0,1" means offset 0, at most one row, so only the first column by
            // char_sequence is read.
            Cursor cursor = db.rawQuery("select char_name,column_name from dbcase_chars where track_id =? order by char_sequence  limit 0,1", new String[]{"quick"});
            String char_name = "";
            if (cursor.moveToFirst()) {
                char_name = cursor.getString(0);
            }
            cursor.close();
            return char_name;
        } catch (Exception ex) {
            return "";
        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Loads one phone row into a new CustomerInfo, together with the end time and status of the
     * call its last_call_id points to. The left outer join keeps the phone even when it has no
     * such call, in which case call_end and call_status become "". Columns that may be NULL are
     * set to "" instead; phone_id, track_id, create_date, phone_type, phone_number, phone_oper,
     * need_call, call_times and is_customer are copied as read and may be null.
     */
    public CustomerInfo findPhone(String phone_id) {
        CustomerInfo customer = new CustomerInfo();
        SQLiteDatabase db = dbHelper.getReadableDb();
        try {
            // The getString indexes below follow this select list position by position (0 =
            // phone_id ... 21 = last_log_id), so any column added or reordered here must be
            // matched in every index read.
            Cursor cursor = db.rawQuery("select a.phone_id,a.track_id ,a.create_date,a.phone_type,a.phone_number,a.c_name,a.phone_loc_province,a.phone_loc_city,a.phone_oper,a.need_call,a.tags_id,a.call_times,a.last_call_id,a.is_customer,a.data_from,c.call_end,c.call_status,a.willing_tags_id,a.mark ,a.other_tags,a.willing_date,a.last_log_id from track_phones a left outer join track_calls c on a.last_call_id = c.call_id where a.phone_id = ?", new String[]{phone_id});
            // Only the first matching row is read; phone_id is used as a unique key.
            if (cursor.moveToFirst()) {
                customer.setPhoneId(cursor.getString(0));
                customer.setTrackId(cursor.getString(1));
                customer.setCreateDate(cursor.getString(2));
                customer.setPhoneType(cursor.getString(3));
                customer.setPhoneNumber(cursor.getString(4));
                if (!cursor.isNull(5)) {
                    customer.setCustomerName(cursor.getString(5));
                } else {
                    customer.setCustomerName("");
                }
                if (!cursor.isNull(6)) {
                    customer.setPhoneLocProvince(cursor.getString(6));
                } else {
                    customer.setPhoneLocProvince("");
                }
                if (!cursor.isNull(7)) {
                    customer.setPhoneLocCity(cursor.getString(7));
                } else {
                    customer.setPhoneLocCity("");
                }
                customer.setPhoneOper(cursor.getString(8));
                customer.setNeedCall(cursor.getString(9));
                if (!cursor.isNull(10)) {
                    customer.setTagsId(cursor.getString(10));
                } else {
                    customer.setTagsId("");
                }
                // call_times is read as a string even though insertPhone writes the number 0;
                // SQLite returns "0" for it.
                customer.setCallTimes(cursor.getString(11));

                if (!cursor.isNull(12)) {
                    customer.setLastCallId(cursor.getString(12));
                } else {
                    customer.setLastCallId("");
                }
                customer.setIsCustomer(cursor.getString(13));
                if (!cursor.isNull(14)) {
                    customer.setDataFrom(cursor.getString(14));
                } else {
                    customer.setDataFrom("");
                }
                if (!cursor.isNull(15)) {
                    customer.setCallEnd(cursor.getString(15));
                } else {
                    customer.setCallEnd("");
                }
                if (!cursor.isNull(16)) {
                    customer.setCallStatus(cursor.getString(16));
                } else {
                    customer.setCallStatus("");
                }
                if (!cursor.isNull(17)) {
                    customer.setWillingTagsId(cursor.getString(17));
                } else {
                    customer.setWillingTagsId("");
                }
                if (!cursor.isNull(18)) {
                    customer.setMark(cursor.getString(18));
                } else {
                    customer.setMark("");
                }
                // other_tags keeps the raw id list as read, while other_tags_name is resolved from
                // the trimmed list through tagNames on the same open database, which is why the
                // close in finally comes after this.
                if (!cursor.isNull(19)) {
                    String tag_id_str = cursor.getString(19);
                    customer.setOtherTags(tag_id_str);
                    // A list that is only spaces counts as empty and skips the tag lookup.
                    if (tag_id_str.trim().length()>0) {
                        customer.setOtherTagsName(tagNames(db, tag_id_str.trim()));
                    }else{
                        customer.setOtherTagsName("");
                    }
                } else {
                    customer.setOtherTags("");
                    customer.setOtherTagsName("");
                }

                if (!cursor.isNull(20)) {
                    customer.setWillingDate(cursor.getString(20));
                } else {
                    customer.setWillingDate("");
                }

                if (!cursor.isNull(21)) {
                    customer.setLastLogId(cursor.getString(21));
                } else {
                    customer.setLastLogId("");
                }
            } else {
                // When no row matches, only the customer name is set, so callers can test for ""
                // there; the other fields are left untouched.
                customer.setCustomerName("");
            }
            cursor.close();
            return customer;
        } catch (Exception ex) {
            // On any failure every field is blanked, so callers get a fully initialised object
            // instead of a partly filled one.
            customer.setPhoneId("");
            customer.setTrackId("");
            customer.setCreateDate("");
            customer.setPhoneType("");
            customer.setPhoneNumber("");
            customer.setCustomerName("");
            customer.setPhoneLocProvince("");
            customer.setPhoneLocCity("");
            customer.setPhoneOper("");
            customer.setNeedCall("");
            customer.setTagsId("");
            customer.setWillingTagsId("");
            customer.setCallTimes("");
            customer.setLastCallId("");
            customer.setIsCustomer("");
            customer.setDataFrom("");
            customer.setCallEnd("");
            customer.setCallStatus("");
            customer.setMark("");
            customer.setOtherTags("");
            customer.setOtherTagsName("");
            customer.setWillingDate("");
            customer.setLastLogId("");
            return customer;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Looks for another phone row that has the same number and is already marked is_customer 'Y',
     * leaving out the row with the given phone_id. Example: if number N is a customer on id 7,
     * calling with (N, 7) finds nothing, while (N, 9) returns id 7. Only the first match is used.
     */
    public CustomerInfo findCustomerByNumber(String phone_number, String phone_id) {
        CustomerInfo customer = new CustomerInfo();
        SQLiteDatabase db = dbHelper.getReadableDb();
        try {
            Cursor cursor = db.rawQuery("select a.phone_id, a.phone_number,a.c_name from track_phones a  where a.phone_number = ? and a.is_customer = 'Y' and a.phone_id <> ?", new String[]{phone_number, phone_id});
            if (cursor.moveToFirst()) {
                customer.setPhoneId(cursor.getString(0));
                customer.setPhoneNumber(cursor.getString(1));
                if (!cursor.isNull(2)) {
                    customer.setCustomerName(cursor.getString(2));
                } else {
                    customer.setCustomerName("");
                }
            } else {
                // A blank phone_id is the "no other customer" signal; the number and name are not
                // set in this branch.
                customer.setPhoneId("");
            }
            cursor.close();
            return customer;
        } catch (Exception ex) {
            // Failure gives the same blank phone_id as "not found", plus blank number and name.
            customer.setPhoneId("");
            customer.setPhoneNumber("");
            customer.setCustomerName("");
            return customer;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Fills mItems with every call of status 1 or 2 from any phone row whose number equals phone,
     * newest call_end first. Unlike the other loaders, call_times and call_status are stored as
     * Integer here (0 when NULL), and call_len and call_sim are also Integer.
     */
    public void loadPhoneCalls(List<Map<String, Object>> mItems, String phone) {
        // The list is cleared first, so on a failed query the caller gets an empty list and not
        // stale rows.
        mItems.clear();
        SQLiteDatabase db = dbHelper.getReadableDb();
        try {
            // The inner join means a phone row without calls does not appear; a number held by
            // several phone rows lists the calls of all of them.
            String sql = "select a.phone_id,a.phone_number,c.call_len,a.call_times,c.call_end,c.call_status,c.call_sim,c.call_id,a.c_name from track_phones a " +
                    " inner join track_calls c on a.phone_id = c.phone_id " +
                    " where (c.call_status = 1 or c.call_status = 2) and a.phone_number = ?";
            Cursor cursor = db.rawQuery(sql + " order by c.call_end  desc", new String[]{phone});
            // The map created here is replaced on every row; each row gets its own map so entries
            // in mItems never share state.
            Map<String, Object> item = new HashMap<String, Object>();
            while (cursor.moveToNext()) {
                item = new HashMap<String, Object>();
                item.put("phone_id", cursor.getString(0));
                item.put("phone_number", cursor.getString(1));
                if (!cursor.isNull(2)) {
                    item.put("call_len", cursor.getInt(2));
                } else {
                    item.put("call_len", 0);
                }
                if (!cursor.isNull(3)) {
                    item.put("call_times", cursor.getInt(3));
                } else {
                    item.put("call_times", 0);
                }
                if (!cursor.isNull(4)) {
                    item.put("call_end", cursor.getString(4));
                } else {
                    item.put("call_end", "");
                }
                if (!cursor.isNull(5)) {
                    item.put("call_status", cursor.getInt(5));
                } else {
                    item.put("call_status", 0);
                }
                if (!cursor.isNull(6)) {
                    item.put("call_sim", cursor.getInt(6));
                } else {
                    item.put("call_sim", 0);
                }
                // call_id is not null-checked, because the inner join on phone_id means every row
                // comes from a track_calls row.
                item.put("call_id", cursor.getString(7));
                if (!cursor.isNull(8)) {
                    item.put("c_name", cursor.getString(8));
                } else {
                    item.put("c_name", "");
                }
                mItems.add(item);
            }
            cursor.close();
        } catch (Exception ex) {
        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Lists phones with their calls for a call-history screen: one row per call, joined to the
     * phone's tag (track_tags) and track name (track_list), newest call_end first. sql_param is
     * appended as raw SQL after the status filter and nothing is bound, so it must be empty or
     * start with a connective such as " and ..." and must contain no "?" placeholders.
     */
    public void loadTrackCalls(List<Map<String, Object>> mItems, String sql_param) {
        mItems.clear();
        SQLiteDatabase db = dbHelper.getReadableDb();
        try {
            // Although track_calls is left-joined, the where clause compares call_status, and a
            // NULL status makes both comparisons NULL, so phones with no call row are left out.
            // Status values '0' and '7' are also excluded, and the inner join on track_list drops
            // phones whose track_id has no list entry.
            String sql = "select a.phone_id,a.create_date,a.phone_number,a.c_name,c.call_len,a.call_times,c.call_end,c.call_status,c.call_log,a.is_customer,b.tags_name,b.tags_color,c.call_id,c.record_path,d.track_name,c.call_sim,a.mark,a.other_tags,a.track_id from track_phones a" +
                    " left outer join track_tags b on  a.tags_id = b.tags_id" +
                    " left outer join track_calls c on a.phone_id = c.phone_id " +
                    " inner join track_list d on a.track_id=d.track_id" +
                    " where call_status <> '0' and call_status <> '7' " +
                    sql_param;
            // A phone with several calls appears once per call, ordered by that call's end time.
            Cursor cursor = db.rawQuery(sql + " order by c.call_end  desc", null);
            Map<String, Object> item = new HashMap<String, Object>();
            while (cursor.moveToNext()) {
                item = new HashMap<String, Object>();
                item.put("phone_id", cursor.getString(0));
                item.put("create_date", cursor.getString(1));
                item.put("phone_number", cursor.getString(2));
                if (!cursor.isNull(3)) {
                    item.put("c_name", cursor.getString(3));
                } else {
                    item.put("c_name", "");
                }
                if (!cursor.isNull(4)) {
                    item.put("call_len", cursor.getInt(4));
                } else {
                    item.put("call_len", 0);
                }
                if (!cursor.isNull(5)) {
                    // call_times and call_status are kept as strings here ("0" when NULL), while
                    // call_len and call_sim are Integer.
                    item.put("call_times", cursor.getString(5));
                } else {
                    item.put("call_times", "0");
                }
                if (!cursor.isNull(6)) {
                    item.put("call_end", cursor.getString(6));
                } else {
                    item.put("call_end", "");
                }
                if (!cursor.isNull(7)) {
                    item.put("call_status", cursor.getString(7));
                } else {
                    item.put("call_status", "0");
                }
                if (!cursor.isNull(8)) {
                    item.put("call_log", cursor.getString(8));
                } else {
                    item.put("call_log", "");
                }
                if (!cursor.isNull(9)) {
                    item.put("is_customer", cursor.getString(9));
                } else {
                    // A NULL customer flag is shown as 'N', the same value insertPhone writes.
                    item.put("is_customer", "N");
                }
                if (!cursor.isNull(10)) {
                    item.put("tags_name", cursor.getString(10));
                } else {
                    item.put("tags_name", "");
                }
                if (!cursor.isNull(11)) {
                    item.put("tags_color", cursor.getString(11));
                } else {
                    item.put("tags_color", "");
                }
                if (!cursor.isNull(12)) {
                    item.put("call_id", cursor.getString(12));
                } else {
                    item.put("call_id", "");
                }
                if (!cursor.isNull(13)) {
                    item.put("record_path", cursor.getString(13));
                } else {
                    item.put("record_path", "");
                }
                if (!cursor.isNull(14)) {
                    item.put("track_name", cursor.getString(14));
                } else {
                    item.put("track_name", "");
                }
                if (!cursor.isNull(15)) {
                    item.put("call_sim", cursor.getInt(15));
                } else {
                    item.put("call_sim", 0);
                }
                if (!cursor.isNull(16)) {
                    item.put("mark", cursor.getString(16));
                } else {
                    item.put("mark", "");
                }
                // Only the resolved names go into the map under other_tags_name; the raw
                // other_tags id list is not stored.
                if (!cursor.isNull(17)) {
                    String tag_id_str = cursor.getString(17);
                    if (tag_id_str.trim().length()>0) {
                        item.put("other_tags_name", tagNames(db, tag_id_str.trim()));
                    }else{
                        item.put("other_tags_name", "");
                    }
                } else {
                    item.put("other_tags_name", "");
                }
                // track_id is selected last; the map key order does not matter, only the cursor
                // index does.
                if (!cursor.isNull(18)) {
                    item.put("track_id", cursor.getString(18));
                } else {
                    item.put("track_id", "");
                }
                mItems.add(item);
            }
            cursor.close();
        } catch (Exception ex) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


    /**
     * Fills mItems with every call of type 1 made from any phone row that has the given number,
     * with tag, track name and SIM. Rows are ordered by the newest phone row first (rowid desc)
     * and, within one phone, the newest call row first.
     */
    public void loadCallsForNumber(List<Map<String, Object>> mItems, String phone_number, String phone_id) {
        mItems.clear();
        SQLiteDatabase db = dbHelper.getReadableDb();
        try {
            // All three track tables are joined the same way as in loadTrackCalls, but the filter
            // is on the number and call type, not on call status, so any status is listed.
            Cursor cursors = db.rawQuery("select a.phone_id,a.create_date,a.phone_number,a.c_name,c.call_len,a.call_times,c.call_end,c.call_status,c.call_log,a.is_customer,b.tags_name,b.tags_color,c.call_id,c.record_path,d.track_name,c.call_sim,a.track_id from track_phones a" +
                    " left outer join track_tags b on  a.tags_id = b.tags_id " +
                    "inner join track_calls c on a.phone_id = c.phone_id " +
                    " inner join track_list d on a.track_id=d.track_id " +
                    "where a.phone_number = ? and c.type = 1 order by a.rowid desc ,c.rowid  desc", new String[]{phone_number});
            Map<String, Object> map = new HashMap<String, Object>();
            while (cursors.moveToNext()) {
                map = new HashMap<String, Object>();
                map.put("phone_id", cursors.getString(0));
                map.put("create_date", cursors.getString(1));
                map.put("phone_number", cursors.getString(2));
                if (!cursors.isNull(3)) {
                    map.put("c_name", cursors.getString(3));
                } else {
                    map.put("c_name", "");
                }
                if (!cursors.isNull(4)) {
                    map.put("call_len", cursors.getInt(4));
                } else {
                    map.put("call_len", 0);
                }
                if (!cursors.isNull(5)) {
                    map.put("call_times", cursors.getString(5));
                } else {
                    map.put("call_times", "0");
                }
                if (!cursors.isNull(6)) {
                    map.put("call_end", cursors.getString(6));
                } else {
                    map.put("call_end", "");
                }
                if (!cursors.isNull(7)) {
                    map.put("call_status", cursors.getString(7));
                } else {
                    map.put("call_status", "0");
                }
                if (!cursors.isNull(8)) {
                    map.put("call_log", cursors.getString(8));
                } else {
                    map.put("call_log", "");
                }
                if (!cursors.isNull(9)) {
                    map.put("is_customer", cursors.getString(9));
                } else {
                    map.put("is_customer", "N");
                }
                if (!cursors.isNull(10)) {
                    map.put("tags_name", cursors.getString(10));
                } else {
                    map.put("tags_name", "");
                }
                if (!cursors.isNull(11)) {
                    map.put("tags_color", cursors.getString(11));
                } else {
                    map.put("tags_color", "");
                }

                if (!cursors.isNull(12)) {
                    map.put("call_id", cursors.getString(12));
                } else {
                    map.put("call_id", "");
                }

                if (!cursors.isNull(13)) {
                    map.put("record_path", cursors.getString(13));
                } else {
                    map.put("record_path", "");
                }

                if (!cursors.isNull(14)) {
                    map.put("track_name", cursors.getString(14));
                } else {
                    map.put("track_name", "");
                }

                if (!cursors.isNull(15)) {
                    map.put("call_sim", cursors.getInt(15));
                } else {
                    map.put("call_sim", 0);
                }

                if (!cursors.isNull(16)) {
                    map.put("track_id", cursors.getString(16));
                } else {
                    // When track_id is NULL an Integer 0 is stored, whereas a present value is a
                    // String; readers of "track_id" must accept both types.
                    map.put("track_id", 0);
                }
                mItems.add(map);
            }
            cursors.close();
        } catch (Exception ex) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Fills mItems with the non-blank call notes for one phone row, leaving out the call whose id
     * is current_call_id, newest call_end first; only type 1 calls are read.
     */
    public void loadCallLogs(List<Map<String, Object>> mItems, String phone_id, String current_call_id) {
        mItems.clear();
        SQLiteDatabase db = dbHelper.getReadableDb();
        try {
            // The condition call_log <> '' also drops calls whose log is NULL, since a NULL
            // comparison is not true; every listed row therefore has a non-null call_log.
            Cursor cursors = db.rawQuery("select a.phone_id,c.call_end,c.call_log from track_phones a " +
                            " inner join track_calls c on a.phone_id = c.phone_id " +
                            "where a.phone_id = ? and c.type = 1 and c.call_id <> ? and c.call_log <> '' order by c.call_end desc",
                    new String[]{phone_id, current_call_id});
            Map<String, Object> map = new HashMap<String, Object>();
            while (cursors.moveToNext()) {
                map = new HashMap<String, Object>();
                // Values are copied without null checks; call_end can still be null here, as only
                // call_log is filtered.
                map.put("phone_id", cursors.getString(0));
                map.put("call_end", cursors.getString(1));
                map.put("call_log", cursors.getString(2));
                mItems.add(map);
            }
            cursors.close();
        } catch (Exception ex) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Searches phones in three modes chosen from search_phone. Blank (after trimming) means no
     * search clause and no bound arguments; plain text gives a substring match on number or name;
     * text with '*' or a space becomes a number-only LIKE pattern. In every mode sql_param is
     * appended raw after the where clause and rows are ordered newest phone row first, then newest
     * call row.
     */
    public void searchPhones(List<Map<String, Object>> mItems, String search_phone, String sql_param) {
        mItems.clear();
        SQLiteDatabase db = dbHelper.getReadableDb();
        try {
            String sql = "";
            String[] args = null;
            // The blank test trims, but the wildcard test below uses the raw text, so " 138" goes
            // to the wildcard branch as "%138", matching numbers that end in 138.
            if (!search_phone.trim().isEmpty()) {
                if (!search_phone.contains("*") && !search_phone.contains(" ")) {
                    sql = "select a.phone_id,a.create_date,a.phone_number,a.c_name,c.call_len,a.call_times,c.call_end,c.call_status,c.call_log,a.is_customer,b.tags_name,b.tags_color,c.call_id,c.record_path,d.track_name,c.call_sim,a.mark,a.other_tags,a.track_id from track_phones a" +
                            " left outer join track_tags b on  a.tags_id = b.tags_id" +
                            " left outer join track_calls c on a.phone_id = c.phone_id " +
                            " inner join track_list d on a.track_id=d.track_id" + " where 1=1 " + " and (a.phone_number like ? or a.c_name like ? )";
                    // Both placeholders get the same pattern; "138" becomes "%138%", matching 138
                    // anywhere in the number or in the name.
                    args = new String[]{"%" + search_phone + "%", "%" + search_phone + "%"};
                } else {
                    // '*' and spaces in the search text act as wildcards
                    sql = "select a.phone_id,a.create_date,a.phone_number,a.c_name,c.call_len,a.call_times,c.call_end,c.call_status,c.call_log,a.is_customer,b.tags_name,b.tags_color,c.call_id,c.record_path,d.track_name,c.call_sim,a.mark,a.other_tags,a.track_id from track_phones a" +
                            " left outer join track_tags b on  a.tags_id = b.tags_id" +
                            " left outer join track_calls c on a.phone_id = c.phone_id " +
                            " inner join track_list d on a.track_id=d.track_id" +
                            " where 1=1 " +
                            " and (a.phone_number like ?)";
                    // No % is added at either end, so the pattern is anchored: "13*88" becomes
                    // "13%88" and matches only numbers that start with 13 and end with 88, while
                    // "*5678" matches numbers ending in 5678.
                    args = new String[]{search_phone.replace("*", "%").replace(" ", "%")};
                }
            } else {
                // The blank-search branch selects the same columns with only "where 1=1", leaving
                // sql_param as the sole filter.
                sql = "select a.phone_id,a.create_date,a.phone_number,a.c_name,c.call_len,a.call_times,c.call_end,c.call_status,c.call_log,a.is_customer,b.tags_name,b.tags_color,c.call_id,c.record_path,d.track_name,c.call_sim,a.mark,a.other_tags,a.track_id from track_phones a" +
                        " left outer join track_tags b on  a.tags_id = b.tags_id" +
                        " left outer join track_calls c on a.phone_id = c.phone_id " +
                        " inner join track_list d on a.track_id=d.track_id" +
                        " where 1=1 ";
            }
            // args is null in the blank branch and has exactly one or two entries otherwise, so
            // sql_param must not add placeholders of its own.
            Cursor cursors = db.rawQuery(sql + sql_param + " order by a.rowid desc ,c.rowid  desc", args);
            Map<String, Object> map = new HashMap<String, Object>();
            while (cursors.moveToNext()) {
                map = new HashMap<String, Object>();
                map.put("phone_id", cursors.getString(0));
                map.put("create_date", cursors.getString(1));
                map.put("phone_number", cursors.getString(2));
                if (!cursors.isNull(3)) {
                    map.put("c_name", cursors.getString(3));
                } else {
                    map.put("c_name", "");
                }
                if (!cursors.isNull(4)) {
                    map.put("call_len", cursors.getInt(4));
                } else {
                    map.put("call_len", 0);
                }
                if (!cursors.isNull(5)) {
                    map.put("call_times", cursors.getString(5));
                } else {
                    map.put("call_times", "0");
                }
                if (!cursors.isNull(6)) {
                    map.put("call_end", cursors.getString(6));
                } else {
                    map.put("call_end", "");
                }
                if (!cursors.isNull(7)) {
                    map.put("call_status", cursors.getString(7));
                } else {
                    map.put("call_status", "0");
                }
                if (!cursors.isNull(8)) {
                    map.put("call_log", cursors.getString(8));
                } else {
                    map.put("call_log", "");
                }
                if (!cursors.isNull(9)) {
                    map.put("is_customer", cursors.getString(9));
                } else {
                    map.put("is_customer", "N");
                }
                if (!cursors.isNull(10)) {
                    map.put("tags_name", cursors.getString(10));
                } else {
                    map.put("tags_name", "");
                }
                if (!cursors.isNull(11)) {
                    map.put("tags_color", cursors.getString(11));
                } else {
                    map.put("tags_color", "");
                }

                if (!cursors.isNull(12)) {
                    map.put("call_id", cursors.getString(12));
                } else {
                    map.put("call_id", "");
                }

                if (!cursors.isNull(13)) {
                    map.put("record_path", cursors.getString(13));
                } else {
                    map.put("record_path", "");
                }
                if (!cursors.isNull(14)) {
                    map.put("track_name", cursors.getString(14));
                } else {
                    map.put("track_name", "");
                }
                if (!cursors.isNull(15)) {
                    map.put("call_sim", cursors.getInt(15));
                } else {
                    map.put("call_sim", 0);
                }

                if (!cursors.isNull(16)) {
                    map.put("mark", cursors.getString(16));
                } else {
                    map.put("mark", "");
                }

                if (!cursors.isNull(17)) {
                    String tag_id_str = cursors.getString(17);
                    if (tag_id_str.trim().length()>0) {
                        // Tag ids are resolved per row with a separate query, so a long result
                        // list costs one extra lookup per row that has other_tags.
                        map.put("other_tags_name", tagNames(db, tag_id_str.trim()));
                    }else{
                        map.put("other_tags_name", "");
                    }
                } else {
                    map.put("other_tags_name", "");
                }

                if (!cursors.isNull(18)) {
                    map.put("track_id", cursors.getString(18));
                } else {
                    map.put("track_id", "");
                }
                mItems.add(map);
            }
            cursors.close();
        } catch (Exception ex) {

        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Loads the phones of one track (phone_type is bound to a.track_id), each with its tag and the
     * call that last_call_id points to, so every phone appears once. It first looks up the first
     * "quick" character column; when one exists, that column is read from the phone's "+quick"
     * dbcase_data row and shown as char_value, for example name "Level" and value "A" give
     * "Level：A". Every map has the char_value key, "" when there is no column or value.
     */
    public void loadTrackPhones(List<Map<String, Object>> mItems, String phone_type, String sql_param, String order_id, boolean is_first) {
        mItems.clear();
        SQLiteDatabase db = dbHelper.getReadableDb();
        String sql = "";
        try {
            String char_name = "";
            String column_name = "";
            // This is the same first-column lookup as getFirstCharName, but it runs on the already
            // open handle and also reads column_name.
            Cursor cursor = db.rawQuery("select char_name,column_name from dbcase_chars where track_id =? order by char_sequence  limit 0,1", new String[]{"quick"});
            if (cursor.moveToFirst()) {
                // The display name gets a full-width colon so that it can be prefixed straight
                // onto the value later.
                char_name = cursor.getString(0) + "：";
                column_name = cursor.getString(1);
            }
            cursor.close();
            // An empty column_name selects the plain query without the dbcase_data join.
            if (column_name.isEmpty() == true) {
                sql = "select a.phone_id,a.create_date,a.phone_number,a.c_name,c.call_len,a.call_times,c.call_end,c.call_status,c.call_log,a.is_customer,b.tags_name,b.tags_color,c.call_id,c.call_sim,a.mark,c.record_path,a.other_tags from track_phones a " +
                        "left outer join track_tags b on  a.tags_id = b.tags_id "+
                        "left outer join track_calls c on a.last_call_id = c.call_id   " +
                        "where a.track_id = ? ";
                // order_id "0" or empty orders by insertion order (rowid); any other value orders
                // by the last call's end time. is_first picks descending (true) or ascending
                // (false) in both cases, e.g. ("0", true) gives newest inserted first.
                if (order_id.equals("0") == true || order_id.isEmpty() == true) {
                    if (is_first == true) {
                        sql = sql + sql_param + " order by a.rowid desc ";
                    } else {
                        sql = sql + sql_param + " order by a.rowid asc ";
                    }
                } else {
                    if (is_first == true) {
                        sql = sql + sql_param + " order by c.call_end desc ";
                    } else {
                        sql = sql + sql_param + " order by c.call_end asc ";
                    }
                }
                // Only track_id is bound; sql_param is spliced in before the order by clause and
                // must not add placeholders.
                Cursor cursor1 = db.rawQuery(sql, new String[]{phone_type});
                Map<String, Object> item = new HashMap<String, Object>();
                while (cursor1.moveToNext()) {
                    item = new HashMap<String, Object>();
                    item.put("phone_id", cursor1.getString(0));
                    item.put("create_date", cursor1.getString(1));
                    item.put("phone_number", cursor1.getString(2));
                    if (!cursor1.isNull(3)) {
                        item.put("c_name", cursor1.getString(3));
                    } else {
                        item.put("c_name", "");
                    }
                    if (!cursor1.isNull(4)) {
                        item.put("call_len", cursor1.getInt(4));
                    } else {
                        item.put("call_len", 0);
                    }
                    if (!cursor1.isNull(5)) {
                        item.put("call_times", cursor1.getString(5));
                    } else {
                        item.put("call_times", "0");
                    }
                    if (!cursor1.isNull(6)) {
                        item.put("call_end", cursor1.getString(6));
                    } else {
                        item.put("call_end", "");
                    }
                    if (!cursor1.isNull(7)) {
                        item.put("call_status", cursor1.getString(7));
                    } else {
                        item.put("call_status", "0");
                    }
                    if (!cursor1.isNull(8)) {
                        item.put("call_log", cursor1.getString(8));
                    } else {
                        item.put("call_log", "");
                    }
                    if (!cursor1.isNull(9)) {
                        item.put("is_customer", cursor1.getString(9));
                    } else {
                        item.put("is_customer", "N");
                    }
                    if (!cursor1.isNull(10)) {
                        item.put("tags_name", cursor1.getString(10));
                    } else {
                        item.put("tags_name", "");
                    }
                    if (!cursor1.isNull(11)) {
                        item.put("tags_color", cursor1.getString(11));
                    } else {
                        item.put("tags_color", "");
                    }
                    if (!cursor1.isNull(12)) {
                        item.put("call_id", cursor1.getString(12));
                    } else {
                        item.put("call_id", "");
                    }

                    if (!cursor1.isNull(13)) {
                        item.put("call_sim", cursor1.getInt(13));
                    } else {
                        item.put("call_sim", 0);
                    }

                    if (!cursor1.isNull(14)) {
                        item.put("mark", cursor1.getString(14));
                    } else {
                        item.put("mark", "");
                    }

                    if (!cursor1.isNull(15)) {
                        item.put("record_path", cursor1.getString(15));
                    } else {
                        item.put("record_path", "");
                    }

                    if (!cursor1.isNull(16)) {
                        String tag_id_str = cursor1.getString(16);
                        if (tag_id_str.trim().length()>0) {
                            item.put("other_tags_name", tagNames(db, tag_id_str.trim()));
                        }else{
                            item.put("other_tags_name", "");
                        }
                    } else {
                        item.put("other_tags_name", "");
                    }

                    // Set to "" so that rows from both branches carry the same keys.
                    item.put("char_value", "");
                    mItems.add(item);
                }
                cursor1.close();
            } else {
                StringBuilder query = new StringBuilder();
                // column_name is spliced unquoted and unqualified into the select list, so it must
                // be a valid column name that resolves unambiguously among the joined tables; its
                // value comes back at cursor index 17. The dbcase_data row is matched by the phone
                // id with the suffix "+quick", e.g. phone "p1" reads row "p1+quick".
                sql = query.append("select a.phone_id,a.create_date,a.phone_number,a.c_name,c.call_len,a.call_times,c.call_end,c.call_status,c.call_log,a.is_customer,b.tags_name,b.tags_color,c.call_id,c.call_sim,a.mark,c.record_path,a.other_tags,")
                        .append(column_name)
                        .append(" from track_phones a left outer join track_tags b on  a.tags_id = b.tags_id " )
                        .append("left outer join track_calls c on a.last_call_id = c.call_id ")
                        .append("left outer join dbcase_data e on e.phone_id=(a.phone_id || '+quick')")
                        .toString();
                sql = sql + " where a.track_id = ? ";
                if (order_id.equals("0") == true || order_id.isEmpty() == true) {
                    if (is_first == true) {
                        sql = sql + sql_param + " order by a.rowid desc ";
                    } else {
                        sql = sql + sql_param + " order by a.rowid asc ";
                    }
                } else {
                    if (is_first == true) {
                        sql = sql + sql_param + " order by c.call_end desc ";
                    } else {
                        sql = sql + sql_param + " order by c.call_end asc ";
                    }
                }
                // When the phone has no "+quick" row, the left join yields NULL at index 17 and
                // char_value becomes "".
                Cursor cursor1 = db.rawQuery(sql, new String[]{phone_type});
                Map<String, Object> item = new HashMap<String, Object>();
                while (cursor1.moveToNext()) {
                    item = new HashMap<String, Object>();
                    item.put("phone_id", cursor1.getString(0));
                    item.put("create_date", cursor1.getString(1));
                    item.put("phone_number", cursor1.getString(2));
                    if (!cursor1.isNull(3)) {
                        item.put("c_name", cursor1.getString(3));
                    } else {
                        item.put("c_name", "");
                    }
                    if (!cursor1.isNull(4)) {
                        item.put("call_len", cursor1.getInt(4));
                    } else {
                        item.put("call_len", 0);
                    }
                    if (!cursor1.isNull(5)) {
                        item.put("call_times", cursor1.getString(5));
                    } else {
                        item.put("call_times", "0");
                    }
                    if (!cursor1.isNull(6)) {
                        item.put("call_end", cursor1.getString(6));
                    } else {
                        item.put("call_end", "");
                    }
                    if (!cursor1.isNull(7)) {
                        item.put("call_status", cursor1.getString(7));
                    } else {
                        item.put("call_status", "0");
                    }
                    if (!cursor1.isNull(8)) {
                        item.put("call_log", cursor1.getString(8));
                    } else {
                        item.put("call_log", "");
                    }
                    if (!cursor1.isNull(9)) {
                        item.put("is_customer", cursor1.getString(9));
                    } else {
                        item.put("is_customer", "N");
                    }
                    if (!cursor1.isNull(10)) {
                        item.put("tags_name", cursor1.getString(10));
                    } else {
                        item.put("tags_name", "");
                    }
                    if (!cursor1.isNull(11)) {
                        item.put("tags_color", cursor1.getString(11));
                    } else {
                        item.put("tags_color", "");
                    }
                    if (!cursor1.isNull(12)) {
                        item.put("call_id", cursor1.getString(12));
                    } else {
                        item.put("call_id", "");
                    }

                    if (!cursor1.isNull(13)) {
                        item.put("call_sim", cursor1.getInt(13));
                    } else {
                        item.put("call_sim", 0);
                    }

                    if (!cursor1.isNull(14)) {
                        item.put("mark", cursor1.getString(14));
                    } else {
                        item.put("mark", "");
                    }

                    if (!cursor1.isNull(15)) {
                        item.put("record_path", cursor1.getString(15));
                    } else {
                        item.put("record_path", "");
                    }

                    if (!cursor1.isNull(16)) {
                        String tag_id_str = cursor1.getString(16);
                        if (tag_id_str.trim().length()>0) {
                            item.put("other_tags_name", tagNames(db, tag_id_str.trim()));
                        }else{
                            item.put("other_tags_name", "");
                        }
                    } else {
                        item.put("other_tags_name", "");
                    }

                    if (!cursor1.isNull(17)) {
                        // An empty stored value gives "" and not a bare "Level：" label.
                        if (cursor1.getString(17).isEmpty() == true) {
                            item.put("char_value", "");
                        } else {
                            item.put("char_value", char_name + cursor1.getString(17));
                        }
                    } else {
                        item.put("char_value", "");
                    }
                    mItems.add(item);
                }
                cursor1.close();
            }
        } catch (Exception ex) {

        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Fills mItems with every call of any phone row whose phone_number equals the phone_id
     * argument, the argument being used as a number. Calls of type -1 and status '7' are left out,
     * and rows are ordered by newest call_end and then newest phone row.
     */
    public void loadCallRecords(List<Map<String, Object>> mItems, String phone_id, String current_call_id) {
        mItems.clear();
        SQLiteDatabase db = dbHelper.getReadableDb();
        try {
            // The inner joins require both a call row and a track_list entry, so phones without
            // calls or with an unknown track do not appear.
            Cursor cursors = db.rawQuery("select a.phone_id,a.create_date,a.phone_number,a.c_name,c.call_len,a.call_times,c.call_end,c.call_status,c.call_log,a.is_customer,c.call_id,c.record_path,d.track_name,c.call_sim,c.type " +
                            "from track_phones a " +
                            "inner join track_calls c on a.phone_id = c.phone_id " +
                            " inner join track_list d on a.track_id=d.track_id " +
                            "where a.phone_number = ? and c.type <> -1 " +
                            " and c.call_status <> '7' " +
                            "order by c.call_end desc,a.rowid desc",
                    new String[]{phone_id});
            Map<String, Object> map = new HashMap<String, Object>();
            while (cursors.moveToNext()) {
                map = new HashMap<String, Object>();
                map.put("phone_id", cursors.getString(0));
                map.put("create_date", cursors.getString(1));
                map.put("phone_number", cursors.getString(2));
                if (!cursors.isNull(3)) {
                    map.put("c_name", cursors.getString(3));
                } else {
                    map.put("c_name", "");
                }
                if (!cursors.isNull(4)) {
                    map.put("call_len", cursors.getInt(4));
                } else {
                    map.put("call_len", 0);
                }
                if (!cursors.isNull(5)) {
                    map.put("call_times", cursors.getString(5));
                } else {
                    map.put("call_times", "0");
                }
                if (!cursors.isNull(6)) {
                    map.put("call_end", cursors.getString(6));
                } else {
                    map.put("call_end", "");
                }
                if (!cursors.isNull(7)) {
                    map.put("call_status", cursors.getString(7));
                } else {
                    map.put("call_status", "0");
                }
                if (!cursors.isNull(8)) {
                    map.put("call_log", cursors.getString(8));
                } else {
                    map.put("call_log", "");
                }
                if (!cursors.isNull(9)) {
                    map.put("is_customer", cursors.getString(9));
                } else {
                    map.put("is_customer", "N");
                }
                if (!cursors.isNull(10)) {
                    map.put("call_id", cursors.getString(10));
                } else {
                    map.put("call_id", "");
                }

                if (!cursors.isNull(11)) {
                    map.put("record_path", cursors.getString(11));
                } else {
                    map.put("record_path", "");
                }

                if (!cursors.isNull(12)) {
                    map.put("track_name", cursors.getString(12));
                } else {
                    map.put("track_name", "");
                }

                if (!cursors.isNull(13)) {
                    map.put("call_sim", cursors.getInt(13));
                } else {
                    map.put("call_sim", 0);
                }

                if (!cursors.isNull(14)) {
                    // type is stored as Integer, and 1 is used when it is NULL.
                    map.put("type", cursors.getInt(14));
                } else {
                    map.put("type", 1);
                }
                mItems.add(map);
            }
            cursors.close();
        } catch (Exception ex) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Fills mItems2 with the "quick" track's character column definitions (display name and column
     * name, in char_sequence order) and mItems with the quick track's phone rows, each carrying
     * every character value under its column name. When no characters are defined, only the
     * cleared lists remain and the phone query is skipped.
     */
    public void loadCharColumns(List<Map<String, Object>> mItems, List<Map<String, Object>> mItems2, String sql_param) {
        mItems.clear();
        mItems2.clear();
        SQLiteDatabase db = dbHelper.getReadableDb();
        try {
            Cursor cursor = db.rawQuery("select char_name,column_name from dbcase_chars where track_id =? order by char_sequence", new String[]{"quick"});
            Map<String, Object> item = new HashMap<String, Object>();
            // "A" is a sentinel that lets every column be appended as ",name" with no first-item
            // check; with columns c1 and c2 the string grows to "A,c1,c2".
            String column_id_str = "A";
            while (cursor.moveToNext()) {
                item = new HashMap<String, Object>();
                item.put("name", cursor.getString(0));
                item.put("column", cursor.getString(1));
                mItems2.add(item);
                column_id_str = column_id_str + "," + cursor.getString(1);
            }
            cursor.close();
            // Removing "A," turns "A,c1,c2" into "c1,c2"; if nothing was appended the string stays
            // "A", which the next test uses to mean "no columns".
            column_id_str = column_id_str.replace("A,", "");
            if (column_id_str.equals("A") != true) {
                String sql = "select a.phone_id," +
                        "a.phone_number," +
                        "a.c_name," +
                        "c.call_len," +
                        "a.call_times," +
                        "c.call_end," +
                        "c.call_status," +
                        "c.call_log," +
                        "b.tags_name," +
                        "a.mark," +
                        "a.other_tags, " +
                        column_id_str +
                        " from track_phones a" +
                        " left outer join track_tags b on  a.tags_id = b.tags_id" +
                        " left outer join track_calls c on a.last_call_id = c.call_id " +
                        "left outer join dbcase_data d on d.phone_id=(a.phone_id || '+quick')";
                // The track id is fixed to 'quick', and the dbcase_data row is joined by the
                // "+quick" suffixed phone id, as in loadTrackPhones.
                sql = sql + " where a.track_id = 'quick' ";
                sql = sql + sql_param + " order by a.rowid  desc";
                // column_list has the same order as the spliced select list, so column i is read
                // at cursor index i + 11; with c1 and c2 that is indexes 11 and 12.
                String[] column_list = column_id_str.split(",");
                Cursor cursor1 = db.rawQuery(sql, null);
                Map<String, Object> item2 = new HashMap<String, Object>();
                while (cursor1.moveToNext()) {
                    item2 = new HashMap<String, Object>();
                    item2.put("phone_id", cursor1.getString(0));
                    item2.put("phone_number", cursor1.getString(1));
                    if (!cursor1.isNull(2)) {
                        item2.put("c_name", cursor1.getString(2));
                    } else {
                        item2.put("c_name", "");
                    }
                    if (!cursor1.isNull(3)) {
                        // Here call_len is kept as a String ("0" when NULL), unlike the Integer
                        // used by the display loaders.
                        item2.put("call_len", cursor1.getString(3));
                    } else {
                        item2.put("call_len", "0");
                    }
                    if (!cursor1.isNull(4)) {
                        item2.put("call_times", cursor1.getString(4));
                    } else {
                        item2.put("call_times", "0");
                    }
                    if (!cursor1.isNull(5)) {
                        item2.put("call_end", cursor1.getString(5));
                    } else {
                        item2.put("call_end", "");
                    }
                    if (!cursor1.isNull(6)) {
                        item2.put("call_status", cursor1.getString(6));
                    } else {
                        item2.put("call_status", "0");
                    }
                    if (!cursor1.isNull(7)) {
                        item2.put("call_log", cursor1.getString(7));
                    } else {
                        item2.put("call_log", "");
                    }
                    if (!cursor1.isNull(8)) {
                        item2.put("tags_name", cursor1.getString(8));
                    } else {
                        item2.put("tags_name", "");
                    }
                    if (!cursor1.isNull(9)) {
                        item2.put("mark", cursor1.getString(9));
                    } else {
                        item2.put("mark", "");
                    }
                    if (!cursor1.isNull(10)) {
                        String tag_id_str = cursor1.getString(10);
                        if (tag_id_str.trim().length()>0) {
                            item2.put("other_tags_name", tagNames(db, tag_id_str.trim()));
                        }else{
                            item2.put("other_tags_name", "");
                        }
                    } else {
                        item2.put("other_tags_name", "");
                    }

                    // A NULL character value, including a phone with no "+quick" row, is stored as
                    // "", so every row has every column key.
                    for (int i = 0; i < column_list.length; i++) {
                        if (!cursor1.isNull(i + 11)) {
                            item2.put(column_list[i], cursor1.getString(i + 11));
                        } else {
                            item2.put(column_list[i], "");
                        }
                    }
                    mItems.add(item2);
                }
                cursor1.close();
            }
        } catch (Exception ex) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Builds export rows for one track (phone_type2). quick adds the "quick" character columns,
     * read from the phone's "+quick" dbcase_data row (alias e); allow adds that track's own
     * character columns, read from the dbcase_data row with the same phone_id (alias d). mItems2
     * and mItems3 receive the quick and track column definitions, and mItems the phone rows. With
     * neither flag set, only the cleared lists remain.
     */
    public void loadExportRows(List<Map<String, Object>> mItems, List<Map<String, Object>> mItems2, List<Map<String, Object>> mItems3, String phone_type2, String sql_param, boolean quick, boolean allow) {
        mItems.clear();
        mItems2.clear();
        mItems3.clear();
        SQLiteDatabase db = dbHelper.getReadableDb();
        try {
            // Two strings are built in step: column_id_str is the SQL select list and
            // column_id_str2 the matching map keys. Example: quick column c1 and track column c2
            // give "e.c1 as q_c1,d.c2" and keys "q_c1,c2".
            String column_id_str = "A";
            String column_id_str2 = "A";

            if (quick) {
                Cursor cursor = db.rawQuery("select char_name,column_name from dbcase_chars where track_id =? order by char_sequence", new String[]{"quick"});
                Map<String, Object> item = new HashMap<String, Object>();
                while (cursor.moveToNext()) {
                    item = new HashMap<String, Object>();
                    item.put("name", cursor.getString(0));
                    // The "q_" prefix keeps a quick column apart from a track column of the same
                    // name, both in the SQL aliases and in the map keys.
                    item.put("column", "q_" + cursor.getString(1));
                    mItems2.add(item);
                    column_id_str = column_id_str + ",e." + cursor.getString(1) + " as q_" + cursor.getString(1);
                    column_id_str2 = column_id_str2 + "," + "q_" + cursor.getString(1);
                }
                cursor.close();
            }
            // Track columns are appended after the quick ones, so in each row quick values come
            // first, then track values.
            if (allow) {
                Cursor cursor = db.rawQuery("select char_name,column_name from dbcase_chars where track_id =? order by char_sequence", new String[]{phone_type2});
                Map<String, Object> item = new HashMap<String, Object>();
                while (cursor.moveToNext()) {
                    item = new HashMap<String, Object>();
                    item.put("name", cursor.getString(0));
                    item.put("column", cursor.getString(1));
                    mItems3.add(item);
                    column_id_str = column_id_str + ",d." + cursor.getString(1);
                    column_id_str2 = column_id_str2 + "," + cursor.getString(1);
                }
                cursor.close();
            }
            // Both strings are stripped of the "A," sentinel the same way, so they keep the same
            // length and order.
            column_id_str = column_id_str.replace("A,", "");
            column_id_str2 = column_id_str2.replace("A,", "");

            // Since every appended entry is non-empty, "A" remains only when neither flag added a
            // column.
            if (column_id_str.equals("A") != true) {
                String sql = "select a.phone_id," +
                        "a.phone_number," +
                        "a.c_name," +
                        "c.call_len," +
                        "a.call_times," +
                        "c.call_end," +
                        "c.call_status," +
                        "c.call_log," +
                        "b.tags_name," +
                        "a.mark," +
                        "a.other_tags, " +
                        column_id_str +
                        " from track_phones a" +
                        " left outer join track_tags b on  a.tags_id = b.tags_id" +
                        " left outer join track_calls c on a.last_call_id = c.call_id";
                // Only the aliases used in the select list are joined; a select of e.x without the
                // e join would fail.
                if (allow && quick) {
                    sql = sql + "  left outer join dbcase_data d on a.phone_id=d.phone_id" +
                            " left outer join dbcase_data e on e.phone_id=(a.phone_id || '+quick')";
                } else if (allow && !quick) {
                    sql = sql + " left outer join dbcase_data d on a.phone_id=d.phone_id";
                } else if (!allow && quick) {
                    sql = sql + " left outer join dbcase_data e on e.phone_id=(a.phone_id || '+quick')";
                }
                sql = sql + " where a.track_id = ? ";
                sql = sql + sql_param + " order by a.rowid  desc";
                // Key i from column_id_str2 matches cursor index i + 11, because the eleven fixed
                // columns come first.
                String[] column_list = column_id_str2.split(",");
                // phone_type2 is used both to pick the track's character columns above and as the
                // track filter here.
                Cursor cursor = db.rawQuery(sql, new String[]{phone_type2});
                Map<String, Object> item2 = new HashMap<String, Object>();
                while (cursor.moveToNext()) {
                    item2 = new HashMap<String, Object>();
                    item2.put("phone_id", cursor.getString(0));
                    item2.put("phone_number", cursor.getString(1));
                    if (!cursor.isNull(2)) {
                        item2.put("c_name", cursor.getString(2));
                    } else {
                        item2.put("c_name", "");
                    }
                    if (!cursor.isNull(3)) {
                        item2.put("call_len", cursor.getString(3));
                    } else {
                        item2.put("call_len", "0");
                    }
                    if (!cursor.isNull(4)) {
                        item2.put("call_times", cursor.getString(4));
                    } else {
                        item2.put("call_times", "0");
                    }
                    if (!cursor.isNull(5)) {
                        item2.put("call_end", cursor.getString(5));
                    } else {
                        item2.put("call_end", "");
                    }
                    if (!cursor.isNull(6)) {
                        item2.put("call_status", cursor.getString(6));
                    } else {
                        item2.put("call_status", "0");
                    }
                    if (!cursor.isNull(7)) {
                        item2.put("call_log", cursor.getString(7));
                    } else {
                        item2.put("call_log", "");
                    }
                    if (!cursor.isNull(8)) {
                        item2.put("tags_name", cursor.getString(8));
                    } else {
                        item2.put("tags_name", "");
                    }
                    if (!cursor.isNull(9)) {
                        item2.put("mark", cursor.getString(9));
                    } else {
                        item2.put("mark", "");
                    }
                    if (!cursor.isNull(10)) {
                        String tag_id_str = cursor.getString(10);
                        if (tag_id_str.trim().length()>0) {
                            item2.put("other_tags_name", tagNames(db, tag_id_str.trim()));
                        }else{
                            item2.put("other_tags_name", "");
                        }
                    } else {
                        item2.put("other_tags_name", "");
                    }
                    for (int i = 0; i < column_list.length; i++) {
                        if (!cursor.isNull(i + 11)) {
                            item2.put(column_list[i], cursor.getString(i + 11));
                        } else {
                            item2.put(column_list[i], "");
                        }
                    }
                    mItems.add(item2);
                }
                cursor.close();
            }
        } catch (Exception ex) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Like loadCharColumns, but it lists every customer (is_customer 'Y') across all tracks, adds
     * the willing tag name and the track name, and puts the quick character values after them.
     * mItems2 receives the quick column definitions; when none exist the customer query is skipped
     * and mItems stays empty.
     */
    public void loadCustomerColumns(List<Map<String, Object>> mItems, List<Map<String, Object>> mItems2, String sql_param) {
        mItems.clear();
        mItems2.clear();
        SQLiteDatabase db = dbHelper.getReadableDb();
        try {
            Cursor cursor = db.rawQuery("select char_name,column_name from dbcase_chars where track_id =? order by char_sequence", new String[]{"quick"});
            Map<String, Object> item = new HashMap<String, Object>();
            String column_id_str = "A";
            while (cursor.moveToNext()) {
                item = new HashMap<String, Object>();
                item.put("name", cursor.getString(0));
                item.put("column", cursor.getString(1));
                mItems2.add(item);
                column_id_str = column_id_str + "," + cursor.getString(1);
            }
            cursor.close();
            column_id_str = column_id_str.replace("A,", "");
            if (column_id_str.equals("A") != true) {
                // track_tags is joined twice: b for the phone's tag and e for its willing tag,
                // exposed as willing_tags_name.
                String sql = "select a.phone_id," +
                        "a.phone_number," +
                        "a.c_name," +
                        "c.call_len," +
                        "a.call_times," +
                        "c.call_end," +
                        "c.call_status," +
                        "c.call_log," +
                        "b.tags_name," +
                        "a.mark," +
                        "a.other_tags," +
                        "e.tags_name as willing_tags_name," +
                        "f.track_name, " +
                        column_id_str +
                        " from track_phones a" +
                        " left outer join track_tags b on  a.tags_id = b.tags_id" +
                        " left outer join track_calls c on a.last_call_id = c.call_id" +
                        " left outer join dbcase_data d on d.phone_id=(a.phone_id || '+quick')" +
                        " left outer join track_tags e on  a.willing_tags_id = e.tags_id";
                // The inner join on track_list leaves out customers whose track_id has no list
                // entry.
                sql += " inner join track_list f on a.track_id = f.track_id";
                sql = sql + " where a.is_customer = 'Y' ";
                sql = sql + sql_param + " order by a.rowid  desc";
                // The fixed columns take indexes 0 to 12 here, so character column i is read at
                // index i + 13.
                String[] column_list = column_id_str.split(",");
                Cursor cursor1 = db.rawQuery(sql, null);
                Map<String, Object> item2 = new HashMap<String, Object>();
                while (cursor1.moveToNext()) {
                    item2 = new HashMap<String, Object>();
                    item2.put("phone_id", cursor1.getString(0));
                    item2.put("phone_number", cursor1.getString(1));
                    if (!cursor1.isNull(2)) {
                        item2.put("c_name", cursor1.getString(2));
                    } else {
                        item2.put("c_name", "");
                    }
                    if (!cursor1.isNull(3)) {
                        item2.put("call_len", cursor1.getString(3));
                    } else {
                        item2.put("call_len", "0");
                    }
                    if (!cursor1.isNull(4)) {
                        item2.put("call_times", cursor1.getString(4));
                    } else {
                        item2.put("call_times", "0");
                    }
                    if (!cursor1.isNull(5)) {
                        item2.put("call_end", cursor1.getString(5));
                    } else {
                        item2.put("call_end", "");
                    }
                    if (!cursor1.isNull(6)) {
                        item2.put("call_status", cursor1.getString(6));
                    } else {
                        item2.put("call_status", "0");
                    }
                    if (!cursor1.isNull(7)) {
                        item2.put("call_log", cursor1.getString(7));
                    } else {
                        item2.put("call_log", "");
                    }
                    if (!cursor1.isNull(8)) {
                        item2.put("tags_name", cursor1.getString(8));
                    } else {
                        item2.put("tags_name", "");
                    }
                    if (!cursor1.isNull(9)) {
                        item2.put("mark", cursor1.getString(9));
                    } else {
                        item2.put("mark", "");
                    }
                    if (!cursor1.isNull(10)) {
                        String tag_id_str = cursor1.getString(10);
                        if (tag_id_str.trim().length()>0) {
                            item2.put("other_tags_name", tagNames(db, tag_id_str.trim()));
                        }else{
                            item2.put("other_tags_name", "");
                        }
                    } else {
                        item2.put("other_tags_name", "");
                    }
                    if (!cursor1.isNull(11)) {
                        item2.put("willing_tags_name", cursor1.getString(11));
                    } else {
                        item2.put("willing_tags_name", "");
                    }

                    if (!cursor1.isNull(12)) {
                        item2.put("track_name", cursor1.getString(12));
                    } else {
                        item2.put("track_name", "");
                    }
                    for (int i = 0; i < column_list.length; i++) {
                        if (!cursor1.isNull(i + 13)) {
                            item2.put(column_list[i], cursor1.getString(i + 13));
                        } else {
                            item2.put(column_list[i], "");
                        }
                    }
                    mItems.add(item2);
                }
                cursor1.close();
            }
        } catch (Exception ex) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Lists every customer (is_customer 'Y') with its tag, willing tag, track name and quick flag,
     * ordered by the end time of the call that last_log_id points to, newest first. As in
     * loadTrackPhones, the first "quick" character column, if defined, adds char_value in the form
     * "Name：value", and otherwise char_value is "".
     */
    public void loadCustomers(List<Map<String, Object>> mItems, String sql_param) {
        mItems.clear();
        SQLiteDatabase db = dbHelper.getReadableDb();
        try {
            String char_name = "";
            String column_name = "";
            // Same first-column lookup as loadTrackPhones; the full-width colon is added once here
            // and reused for every row.
            Cursor cursor = db.rawQuery("select char_name,column_name from dbcase_chars where track_id =? order by char_sequence  limit 0,1", new String[]{"quick"});
            if (cursor.moveToFirst()) {
                char_name = cursor.getString(0) + "：";
                column_name = cursor.getString(1);
            }
            cursor.close();
            // Declared outside both branches so the single close after the if/else covers
            // whichever cursor was opened.
            Cursor cursor1;
            Map<String, Object> item = new HashMap<String, Object>();
            if (column_name.isEmpty() == true) {
                // The call is joined through last_log_id, not last_call_id as in loadTrackPhones,
                // so call_len, call_status and call_end describe that call.
                cursor1 = db.rawQuery("select a.phone_id,a.create_date,a.phone_number,a.c_name,c.call_len,a.call_times,c.call_end,c.call_status,c.call_log,a.is_customer,b.tags_name,b.tags_color,"
                        + "c.call_id,c.call_sim,a.track_id,a.mark,c.record_path,d.tags_name as willing_tags_name,d.tags_color  as willing_tags_color,a.other_tags,e.track_name,e.is_quick from track_phones a "
                        + "left outer join track_tags b on  a.tags_id = b.tags_id "
                        + "left outer join track_calls c on a.last_log_id = c.call_id "
                        + "left outer join track_tags d on  a.willing_tags_id = d.tags_id "
                        + "inner join track_list e on a.track_id = e.track_id"
                        + " where a.is_customer = 'Y' " + sql_param + " order by c.call_end desc ", null);

                while (cursor1.moveToNext()) {
                    item = new HashMap<String, Object>();
                    item.put("phone_id", cursor1.getString(0));
                    item.put("create_date", cursor1.getString(1));
                    item.put("phone_number", cursor1.getString(2));
                    if (!cursor1.isNull(3)) {
                        item.put("c_name", cursor1.getString(3));
                    } else {
                        item.put("c_name", "");
                    }
                    if (!cursor1.isNull(4)) {
                        item.put("call_len", cursor1.getInt(4));
                    } else {
                        item.put("call_len", 0);
                    }
                    if (!cursor1.isNull(5)) {
                        item.put("call_times", cursor1.getString(5));
                    } else {
                        item.put("call_times", "0");
                    }
                    if (!cursor1.isNull(6)) {
                        item.put("call_end", cursor1.getString(6));
                    } else {
                        item.put("call_end", "");
                    }
                    if (!cursor1.isNull(7)) {
                        item.put("call_status", cursor1.getString(7));
                    } else {
                        item.put("call_status", "0");
                    }
                    if (!cursor1.isNull(8)) {
                        item.put("call_log", cursor1.getString(8));
                    } else {
                        item.put("call_log", "");
                    }
                    if (!cursor1.isNull(9)) {
                        item.put("is_customer", cursor1.getString(9));
                    } else {
                        item.put("is_customer", "N");
                    }
                    if (!cursor1.isNull(10)) {
                        item.put("tags_name", cursor1.getString(10));
                    } else {
                        item.put("tags_name", "");
                    }
                    if (!cursor1.isNull(11)) {
                        item.put("tags_color", cursor1.getString(11));
                    } else {
                        item.put("tags_color", "");
                    }
                    if (!cursor1.isNull(12)) {
                        item.put("call_id", cursor1.getString(12));
                    } else {
                        item.put("call_id", "");
                    }
                    if (!cursor1.isNull(13)) {
                        item.put("call_sim", cursor1.getInt(13));
                    } else {
                        item.put("call_sim", 0);
                    }

                    // track_id is copied without a null check; a value that is NULL is stored as
                    // null in the map.
                    item.put("track_id", cursor1.getString(14));

                    if (!cursor1.isNull(15)) {
                        item.put("mark", cursor1.getString(15));
                    } else {
                        item.put("mark", "");
                    }
                    if (!cursor1.isNull(16)) {
                        item.put("record_path", cursor1.getString(16));
                    } else {
                        item.put("record_path", "");
                    }
                    if (!cursor1.isNull(17)) {
                        item.put("willing_tags_name", cursor1.getString(17));
                    } else {
                        item.put("willing_tags_name", "");
                    }
                    if (!cursor1.isNull(18)) {
                        item.put("willing_tags_color", cursor1.getString(18));
                    } else {
                        item.put("willing_tags_color", "");
                    }
                    if (!cursor1.isNull(19)) {
                        String tag_id_str = cursor1.getString(19);
                        if (tag_id_str.trim().length()>0) {
                            item.put("other_tags_name", tagNames(db, tag_id_str.trim()));
                        }else{
                            item.put("other_tags_name", "");
                        }
                    } else {
                        item.put("other_tags_name", "");
                    }

                    // track_name and is_quick come from the inner-joined track_list row and are
                    // copied as read.
                    item.put("track_name", cursor1.getString(20));
                    item.put("is_quick",cursor1.getString(21));

                    item.put("char_value", "");

                    mItems.add(item);
                }
            } else {
                StringBuilder query = new StringBuilder();
                // The character column goes after is_quick at index 22; it is spliced unqualified
                // and must resolve unambiguously, with the dbcase_data alias f matched by the
                // "+quick" phone id.
                cursor1 = db.rawQuery(query.append("select a.phone_id,a.create_date,a.phone_number,a.c_name,c.call_len,a.call_times,c.call_end,c.call_status," +
                                "c.call_log,a.is_customer,b.tags_name,b.tags_color,c.call_id,c.call_sim,a.track_id,a.mark,c.record_path,d.tags_name as willing_tags_name," +
                                "d.tags_color  as willing_tags_color,a.other_tags,e.track_name,e.is_quick,")
                                .append(column_name)
                                .append(" from track_phones a left outer join track_tags b on  a.tags_id = b.tags_id " )
                                .append("left outer join track_calls c on a.last_log_id = c.call_id ")
                                .append("left outer join track_tags d on  a.willing_tags_id = d.tags_id ")
                                .append("inner join track_list e on a.track_id = e.track_id")
                                .append(" left outer join dbcase_data f on f.phone_id=(a.phone_id || '+quick')")
                                .toString()
                        + " where a.is_customer = 'Y' " + sql_param + " order by c.call_end desc ", null);

                while (cursor1.moveToNext()) {
                    item = new HashMap<String, Object>();
                    item.put("phone_id", cursor1.getString(0));
                    item.put("create_date", cursor1.getString(1));
                    item.put("phone_number", cursor1.getString(2));
                    if (!cursor1.isNull(3)) {
                        item.put("c_name", cursor1.getString(3));
                    } else {
                        item.put("c_name", "");
                    }
                    if (!cursor1.isNull(4)) {
                        item.put("call_len", cursor1.getInt(4));
                    } else {
                        item.put("call_len", 0);
                    }
                    if (!cursor1.isNull(5)) {
                        item.put("call_times", cursor1.getString(5));
                    } else {
                        item.put("call_times", "0");
                    }
                    if (!cursor1.isNull(6)) {
                        item.put("call_end", cursor1.getString(6));
                    } else {
                        item.put("call_end", "");
                    }
                    if (!cursor1.isNull(7)) {
                        item.put("call_status", cursor1.getString(7));
                    } else {
                        item.put("call_status", "0");
                    }
                    if (!cursor1.isNull(8)) {
                        item.put("call_log", cursor1.getString(8));
                    } else {
                        item.put("call_log", "");
                    }
                    if (!cursor1.isNull(9)) {
                        item.put("is_customer", cursor1.getString(9));
                    } else {
                        item.put("is_customer", "N");
                    }
                    if (!cursor1.isNull(10)) {
                        item.put("tags_name", cursor1.getString(10));
                    } else {
                        item.put("tags_name", "");
                    }
                    if (!cursor1.isNull(11)) {
                        item.put("tags_color", cursor1.getString(11));
                    } else {
                        item.put("tags_color", "");
                    }
                    if (!cursor1.isNull(12)) {
                        item.put("call_id", cursor1.getString(12));
                    } else {
                        item.put("call_id", "");
                    }
                    if (!cursor1.isNull(13)) {
                        item.put("call_sim", cursor1.getInt(13));
                    } else {
                        item.put("call_sim", 0);
                    }
                    item.put("track_id", cursor1.getString(14));

                    if (!cursor1.isNull(15)) {
                        item.put("mark", cursor1.getString(15));
                    } else {
                        item.put("mark", "");
                    }
                    if (!cursor1.isNull(16)) {
                        item.put("record_path", cursor1.getString(16));
                    } else {
                        item.put("record_path", "");
                    }
                    if (!cursor1.isNull(17)) {
                        item.put("willing_tags_name", cursor1.getString(17));
                    } else {
                        item.put("willing_tags_name", "");
                    }
                    if (!cursor1.isNull(18)) {
                        item.put("willing_tags_color", cursor1.getString(18));
                    } else {
                        item.put("willing_tags_color", "");
                    }
                    if (!cursor1.isNull(19)) {
                        String tag_id_str = cursor1.getString(19);
                        if (tag_id_str.trim().length()>0) {
                            item.put("other_tags_name", tagNames(db, tag_id_str.trim()));
                        }else{
                            item.put("other_tags_name", "");
                        }
                    } else {
                        item.put("other_tags_name", "");
                    }
                    item.put("track_name", cursor1.getString(20));
                    item.put("is_quick",cursor1.getString(21));

                    if (!cursor1.isNull(22)) {
                        if (cursor1.getString(22).isEmpty() == true) {
                            item.put("char_value", "");
                        } else {
                            // An empty or NULL value gives "", so the label never appears without
                            // a value.
                            item.put("char_value", char_name + cursor1.getString(22));
                        }
                    } else {
                        item.put("char_value", "");
                    }
                    mItems.add(item);
                }
            }
            cursor1.close();
        } catch (Exception ex) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Builds CallStats for one number. First, a c_name of the form "prefix_digits" looks for
     * another name in the same track with the same prefix that has a connected call. Then it
     * counts this number's calls in the app database over the last month_day days: status 1 as
     * connected, status 1 or 2 as total. If none were connected, it adds outgoing calls from the
     * device call log since the start of the window's first day. Finally it counts outgoing
     * call-log calls in the last day_minute minutes.
     */
    public CallStats countCalls(Context _context, String phone, String c_name, String phone_type2, int month_day, int day_minute) {
        CallStats callStats = new CallStats();
        SQLiteDatabase db = dbHelper.getReadableDb();
        try {
            String _customer_name = "";
            // Only the first "_" splits the name; "Lead_2" gives prefix "Lead" and suffix "2",
            // while "Lead_x" fails the integer test and skips the lookup.
            if (c_name.contains("_")) {
                String phone_number_str = c_name.substring(0, c_name.indexOf("_"));
                String phohne_number = c_name.substring(c_name.indexOf("_") + 1);
                if (PhoneUtils.isInteger(phohne_number)) {
                    // The prefix is matched with LIKE 'Lead%' and the exact name itself is left
                    // out, so "Lead_1" in the same track with a status 1, type 1 or 2 call would
                    // match; the first such name becomes the matched name.
                    Cursor cursor0 = db.rawQuery(
                            "select a.c_name,a.phone_number from track_phones a inner join track_calls b on a.phone_id = b.phone_id where  b.call_status = 1 " +
                                    " and a.c_name  like ? and a.c_name  <> ?" +
                                    " and a.track_id  = ? and (b.type = 1 or b.type = 2)",
                            new String[]{phone_number_str + "%", c_name, phone_type2});
                    if (cursor0.moveToFirst() && !cursor0.isNull(0)) {
                        _customer_name = cursor0.getString(0);
                    }
                    cursor0.close();
                }
            }
            callStats.setMatchedName(_customer_name);
            String month_2_ago_now_str = "";
            int totalCalls = 0;
            int monthForwardCalls = 0;
            Calendar ca = Calendar.getInstance();
            // The window covers month_day calendar days including today: month_day 30 moves back
            // 29 days, keeping the current time of day.
            ca.add(Calendar.DATE, -(month_day - 1));
            month_2_ago_now_str = PhoneUtils.formatIsoDate(ca);
            // The start time is spliced into datetime('...') rather than bound, so its format from
            // PhoneUtils.formatIsoDate must be one SQLite's datetime accepts, or the comparison
            // fails and the count is 0. The number itself is bound.
            Cursor cursor = db.rawQuery("select count(a.phone_id) from track_phones a " +
                            "inner join track_calls b on a.phone_id = b.phone_id " +
                            "where  b.call_status = 1 " +
                            " and b.call_end  >= datetime('" + month_2_ago_now_str + "') and a.phone_number = ?  and (b.type = 1 or b.type = 2)"
                    , new String[]{phone});
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                monthForwardCalls = cursor.getInt(0);
            }
            cursor.close();

            // The same window and filters, but with status 1 or 2, so totalCalls is always at
            // least monthForwardCalls from the database.
            Cursor cursor2 = db.rawQuery("select count(a.phone_id) from track_phones a " +
                            "inner join track_calls b on a.phone_id = b.phone_id " +
                            "where (b.call_status = 1 or b.call_status = 2) " +
                            " and b.call_end  >= datetime('" + month_2_ago_now_str + "') and a.phone_number = ?  and (b.type = 1 or b.type = 2)"
                    , new String[]{phone});
            if (cursor2.moveToFirst() && !cursor2.isNull(0)) {
                totalCalls = cursor2.getInt(0);
            }
            cursor2.close();
            // The call-log fallback runs only when the database shows no connected call in the
            // window; its counts are added to the database totals, not swapped in. Example:
            // database total 2, connected 0, and three outgoing log calls of which one has a
            // duration above zero give connected 1 and total 5.
            if (monthForwardCalls == 0) {
                // Setting hour, minute and second to zero moves the fallback window back to the
                // start of the first day, so it is slightly wider than the database window.
                ca.set(Calendar.HOUR_OF_DAY, 0);
                ca.set(Calendar.MINUTE, 0);
                ca.set(Calendar.SECOND, 0);
                Cursor cursor1 = null;
                ContentResolver cr = _context.getContentResolver();
                // the result is not checked; without the permission the query below throws
                androidx.core.content.ContextCompat.checkSelfPermission(_context, Manifest.permission.READ_CALL_LOG);
                // Only outgoing calls after the window start are read, and "%" + phone makes a
                // suffix match, so a stored number with extra leading digits still counts.
                cursor1 = cr.query(CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE},
                        CallLog.Calls.TYPE + " = ? " + " and " + CallLog.Calls.DATE + " > ?" + " and " + CallLog.Calls.NUMBER + " like ?",
                        new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE), String.valueOf(ca.getTimeInMillis()), "%" + phone},
                        CallLog.Calls.DEFAULT_SORT_ORDER);
                if (cursor1 != null) {
                    while (cursor1.moveToNext()) {
                        int call_time = cursor1.getInt(cursor1.getColumnIndex(CallLog.Calls.DURATION));
                        totalCalls += 1;
                        // A duration above zero is what counts a call-log entry as connected;
                        // every entry adds to the total.
                        if (call_time > 0) {
                            monthForwardCalls += 1;
                        }
                    }
                }
                cursor1.close();
            }

            callStats.setConnectedCalls(monthForwardCalls);
            callStats.setTotalCalls(totalCalls);

            // day_minute is a span in minutes back from now; e.g. 60 counts outgoing calls in the
            // last hour.
            Calendar ca2 = Calendar.getInstance();
            ca2.add(Calendar.MINUTE, -day_minute);
            Cursor cursors = null;
            ContentResolver cr = _context.getContentResolver();
            androidx.core.content.ContextCompat.checkSelfPermission(_context, Manifest.permission.READ_CALL_LOG);
            // Same call-log filter as the fallback, but here only the number of rows is used.
            cursors = cr.query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE},
                    CallLog.Calls.TYPE + " = ? " + " and " + CallLog.Calls.DATE + " > ?" + " and " + CallLog.Calls.NUMBER + " like ?",
                    new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE), String.valueOf(ca2.getTimeInMillis()), "%" + phone},
                    CallLog.Calls.DEFAULT_SORT_ORDER);
            int day_minute_calls = 0;
            if (cursors != null) {
                while (cursors.moveToNext()) {
                    day_minute_calls += 1;
                }
            }
            cursors.close();
            callStats.setRecentCalls(day_minute_calls);
        } catch (Exception ex) {
            // Any failure resets all three counts to 0 and the matched name to "", discarding
            // partial results.
            callStats.setConnectedCalls(0);
            callStats.setTotalCalls(0);
            callStats.setRecentCalls(0);
            callStats.setMatchedName("");
        } finally {
            if (db != null) {
                db.close();
            }
            // Returning from finally means the method always returns callStats, with the database
            // closed first.
            return callStats;
        }
    }

    /**
     * Writes the record without recomputing the customer flag, so is_customer and willing_date are
     * saved exactly as they are in the object.
     */
    public Boolean updatePhone(CustomerInfo _customer) {
        return updatePhoneTag(_customer, false);
    }

    /**
     * Saves all editable columns of a phone row, keyed by phone_id. With update_willing it first
     * changes the passed object: a tags_id naming an existing tag sets is_customer to that tag's
     * is_willing value and willing_date to now; an empty tags_id sets is_customer to 'N'. Returns
     * false on any exception, including a null tags_id.
     */
    public Boolean updatePhoneTag(CustomerInfo _customer, boolean update_willing) {
        SQLiteDatabase db = dbHelper.getWritableDb();
        try {
            boolean is_allow_ok = false;
            // Same test as findCustomerByNumber: is this number already a customer on another
            // phone row?
            Cursor cursors = db.rawQuery("select a.phone_id, a.phone_number,a.c_name from track_phones a  where a.phone_number = ? and a.is_customer = 'Y' and a.phone_id <> ?", new String[]{_customer.getPhoneNumber(), _customer.getPhoneId()});
            if (cursors.moveToFirst()) {
                is_allow_ok = true;
            }
            cursors.close();
            if (update_willing == true) {
                // A tags_id that matches no track_tags row leaves is_customer and willing_date
                // unchanged.
                if (_customer.getTagsId().isEmpty() == false) {
                    Cursor cursors2 = db.rawQuery("select is_willing from track_tags where tags_id = ?", new String[]{_customer.getTagsId()});
                    if (cursors2.moveToFirst()) {
                        // When another row of the same number is already a customer, this row gets
                        // 'N' whatever the tag says, so this path never marks a second row of one
                        // number as a customer. Example: a tag with is_willing 'Y' gives 'Y' only
                        // when no other customer row exists.
                        if (is_allow_ok) {
                            _customer.setIsCustomer("N");
                        } else {
                            _customer.setIsCustomer(cursors2.getString(0));
                        }
                        _customer.setWillingDate(PhoneUtils.getNowDateTime());
                    }
                    cursors2.close();
                } else {
                    // Clearing the tag also clears the customer flag, but willing_date keeps its
                    // old value.
                    _customer.setIsCustomer("N");
                }
            }
            // The fifteen placeholders bind in the order of the array, with phone_id last for the
            // where clause; phone_number is among the updated columns, so a changed number is
            // saved too.
            db.execSQL("update track_phones set c_name = ? ,need_call= ?,tags_id= ?,willing_tags_id= ?,call_times=?,last_call_id=?," +
                            "is_customer=?,mark=? ,phone_loc_province=?,phone_loc_city=?,other_tags =?,willing_date = ? ,last_log_id=?,phone_number=? " +
                            "where phone_id = ?",
                    new Object[]{_customer.getCustomerName(),_customer.getNeedCall(),_customer.getTagsId(),_customer.getWillingTagsId(),_customer.getCallTimes(),_customer.getLastCallId(),_customer.getIsCustomer(),_customer.getMark(),_customer.getPhoneLocProvince(),_customer.getPhoneLocCity(),_customer.getOtherTags(),_customer.getWillingDate(),_customer.getLastLogId(),_customer.getPhoneNumber(),_customer.getPhoneId()});
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
