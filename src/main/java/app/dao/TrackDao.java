/*
 * Stores and queries call-list data in SQLite: rows in track_list group the numbers held in
 * track_phones, whose calls sit in track_calls, and the methods here create tracks, import
 * numbers, soft-delete or purge data and summarise calls. Every method that opens a handle from
 * DatabaseHelper does its work and closes that handle in its own finally block, so no database
 * handle is kept between calls and the methods can be called in any order. The two import methods
 * run inside one transaction and return either a count or an error text, while most other methods
 * swallow exceptions and leave their output empty or at defaults. The import methods insert phones
 * without updating the cached phone_total, call_total and willing_total columns;
 * refreshTrackTotals and refreshWillingTotal recompute them from track_phones.
 */
package app.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnevio.se.R;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.database.DatabaseHelper;
import app.model.TrackInfo;
import app.util2.PhoneUtils;

/**
 * Holds only the Context and the helper; no database handle outlives a single method call, so one
 * instance can serve any number of calls.
 */
public class TrackDao {
    /**
     * Used for the storage permission check in hasMarkColumn and for the SysConfig preferences
     * read by fillOverallStats.
     */
    private Context context;
    /**
     * Built once per DAO from the same Context; every method asks it for a fresh handle.
     */
    private DatabaseHelper dbHelper;
    public TrackDao(Context context) {
        this.context = context;
        this.dbHelper = new DatabaseHelper(context);
    }

    /**
     * Creates a track_list row flagged is_quick 'Y' under a new random UUID, with all three
     * counters at 0, tags_group_id 1 and showIndex stored as given. Returns true only when the
     * insert ran without throwing and false on any exception; the generated id is not returned, so
     * the caller cannot look the row up by id afterwards.
     */
    public boolean addTrack(String trackName, String showIndex) {
        // Opened for writing and closed in finally whatever the insert does.
        SQLiteDatabase db = dbHelper.openDatabase();
        boolean result;
        try {
            /*
             * 向线索表插入一条新的快线记录，各字段的含义如下：
             *
             * track_id 主键，随机分配 track_name 线索名称 create_date 创建日期 is_delete 是否已删除（Y/N）
             * phone_total 号码数量，设初始值为0，因暂时未添加任何号码 call_total 已拨号码数量，设初始值为0，因暂时未添加任何号码
             * willing_total 意向电话数量，设初始值为0，因暂时未添加任何号码
             *
             */
            db.execSQL( "insert into track_list(track_id,track_name ,create_date,is_delete,phone_total,call_total,willing_total,is_quick,tags_group_id,show_index) values(?,?,?,'N',0,0,0,'Y',1,?)",
                    new Object[] { UUID.randomUUID().toString(), trackName, PhoneUtils.getNowDateTime() ,showIndex});
            result = true;
        } catch (Exception ex) {
            result = false;
        } finally {
            if (db != null)
                db.close();
        }
        return result;
    }

    //批量导入号码到指定线索
    public String addPhonesToTrack(String trackId,String[] importPhones,ArrayList<String> blackList, ArrayList<String> hasAddBeforeList,
                                   ArrayList<String> hasCallBeforeList,String dataFrom,boolean checkBeforCall,int limitBeforDays) {
        // Imports importPhones into the existing trackId and sorts every number into exactly one
        // outcome: blackList, hasAddBeforeList, hasCallBeforeList or an inserted row. Returns the
        // number of inserted rows as a decimal string, or an error text followed by the exception
        // message, so callers have to tell a count from a message by its content.
        String result;
        String phoneId;
        String phoneNumber, phoneType;
        int importCount;
        SQLiteDatabase db = dbHelper.openDatabase();
        try {
            // The three lists are output parameters; clearing them first keeps results from a
            // previous call out of this one.
            blackList.clear();
            hasAddBeforeList.clear();
            hasCallBeforeList.clear();
            boolean isInBlackList, isInCurTrack, isRepeat;

            // Cutoff for the recent-import check: with checkBeforCall true and limitBeforDays 7 it
            // is now minus 7 days; when checkBeforCall is false it stays at now and is never read.
            Calendar firstImportData = Calendar.getInstance();
            if(checkBeforCall)
                firstImportData.add(Calendar.DATE, -limitBeforDays);
            // All inserts share this transaction, so reads later in the loop see rows inserted
            // earlier in it, and a failure part-way leaves none of this call's rows in the table.
            db.beginTransaction();//开始事务
            importCount = 0;
            // Numbers are processed from the last element to the first, so rows are inserted and
            // the output lists filled in reverse input order. Because each insert is visible to
            // the in-track check, a number repeated in the array is imported once: with [A, B, A],
            // no blacklist hits and no date check, the last A and B are inserted, the first A goes
            // to hasAddBeforeList and the result is "2".
            for (int j = importPhones.length-1; j >=0 ; j--) {
                isRepeat=false;
                phoneNumber = importPhones[j];
                // Type stays "0" unless one of the PhoneUtils tests below accepts the number.
                phoneType = "0";
                //先检查黑名单
                String sql1 = "select * from black_list where phone_number = ? ";
                Cursor cursor1 = db.rawQuery(sql1, new String[]{phoneNumber});
                // Any matching row counts; moveToFirst is true exactly when the query returned at
                // least one row.
                isInBlackList = cursor1.moveToFirst();
                cursor1.close();
                if (!isInBlackList) {
                    //数据库检索当前线索下是否存在该号码
                    String sql2 = "select * from track_phones where phone_number = ? and track_id =?";
                    Cursor cursor2 = db.rawQuery(sql2, new String[]{phoneNumber,trackId});
                    // The in-track check comes before the date check, so a number already in this
                    // track is reported in hasAddBeforeList even if it was also imported recently
                    // elsewhere.
                    if (!cursor2.moveToFirst()) {
                       if(checkBeforCall){
                           // This query has no track_id filter, so a row for the number in any
                           // track created on or after the cutoff marks it as recent.
                           String sql3 = "select * from track_phones where phone_number = ? and create_date >=datetime(?)";
                           Cursor cursor3 = db.rawQuery(sql3, new String[]{phoneNumber, PhoneUtils.formatIsoDate(firstImportData)});
                           isRepeat = cursor3.moveToFirst();
                           cursor3.close();
                           if(isRepeat){//规定时间内导入过
                               hasCallBeforeList.add(phoneNumber);
                           }
                       }
                       if(!isRepeat){//可以导入
                           // The count grows only for rows actually inserted, and it alone decides
                           // below whether the transaction is committed.
                           importCount++;
                           // A new UUID per row; the mobile test runs first, so a number both
                           // PhoneUtils tests accept is stored as type "1".
                           phoneId = UUID.randomUUID().toString();
                           //判断类型
                           if (PhoneUtils.isMobileNumber(phoneNumber))
                               phoneType = "1";
                           else if (PhoneUtils.isLandlineNumber(phoneNumber))
                               phoneType = "2";
                           /*
                            * 向号码表插入记录，各字段的含义如下：
                            * phone_id 主键，随机分配
                            * track_id 线索ID，当前线索ID，传进来的
                            * create_date 创建日期
                            * phone_type 电话号码类型 0.未分类 1.手机号码  2.座机号码
                            * phone_number 电话号码
                            * need_call 是否需要拨号 Y/N
                            * call_times 已拨次数 初始值为0
                            * is_customer 是否是客户
                            * data_from 号码来源说明
                            */

                            db.execSQL( "insert into track_phones(phone_id,track_id ,create_date,phone_type,phone_number,need_call,call_times,is_customer,data_from) values(?,?,?,?,?,'Y',0,'N',?)",
                                    new Object[]{phoneId, trackId,PhoneUtils.getNowDateTime(), phoneType, phoneNumber,dataFrom});

                       }
                    } else {
                        // Reached only when the number already has a row under this trackId; such
                        // numbers skip the date check entirely.
                        hasAddBeforeList.add(phoneNumber);
                    }
                    cursor2.close();
                } else {
                    // Blacklisted numbers skip every other check and are never inserted.
                    blackList.add(phoneNumber);
                }
            }
            /*
               importCount==0 表示没有需要导入的新号码（可能都是重复号码），此时不提交事务
               返回值为插入个数
            */
            if (importCount>0) {
                // With a count of 0 the transaction stays unmarked and endTransaction rolls it
                // back; nothing was inserted then, and the result is still "0".
                db.setTransactionSuccessful();
            }
            result = String.valueOf(importCount);
        } catch (Exception ex) {
            // Any exception in the loop lands here before setTransactionSuccessful, so every
            // insert of this call is rolled back while the lists keep the numbers sorted before
            // the failure.
            result="线索添加号码失败！" + ex.getMessage();
        } finally {
            if (db != null) {
                db.endTransaction();//若之前调用过setTransactionSuccessful()则提交事务，否则回滚
                db.close();
            }
        }
        return result;
    }
    /**
     * Wipes call data while keeping track_list rows flagged is_quick 'Y' and dbcase_chars rows
     * whose track_id is 'quick'. The statements run one by one with no surrounding transaction, so
     * if one throws, those before it stay applied, the rest are skipped and the exception is
     * swallowed.
     */
    public void clearAllData() {
        SQLiteDatabase db = dbHelper.openDatabase();
        try {
            /*
               以下表中的记录需要删除：
               track_list           线索信息表（仅非快线）
               track_phones         电话号码表
               dbcase_chars         信息文件表（快线除外）
               track_calls          通话记录表
               dbcase_data          客户信息表
               appointment          预约表
               sms_record           短信记录表
            */

            db.execSQL("delete from track_list where is_quick = 'N'");//除了快入模块，其他线索全部物理删除
            // Every number goes, including those of the quick tracks kept above and customer
            // numbers, unlike deleteTrack, which keeps customers.
            db.execSQL("delete from track_phones");
            // 'quick' is matched as a literal track id, so dbcase_chars rows of other
            // quick-flagged tracks are deleted even though their track_list rows survive.
            db.execSQL("delete from dbcase_chars where track_id <> 'quick'");

            db.execSQL("delete from track_calls ");
            db.execSQL("delete from dbcase_data ");
            db.execSQL("delete from appointment");
            db.execSQL("delete from sms_record");

            // Records the wipe as a sys_pass row keyed by the current date-time with the fixed
            // value "Clear Data"; it is written only when every delete before it succeeded.
            db.execSQL("insert into sys_pass(pass_id,pass_value) values(?,?)",
                    new Object[]{PhoneUtils.getNowDateTime(),"Clear Data"} );
        } catch (Exception ex) {
        } finally {
            if (db != null)
                db.close();
        }
    }
    //删除线索
    public void deleteTrack(String track_Id) {
        // Soft-deletes the track row but physically removes its non-customer numbers together with
        // their calls and dbcase_data rows; numbers whose is_customer is not 'N' stay under the
        // deleted track. The four statements run without a transaction and any error is swallowed,
        // so a failure can leave part of the cleanup done.
        SQLiteDatabase db = dbHelper.openDatabase();
        try {
            /*
            修改线索信息表，标记已删除
            注意：线索并未物理删除
            */
            db.execSQL("update track_list set is_delete = 'Y' where track_id = ?", new Object[]{track_Id});
            /*
               注意：该线索下所有非客户号码物理删除（号码、以及相关通话记录和客户信息）
                     客户号码保留
            */
            db.execSQL(
                    "delete from track_calls where phone_id in (select a.phone_id from track_phones a where a.track_id=? and a.is_customer = 'N')",
                    new Object[] { track_Id });
            // Like the track_calls delete above, this finds its rows through the track's
            // non-customer phone ids, so it has to run while those phones still exist.
            db.execSQL(
                    "delete from dbcase_data where phone_id in (select a.phone_id from track_phones a where a.track_id=? and a.is_customer = 'N')",
                    new Object[] { track_Id });
            // Runs last; deleting these phones earlier would leave their calls and dbcase_data
            // rows with nothing in track_phones to locate them by.
            db.execSQL("delete from track_phones where track_id=? and is_customer = 'N'",new Object[] { track_Id });

        } catch (Exception ex) {
        } finally {
            if (db != null)
                db.close();
        }
    }
    //标记删除线索
    public void markTrackDeleted(String trackId) {
        // Unlike deleteTrack, only the track_list row changes: its numbers, calls and dbcase_data
        // rows stay in place, and the name is blanked along with the delete flag.
        SQLiteDatabase db = dbHelper.openDatabase();
        try {
            // 标记为已删除状态并清空名称
            db.execSQL("update track_list set is_delete = 'Y' , track_name = '' where track_id = ?", new Object[] { trackId });

        } catch (Exception ex) {
        } finally {
            if (db != null)
                db.close();
        }
    }
    //清空日期内快线
    public void deleteQuickPhonesBetween(String startDate, String endDate) {
        // Purges non-customer numbers of the track whose id is the literal "quick" created between
        // startDate and endDate, both bounds inclusive, together with their calls and dbcase_data
        // rows. No transaction wraps the three statements and errors are swallowed.
        SQLiteDatabase db = dbHelper.openDatabase();
        try {
            // Both bounds go through SQLite datetime(), which yields NULL for text it cannot
            // parse; a NULL bound makes every comparison fail, so a malformed date deletes
            // nothing. A date-only endDate becomes midnight at the start of that day, so rows
            // created later that day fall outside the range.
            db.execSQL(
                    "delete from  track_calls where phone_id in (select a.phone_id from track_phones a where a.track_id=? and a.is_customer = 'N' and a.create_date >=datetime(?) and a.create_date <=datetime(?)) ",
                    new Object[] { "quick", startDate, endDate });
            db.execSQL(
                    "delete from dbcase_data where phone_id in (select a.phone_id from track_phones a where a.track_id=? and a.is_customer = 'N' and a.create_date >=datetime(?) and a.create_date <=datetime(?))",
                    new Object[] { "quick", startDate, endDate });
            // This runs last so the first two deletes can still find their phone ids through
            // track_phones.
            db.execSQL(
                    "delete from track_phones where track_id=? and is_customer = 'N' and create_date >=datetime(?) and create_date <=datetime(?)",
                    new Object[] { "quick", startDate, endDate });
        } catch (Exception ex) {
        } finally {
            if (db != null)
                db.close();
        }
    }


    /**
     * Returns the smallest call_end among calls whose track_id is 'quick' and whose type is 1 or
     * 2, in SQLite's ordering of the stored values. An empty string is returned both when no such
     * call exists and when the query throws, so callers cannot tell the two apart.
     */
    public String getEarliestCallEnd() {
        String result = "";
        SQLiteDatabase db = dbHelper.openReadableDatabase();
        try {
            // 查询快线最早一次通话的结束时间
            Cursor cursor = db.rawQuery(
                    "select  call_end  from track_calls where  track_id = 'quick'   and (type =1 or type = 2) order by call_end asc  LIMIT 1 ",
                    null);
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception ex) {
        } finally {
            if (db != null)
                db.close();
        }
        return result;
    }

    /**
     * Always returns a non-null TrackInfo: filled from the matching row when one exists, otherwise
     * left as its constructor made it. A null trackId throws at isEmpty inside the try and is
     * swallowed, giving the same unfilled object.
     */
    public TrackInfo getTrack(String trackId){
        TrackInfo trackInfo = new TrackInfo();
        SQLiteDatabase db =  dbHelper.openReadableDatabase();
        try {
            //以下逻辑：如果指定的线索ID非空，则直接获取该线索基本信息
            //如果trackId为空，则获取第一个“非快线”的线索
            String strsql ="";
            String[] args = null;
            // The conditional yields trackId unchanged in both branches; only an empty id switches
            // to the fallback query below.
            String trackid = trackId.isEmpty()?"":trackId;
            if(!trackid.isEmpty()){
                 strsql = "select track_id,track_name ,create_date,is_delete,phone_total,call_total,willing_total,is_quick"+
                        " from track_list where track_id = ? ";
                 // Only this branch binds an argument; the fallback query has no placeholders, so
                 // args stays null and rawQuery runs it without bindings.
                 args = new String[] { trackid };
            }
            else{
                strsql ="select track_id,track_name ,create_date,is_delete,phone_total,call_total,willing_total,is_quick";
                        // The subquery picks the single live non-quick track with the highest
                        // show_index, newest create_date breaking ties; limit 0,1 means offset 0,
                        // one row. With no such track the outer query matches nothing and the
                        // TrackInfo stays unfilled.
                        strsql += " from track_list where track_id = (select track_id from track_list where is_quick ='N' and is_delete ='N' order by show_index desc,create_date desc limit 0,1) ";
            }
            Cursor cursor = db.rawQuery(strsql, args);
            if (cursor.moveToFirst()) {
                // Columns are read by position, so this order must match the select list, from
                // track_id at 0 to is_quick at 7; the three counters are read as strings.
                trackInfo.setTrackId(cursor.getString(0));
                trackInfo.setTrackName(cursor.getString(1));
                trackInfo.setCreateDate(cursor.getString(2));
                trackInfo.setIsDelete(cursor.getString(3));
                trackInfo.setPhoneTotal(cursor.getString(4));
                trackInfo.setCallTotal(cursor.getString(5));
                trackInfo.setWillingTotal(cursor.getString(6));
                trackInfo.setIsQuick(cursor.getString(7));
            }
            cursor.close();
        }
        catch(Exception ex){
        } finally {
            if (db != null)
                db.close();
        }
        return trackInfo;
    }

    /**
     * Puts one Double under "connected_rate": among phones of trackId whose last call has type 1
     * or 2, the share whose last call has call_status '1' out of those with '1' or '2'; other
     * statuses count in neither. The map is cleared first and stays empty if a query throws.
     */
    public void fillConnectedRate(String trackId, Map<String,Object> connectedRate) {
        connectedRate.clear();

        SQLiteDatabase db = dbHelper.openReadableDatabase();
        try {
            // 统计最后一次通话未接通的号码数
            String sql0 = "select count(a.phone_id) from track_phones a  left outer join track_calls c on a.last_call_id = c.call_id   where a.track_id = ? and c.call_status ='2' and (c.type =1 or c.type = 2)";
            // String.valueOf returns a non-null trackId unchanged and turns null into the text
            // "null", which is bound as an ordinary id.
            Cursor cursor0 = db.rawQuery(sql0, new String[] { String.valueOf(trackId) });

            double rate=0;
            double unconnectedCount=0;
            double connectedCount=0;

            // An aggregate count without GROUP BY always returns exactly one non-null row, so
            // these guards only cover the cursor contract.
            if (cursor0.moveToFirst()) {
                if (!cursor0.isNull(0)) {
                    unconnectedCount = cursor0.getInt(0);
                }
            }
            cursor0.close();

            // 统计最后一次通话已接通的号码数
            String sql1 = "select count(a.phone_id) from track_phones a  left outer join track_calls c on a.last_call_id = c.call_id   where a.track_id = ? and c.call_status ='1' and (c.type =1 or c.type = 2)";
            Cursor cursor1 = db.rawQuery(sql1, new String[] { String.valueOf(trackId) });
            if (cursor1.moveToFirst()) {
                if (!cursor1.isNull(0)) {
                    connectedCount = cursor1.getInt(0);
                }
            }
            cursor1.close();

            // 接通率统计
            if (connectedCount != 0 || unconnectedCount != 0)
                rate = connectedCount / (unconnectedCount + connectedCount);
            else
                rate = 0;
            connectedRate.put("connected_rate",rate);

        } catch (Exception ex) {
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * True when at least one dbcase_chars row has track_id 'quick'; false when none exists or the
     * query throws. The boxed result is never null because it comes from a primitive boolean.
     */
    public Boolean hasQuickPhones(){
        boolean result;
        SQLiteDatabase db =  dbHelper.openDatabase();
        try {
            String sql1 = "select * from dbcase_chars where  track_id = 'quick'";
            Cursor c = db.rawQuery(sql1, null);
            result = c.moveToFirst();
            c.close();
        }
        catch( Exception ex)
        {
            result= false;
        }
        finally{
            if (db != null)
                db.close();
        }
        return result;
    }

    /**
     * Same test as hasQuickPhones with the track id bound as a parameter; any exception gives
     * false, never null.
     */
    public  Boolean hasCharsForTrack(String trackID){
        boolean result;
        SQLiteDatabase db = dbHelper.openDatabase();
        try {
            String sql = "select * from dbcase_chars where track_id =?";
            Cursor cursor2 = db.rawQuery(sql, new String[] { trackID });
            result = cursor2.moveToFirst();
            cursor2.close();
        } catch (Exception ex) {
            result =false;
        } finally {
            if (db != null)
                db.close();
        }
        return result;
    }


    /**
     * Reports whether the stored CREATE text of track_phones contains "mark", but only after
     * XXPermissions says MANAGE_EXTERNAL_STORAGE is granted; without that permission it returns
     * false without opening the database. The result is never null.
     */
    public  Boolean hasMarkColumn(){
        boolean result;
        if (XXPermissions.isGranted(this.context, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            SQLiteDatabase db = dbHelper.openDatabase();
            try {
              // sqlite_master keeps each table's CREATE statement in its sql column; LIKE '%mark%'
              // matches that substring anywhere in it, ignoring case for ASCII letters, so this
              // tests the schema text rather than an exact column name.
              String sql3 = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'track_phones' and sql like '%mark%'";
              Cursor cursor3 = db.rawQuery(sql3, null);
              // At most one row can match, since the table name is fixed and sqlite_master holds
              // one entry per table; getCount is therefore 0 or 1.
              if (cursor3.getCount() == 0) {
                result =false;
              }else{
                  result =true;
              }
            }catch (Exception ex){
              result =false;
            } finally {
              if (db != null)
                  db.close();
            }
        }else{
            result =false;
        }
        return result;
    }


    /**
     * Creates a non-quick track under the caller's trackId and imports importPhones into it in one
     * transaction, filling blackList and hasCallBeforeList the way addPhonesToTrack does. There is
     * no in-track duplicate check, so with checkBeforCall false every copy of a repeated number is
     * inserted. Returns the inserted count as a string, or an error text followed by the exception
     * message.
     */
    public String addPhonesToNewTrack(String trackId, String[] importPhones, ArrayList<String> blackList, ArrayList<String> hasCallBeforeList,
                                      String newTrackName,String dataFrom,boolean checkBeforCall,int limitBeforDays) {
        String result;
        String phoneId;
        String phoneNumber, phoneType;
        int importCount;
        SQLiteDatabase db = dbHelper.openDatabase();
        try {
            boolean isInBlackList,isRepeat;

            // The track insert below runs inside this transaction too, so when no number is
            // inserted the rollback also removes the new track row; the track exists only if at
            // least one phone was added.
            db.beginTransaction();// 手动设置开始事务

            blackList.clear();
            hasCallBeforeList.clear();

            // Counts every track_list row, deleted and quick ones included; with 5 rows present
            // the new track gets show_index 5, which sorts it above tracks with a lower show_index
            // in the descending orders of getTrack and listTracks.
            String sql = "select count(track_id) from track_list";
            Cursor cursor = db.rawQuery(sql, null);
            // Falls back to 0 only if the count row cannot be read; count itself never yields
            // NULL.
            int trackIndex = 0;
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    trackIndex = cursor.getInt(0);
                }
            }
            cursor.close();
            /*
             * 先创建线索
             * track_id 线索ID，传进来的
             * track_name 线索名称
             * create_date创建日期
             * is_delete  是否删除
             * phone_total  电话总数
             * call_total  拨打总数
             * willing_total  意向总数
             * is_quick 是否为快入的电话号码组
             */
            db.execSQL("insert into track_list(track_id,track_name ,create_date,is_delete,phone_total,call_total,willing_total,is_quick,tags_group_id,show_index) values(?,?,?,'N',0,0,0,'N','1',?)",
                    new Object[] { trackId, newTrackName.isEmpty() ? "线索" + PhoneUtils.getCurrentDate() : newTrackName,
                            PhoneUtils.getNowDateTime(),trackIndex });

            // Cutoff for the recent-import check, computed once before the loop: now minus
            // limitBeforDays days when checkBeforCall is true, otherwise now and unused.
            Calendar checkBeforeDate = Calendar.getInstance();
            if(checkBeforCall)
                checkBeforeDate.add(Calendar.DATE, -limitBeforDays);

            int phoneLen = importPhones.length;
            importCount = 0;
            //倒序遍历每个电话号码
            for (int i = phoneLen-1; i >=0 ; i--)
            {
                // The loop walks from the last element to the first, so rows are inserted and the
                // lists filled in reverse input order.
                isRepeat =false;
                phoneNumber = importPhones[i];
                phoneType = "0";
                // 检查黑名单
                String sql1 = "select * from black_list where phone_number = ? ";
                Cursor cursor1 = db.rawQuery(sql1, new String[] { phoneNumber });
                isInBlackList = cursor1.moveToFirst();
                cursor1.close();
                // Blacklisted numbers are never inserted and skip the date check.
                if (!isInBlackList) { //没在黑名单，需要继续

                    if(checkBeforCall){
                        //检查是否在规定时间内重复导入
                        String sql3 = "select * from track_phones where phone_number = ? and create_date >=datetime(?)";
                        // Matches the number in any track, including rows inserted earlier in this
                        // transaction, as long as their create_date is on or after the cutoff.
                        Cursor cursor3 = db.rawQuery(sql3, new String[]{phoneNumber,
                                PhoneUtils.formatIsoDate(checkBeforeDate)});
                        isRepeat = cursor3.moveToFirst();
                        cursor3.close();
                        if(isRepeat){//规定时间内重复导入
                            hasCallBeforeList.add(phoneNumber);
                        }
                    }

                    if(!isRepeat) { //在规定时间内没有重复导入
                        // Only inserted rows are counted; if every number was blacklisted or
                        // recent the count stays 0 and the whole call, new track included, is
                        // rolled back.
                        importCount++;
                        phoneId = UUID.randomUUID().toString();
                        //判断类型
                        if (PhoneUtils.isMobileNumber(phoneNumber))
                            phoneType = "1";
                        else if (PhoneUtils.isLandlineNumber(phoneNumber))
                            phoneType = "2";
                        /*
                         * 向号码表插入记录，各字段的含义如下：
                         * phone_id 主键，随机分配
                         * track_id 线索ID
                         * create_date 创建日期
                         * phone_type 电话号码类型 0.未分类 1.手机号码  2.座机号码
                         * phone_number 电话号码
                         * need_call 是否需要拨号 Y/N
                         * call_times 已拨次数 初始值为0
                         * is_customer 是否是客户
                         * data_from 号码来源说明
                         */
                        db.execSQL( "insert into track_phones(phone_id,track_id ,create_date,phone_type,phone_number,need_call,call_times,is_customer,data_from) values(?,?,?,?,?,'Y',0,'N',?)",
                                new Object[] { phoneId, trackId,
                                        PhoneUtils.getNowDateTime(), phoneType, phoneNumber, dataFrom });
                    }
                } else {
                    blackList.add(phoneNumber);
                }
            }
            if (importCount>0)
            {
                // 手动设置事务成功
                db.setTransactionSuccessful();
            }
            result = String.valueOf(importCount);
        } catch (Exception ex) {
            // Any exception reaches here before setTransactionSuccessful, so the track row and
            // every phone inserted so far are rolled back.
            result="线索添加号码失败！" + ex.getMessage();
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return result;
    }

    /**
     * Today's window runs from formatIsoDate(now) to formatIsoDate(now plus one day), and
     * yesterday's is the same window shifted back one day. Both bounds are inclusive. All four
     * values are Doubles, and on error the map stays empty.
     */
    public void fillTodayStats(Map<String,Object> todayStats) {

        todayStats.clear();
        SQLiteDatabase db =  dbHelper.openReadableDatabase();

        double todayCalledNumber = 0;
        double todayUnConnected = 0;
        double yesterdayCalledNumber = 0;
        double yesterdayUnConnected = 0;
        try {
            // 获取当天的拨打次数和未接通次数
            Calendar smartdateEnd = Calendar.getInstance();
            // Only the end bound is built once; the start is a new Calendar created for each
            // query, so the two queries can receive start values a moment apart.
            smartdateEnd.add(Calendar.DATE, 1);
            String sql0 = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and (type =1 or type = 2) ";
            Cursor c0 = db.rawQuery(sql0, new String[] { PhoneUtils.formatIsoDate(Calendar.getInstance()),
                    PhoneUtils.formatIsoDate(smartdateEnd) });
            if (c0.moveToFirst())
                if (!c0.isNull(0))
                    todayCalledNumber = c0.getDouble(0);
            c0.close();
            // The same window narrowed to call_status '3'; this count is what ends up under
            // today_failed.
            String sql00 = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status ='3' and (type =1 or type = 2)";
            Cursor c00 = db.rawQuery(sql00, new String[] { PhoneUtils.formatIsoDate(Calendar.getInstance()),
                    PhoneUtils.formatIsoDate(smartdateEnd) });
            if (c00.moveToFirst())
                if (!c00.isNull(0))
                    todayUnConnected = c00.getDouble(0);
            c00.close();

            // 获取昨天的拨打次数和未接通次数
            Calendar yesterday = Calendar.getInstance();
            // Yesterday's start is now minus one day; cloning it before adding a day keeps the
            // start in place, so yesterdayEnd lands back on the current date-time.
            yesterday.add(Calendar.DATE, -1);
            Calendar yesterdayEnd = (Calendar) yesterday.clone();
            yesterdayEnd.add(Calendar.DATE, 1);
            String ysql0 = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and (type =1 or type = 2)";
            Cursor yc0 = db.rawQuery(ysql0, new String[] { PhoneUtils.formatIsoDate(yesterday),
                    PhoneUtils.formatIsoDate(yesterdayEnd) });
            if (yc0.moveToFirst())
                if (!yc0.isNull(0))
                    yesterdayCalledNumber = yc0.getDouble(0);
            yc0.close();
            String ysql00 = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status ='3' and (type =1 or type = 2)";
            Cursor yc00 = db.rawQuery(ysql00, new String[] { PhoneUtils.formatIsoDate(yesterday),
                    PhoneUtils.formatIsoDate(yesterdayEnd) });
            if (yc00.moveToFirst())
                if (!yc00.isNull(0))
                    yesterdayUnConnected = yc00.getDouble(0);
            yc00.close();


            // The four puts come after every query, so a reader never sees a partial set of keys.
            todayStats.put("today_total", todayCalledNumber);
            todayStats.put("today_failed", todayUnConnected);
            todayStats.put("yesterday_total", yesterdayCalledNumber);
            todayStats.put("yesterday_failed", yesterdayUnConnected);

        } catch (Exception ex) {
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Lists live tracks flagged is_quick 'Y' except the one whose id is 'quick', in rowid order,
     * as maps holding the R.mipmap.ic_willing_from resource id, the name under ListItemTitle and
     * the id under ListItemId. The caller's list is cleared first and keeps whatever rows were
     * added before an error.
     */
    public void listQuickTracks(List<Map<String, Object>> listItems){

        listItems.clear();
        SQLiteDatabase db = dbHelper.openReadableDatabase();

        try {
            /* 查询线索列表
             * 条件：1：为快线（不含quick本身） 2：未删除
             * 排序：按照rowid排列
             *
             * track_id 线索主键id
             * track_name 线索名称
             */
            String sql = "select track_id,track_name from track_list where is_quick ='Y' and track_id <> 'quick' and is_delete ='N' order by rowid";
            Cursor cursor = db.rawQuery(sql, null);
            // This first map is replaced on every row and never added; a new map per row is needed
            // because the list stores references, and reusing one map would make every entry show
            // the last row.
            Map<String, Object> listItem = new HashMap<>();
            while (cursor.moveToNext()) {
                /*
                 * 图标+说明+编号
                 * ListItemTitle  线索名称
                 * ListItemId  线索ID
                 */
                listItem = new HashMap<>();
                // The stored value is the int resource id from R, not a loaded image.
                listItem.put("ListItemImage", R.mipmap.ic_willing_from);
                listItem.put("ListItemTitle", cursor.getString(1));
                listItem.put("ListItemId", cursor.getString(0));
                listItems.add(listItem);
            }
            cursor.close();

        } catch (Exception ex) {
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Lists live non-quick tracks as maps keyed by column name, counters as strings and show_index
     * as an int. The sort depends on the newest such track: if its show_index is non-zero, rows
     * are ordered by show_index then create_date, both descending, otherwise by create_date only.
     * For example, when the newest track has show_index 0, an older track with show_index 3 is
     * still placed by date alone.
     */
    public void listTracks(List<Map<String,Object>> listItems){
        listItems.clear();
        SQLiteDatabase db = dbHelper.openReadableDatabase();
        try {
            Cursor cursor0 = db
                    .rawQuery(
                            "select show_index from track_list where  is_quick='N' and is_delete ='N'  order by create_date desc limit 0,1",
                            null);
            // Stays false when there are no live non-quick tracks; the date-ordered query below
            // then returns no rows either.
            boolean hasValediIndex = false;
            if (cursor0.moveToFirst()) {
                if (cursor0.getInt(0) != 0)
                    hasValediIndex = true;
            }
            cursor0.close();

            if (hasValediIndex) {
                Cursor cursor = db
                        .rawQuery(
                                "select track_id,track_name ,create_date,phone_total,call_total,willing_total,show_index from track_list"
                                        + " where is_quick ='N' and is_delete ='N'  order by show_index desc,create_date desc",
                                null);
                // Both branches build identical maps and differ only in ORDER BY, so a key change
                // must be made in both loops.
                while (cursor.moveToNext()) {
                    Map<String, Object> listItem = new HashMap<>();
                    listItem.put("track_id", cursor.getString(0));
                    listItem.put("track_name", cursor.getString(1));
                    listItem.put("create_date", cursor.getString(2));
                    listItem.put("phone_total", cursor.getString(3));
                    listItem.put("call_total", cursor.getString(4));
                    listItem.put("willing_total", cursor.getString(5));
                    // show_index is the only value read as an int; the counters stay strings.
                    listItem.put("show_index", cursor.getInt(6));

                    listItems.add(listItem);
                }
                cursor.close();
            } else {
                Cursor cursor = db
                        .rawQuery(
                                "select track_id,track_name ,create_date,phone_total,call_total,willing_total,show_index from track_list"
                                        + " where is_quick ='N' and is_delete ='N'  order by create_date desc",
                                null);
                while (cursor.moveToNext()) {
                    Map<String, Object> listItem = new HashMap<>();
                    listItem.put("track_id", cursor.getString(0));
                    listItem.put("track_name", cursor.getString(1));
                    listItem.put("create_date", cursor.getString(2));
                    listItem.put("phone_total", cursor.getString(3));
                    listItem.put("call_total", cursor.getString(4));
                    listItem.put("willing_total", cursor.getString(5));
                    listItem.put("show_index", cursor.getInt(6));
                    listItems.add(listItem);
                }
                cursor.close();
            }
        } catch (Exception ex) {
        } finally {
            if (db != null)
                db.close();
        }

    }

    /**
     * Fills fillInDetails with Doubles: phone_count and called_rate from the live tracks' cached
     * totals, plus today's called, unconnected, connected share, short-call count and share, and
     * per-SIM counts from track_calls. The map is cleared first and filled only after every query
     * succeeds, so on any error it stays empty.
     */
    public void fillOverallStats(Map<String,Object>fillInDetails) {

        fillInDetails.clear();
        SQLiteDatabase db = dbHelper.openReadableDatabase();
        double callTotal = 0;
        double phoneCount = 0;
        double todayCalledNumber = 0;
        double todayConnected = 0;
        double todayUnConnected = 0;

        double calledRate;// 拨打率
        double connectedRate;// 接通率
        double shortRate;// 通话时长过短占比

        try {

            // The sums come from the cached counters, so called_rate reflects the last
            // refreshTrackTotals or updateTrack run for each track rather than the live phone
            // rows.
            String sql = "select sum(phone_total),sum(call_total),sum(willing_total) from track_list where is_delete='N'";
            Cursor c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                if (!c.isNull(0)) {
                    phoneCount = c.getInt(0);
                }
                if (!c.isNull(1)) {
                    callTotal = c.getInt(1);
                }
            }
            c.close();

            // 获取当天的拨打次数和未接通次数
            Calendar smartdateEnd = Calendar.getInstance();
            smartdateEnd.add(Calendar.DATE, 1);
            // Today's called count leaves out call_status '7' and '0'; every other status,
            // including '1' and '2', is counted.
            String sql0 = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status <> '7' and call_status <> '0' and (type =1 or type = 2)";
            Cursor c0 = db.rawQuery(sql0, new String[] { PhoneUtils.formatIsoDate(Calendar.getInstance()),
                    PhoneUtils.formatIsoDate(smartdateEnd) });
            if (c0.moveToFirst()) {
                if (!c0.isNull(0)) {
                    todayCalledNumber = c0.getInt(0);
                }
            }
            c0.close();

            String sql1 = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status ='1' and (type =1 or type = 2)";
            Cursor c1 = db.rawQuery(sql1, new String[] { PhoneUtils.formatIsoDate(Calendar.getInstance()),
                    PhoneUtils.formatIsoDate(smartdateEnd) });
            if (c1.moveToFirst()) {
                if (!c1.isNull(0)) {
                    todayConnected = c1.getInt(0);
                }
            }
            c1.close();

            String sql2 = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status ='2' and (type =1 or type = 2)";
            Cursor c2 = db.rawQuery(sql2, new String[] { PhoneUtils.formatIsoDate(Calendar.getInstance()),
                    PhoneUtils.formatIsoDate(smartdateEnd) });
            if (c2.moveToFirst()) {
                if (!c2.isNull(0)) {
                    todayUnConnected = c2.getInt(0);
                }
            }
            c2.close();

            // 今日SIM1、SIM2的拨打次数
            String sql9 = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_sim =1 and (type =1 or type = 2)";
            Cursor c9 = db.rawQuery(sql9, new String[] { PhoneUtils.formatIsoDate(Calendar.getInstance()),
                    PhoneUtils.formatIsoDate(smartdateEnd) });
            double todaySim1 = 0;
            if (c9.moveToFirst()) {
                if (!c9.isNull(0)) {
                    todaySim1 = c9.getInt(0);
                }
            }

            String sql10 = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?)  and call_sim =2 and (type =1 or type = 2)";
            Cursor c10 = db.rawQuery(sql10, new String[] { PhoneUtils.formatIsoDate(Calendar.getInstance()),
                    PhoneUtils.formatIsoDate(smartdateEnd) });
            double todaySim2 = 0;
            if (c10.moveToFirst()) {
                if (!c10.isNull(0)) {
                    todaySim2 = c10.getInt(0);
                }
            }
            // 通话过短的时长阈值
            SharedPreferences sharedPreferences = context.getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
            int callLenLimit = sharedPreferences.getInt("CallAlarmMin", 30);

            // Only call_status '1' calls are tested, so too_short is always a subset of today's
            // connected count for the same window.
            String sql5 = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_len <? and call_status ='1' and (type =1 or type = 2)";
            Cursor c5 = db.rawQuery(sql5,
                    new String[] { PhoneUtils.formatIsoDate(Calendar.getInstance()), PhoneUtils.formatIsoDate(smartdateEnd),
                            String.valueOf(callLenLimit) });
            double callTooShort = 0;
            if (c5.moveToFirst()) {
                if (!c5.isNull(0)) {
                    callTooShort = c5.getInt(0);
                }
            }
            c5.close();

            fillInDetails.put("phone_count", phoneCount);
            fillInDetails.put("today_called_number", todayCalledNumber);
            // called_rate is callTotal / phoneCount; for example, 40 calls over 100 numbers give
            // 0.4. Only the case with both at zero is mapped to 0.
            if (callTotal == 0 && phoneCount == 0)
                calledRate = 0;
            else
                calledRate = callTotal / phoneCount;

            // connected_rate divides connected by called calls: 12 connected out of 30 called
            // gives 0.4.
            if (todayConnected == 0 && todayCalledNumber == 0)
                connectedRate = 0;
            else
                connectedRate = todayConnected / todayCalledNumber;
            // short_rate divides by connected calls, not all calls: 3 short out of 12 connected
            // gives 0.25.
            if (callTooShort == 0 && todayConnected == 0)
                shortRate = 0;
            else
                shortRate = callTooShort / todayConnected;

            fillInDetails.put("un_connected", todayUnConnected);
            fillInDetails.put("short_rate", shortRate);
            fillInDetails.put("too_short", callTooShort);
            fillInDetails.put("called_rate", calledRate);
            fillInDetails.put("connected_rate", connectedRate);
            fillInDetails.put("today_sim1", todaySim1);
            fillInDetails.put("today_sim2", todaySim2);

        } catch (Exception e) {
        } finally {
            if (db != null)
                db.close();
        }
    }

    //查询日统计信息
    public void fillDailyStats(List<Map<String,Object>>listItems,Calendar smartdate, Calendar smartdate2) {
        // Appends one map per day from smartdate2 back to smartdate, newest first, after clearing
        // listItems; the day count comes from PhoneUtils.daysBetween and the loop runs daysBetween
        // + 1 times. On an error the list keeps the days already added.
        listItems.clear();

        SQLiteDatabase db = dbHelper.openReadableDatabase();

        try {
            // The cursor starts one day past smartdate2 because every iteration steps back a day
            // before using it; with daysBetween 2 the maps cover smartdate2, the day before and
            // the day before that. Cloning leaves the caller's Calendar untouched.
            Calendar smartdateEnd = (Calendar) smartdate2.clone();
            smartdateEnd.add(Calendar.DATE, 1);
            int daysBetween = PhoneUtils.daysBetween(smartdate.getTime(), smartdate2.getTime());

            // 逐日统计拨打、接通、通话分钟数
            for (int i = 1; i <= daysBetween + 1; i++) {
                Map<String,Object> listItem = new HashMap<>();
                smartdateEnd.add(Calendar.DATE, -1);
                Calendar tempSmartDate = (Calendar) smartdateEnd.clone();
                // Each day's window runs from the day's formatted value to the value one day
                // later, both inclusive through >= and <=.
                tempSmartDate.add(Calendar.DATE, 1);

                listItem.put("first", smartdateEnd.get(Calendar.DAY_OF_MONTH));
                // Calendar.MONTH is zero-based, hence the + 1; "first" holds the day of month and
                // "second" the month.
                listItem.put("second", smartdateEnd.get(Calendar.MONTH) + 1);
                String[] earlistCall = { PhoneUtils.formatIsoDate(smartdateEnd), PhoneUtils.formatIsoDate(tempSmartDate) };
                // 获取当天的拨打次数
                String sql = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status <> '7' and call_status <> '0' and (type =1 or type = 2)";
                Cursor cursor = db.rawQuery(sql, earlistCall);
                if (cursor.moveToFirst()) {
                    if (!cursor.isNull(0)) {
                        // count() always yields one non-null row, so only the sum queries below
                        // can reach the else branch; that branch stores Integer 0 while real
                        // values are Doubles, so readers should treat the values as Number.
                        listItem.put("total", cursor.getDouble(0));
                    } else
                        listItem.put("total", 0);
                }
                cursor.close();

                // 获取当天的通话次数
                String sql1 = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status ='1' and (type =1 or type = 2)";
                Cursor c1 = db.rawQuery(sql1, earlistCall);
                if (c1.moveToFirst()) {
                    if (!c1.isNull(0)) {
                        listItem.put("connected", c1.getDouble(0));
                    } else
                        listItem.put("connected", 0);
                }
                c1.close();

                // 获取当天的通话分钟数
                String sql2 = "select sum(call_len) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status ='1' and (type =1 or type = 2)";
                // minutes holds the plain sum of call_len over connected calls, with no unit
                // conversion.
                Cursor c2 = db.rawQuery(sql2, earlistCall);
                if (c2.moveToFirst()) {
                    if (!c2.isNull(0)) {
                        listItem.put("minutes", c2.getDouble(0));
                    } else
                        listItem.put("minutes", 0);
                }
                c2.close();

                // 获取当天的通话计费分钟数
                String sql3 = "select sum((call_len/60) +1) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status ='1' and (type =1 or type = 2)";
                // Billed minutes add call_len/60 + 1 per connected call; when call_len holds
                // integers SQLite divides as integers, so 59 gives 1, 60 gives 2 and 125 gives 3.
                Cursor c3 = db.rawQuery(sql3, earlistCall);
                // Without braces the else pairs with the inner if; an aggregate query always
                // returns a row, so the outer test passes anyway.
                if (c3.moveToFirst())
                    if (!c3.isNull(0)) {
                        listItem.put("minutes_fee", c3.getDouble(0));
                    } else
                        listItem.put("minutes_fee", 0);
                c3.close();

                // 获取当天的意向数
                String sql8 = "select count(a.phone_id) from track_phones a inner join track_tags b on  a.tags_id = b.tags_id inner join track_calls c on  a.last_call_id = c.call_id where  a.willing_date >=datetime(?) and a.willing_date <=datetime(?) and b.is_willing='Y'";
                // A phone counts when its tag has is_willing 'Y', its willing_date falls in the
                // window and its last_call_id matches a call; the inner joins drop phones lacking
                // either link. This value is stored as an int, unlike the Double counts.
                Cursor c8 = db.rawQuery(sql8, earlistCall);
                if (c8.moveToFirst())
                    if (!c8.isNull(0)) {
                        listItem.put("willing", c8.getInt(0));
                    } else
                        listItem.put("willing", 0);
                c8.close();

                // 获取当天的短信数
                String sql9 = "select count(sms_id) from sms_record where create_date >=datetime(?) and create_date <=datetime(?) ";
                // SMS counts use sms_record.create_date rather than call_end, over the same
                // window.
                Cursor c9 = db.rawQuery(sql9, earlistCall);
                if (c9.moveToFirst())
                    if (!c9.isNull(0)) {
                        listItem.put("sms", c9.getDouble(0));
                    } else
                        listItem.put("sms", 0);
                c9.close();

                listItems.add(listItem);
            }

        } catch (Exception e) {

        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Appends up to 24 monthly maps, starting with the current month and going back, and stops at
     * the first month that ends before the earliest call_end of any type 1 or 2 call. "first"
     * holds the 1-based month and "second" the year; the value keys match fillDailyStats, with the
     * same Integer 0 fallback for empty sums.
     */
    public void fillMonthlyStats(List<Map<String,Object>> listItems) {
        listItems.clear();

        SQLiteDatabase db =  dbHelper.openReadableDatabase();

        try {
            // The earliest call is looked up across all tracks, unlike getEarliestCallEnd, which
            // reads only the quick track.
            String sql0 = "select  call_end  from track_calls where (type =1 or type = 2) order by call_end asc  LIMIT 1 ";
            Cursor cursor0 = db.rawQuery(sql0, null);
            String earlirstCallEnd = "";
            if (cursor0.moveToFirst()) {
                earlirstCallEnd = cursor0.getString(0);
            }
            cursor0.close();
            Calendar earlistData = PhoneUtils.parseCalendar(earlirstCallEnd);
            Calendar today_smartdate = Calendar.getInstance();
            Map<String,Object> item;
            // 逐月统计拨打、接通、通话分钟数，最多24个月，早于最早通话的月份不再统计
            for (int i = 1; i <= 24; i++) {
                item = new HashMap<>();
                // Both boundaries come from PhoneUtils for the month containing today_smartdate;
                // the labels read only month and year from the first day.
                Calendar firstDayOfMonth = PhoneUtils.getFirstDayOfMonth(today_smartdate);// 第一天
                Calendar lastDayOfMonth = PhoneUtils.getLastDayOfMonth(today_smartdate);// 最后一天

                int currentDate = PhoneUtils.toCompactDateInt(lastDayOfMonth);
                int earlistDate = PhoneUtils.toCompactDateInt(earlistData);

                // Both sides go through the same PhoneUtils.toCompactDateInt conversion; the loop
                // ends at the first month whose last day converts to a smaller value than the
                // earliest call, and if the current month already fails the list stays empty.
                if (currentDate < earlistDate) {
                    break;
                }
                item.put("first", firstDayOfMonth.get(Calendar.MONTH) + 1);
                item.put("second", firstDayOfMonth.get(Calendar.YEAR));
                // The upper bound is the day after the last day, so the whole last day is counted.
                Calendar nextMonthDay = (Calendar) lastDayOfMonth.clone();
                nextMonthDay.add(Calendar.DATE, 1);
                String[] monthLine = { PhoneUtils.formatIsoDate(firstDayOfMonth), PhoneUtils.formatIsoDate(nextMonthDay) };

                // 获取当月的拨打次数
                String sql = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status <> '7' and call_status <> '0' and (type =1 or type = 2)";
                Cursor cursor = db.rawQuery(sql, monthLine);
                if (cursor.moveToFirst()) {
                    if (!cursor.isNull(0)) {
                        item.put("total", cursor.getDouble(0));
                    } else
                        item.put("total", 0);
                }
                cursor.close();

                // 获取当月的通话次数
                String sql1 = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status ='1' and (type =1 or type = 2)";
                Cursor c1 = db.rawQuery(sql1, monthLine);
                if (c1.moveToFirst()) {
                    if (!c1.isNull(0)) {
                        item.put("connected", c1.getDouble(0));
                    } else
                        item.put("connected", 0);
                }
                c1.close();

                // 获取当月的通话分钟数
                String sql2 = "select sum(call_len) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status ='1' and (type =1 or type = 2)";
                Cursor c2 = db.rawQuery(sql2, monthLine);
                if (c2.moveToFirst()) {
                    if (!c2.isNull(0)) {
                        item.put("minutes", c2.getDouble(0));
                    } else
                        item.put("minutes", 0);
                }
                c2.close();

                // 获取当月的通话计费分钟数
                String sql3 = "select sum((call_len/60) +1) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status ='1' and (type =1 or type = 2)";
                Cursor c3 = db.rawQuery(sql3, monthLine);
                if (c3.moveToFirst())
                    if (!c3.isNull(0)) {
                        item.put("minutes_fee", c3.getDouble(0));
                    } else
                        item.put("minutes_fee", 0);
                c3.close();

                // 获取当月的意向数
                String sql8 = "select count(a.phone_id) from track_phones a inner join track_tags b on  a.tags_id = b.tags_id inner join track_calls c on  a.last_call_id = c.call_id where  a.willing_date >=datetime(?) and a.willing_date <=datetime(?) and b.is_willing='Y'";
                Cursor c8 = db.rawQuery(sql8, monthLine);
                if (c8.moveToFirst())
                    if (!c8.isNull(0)) {
                        item.put("willing", c8.getInt(0));
                    } else
                        item.put("willing", 0);
                c8.close();

                // 获取当月的短信数
                String sql9 = "select count(sms_id) from sms_record where create_date >=datetime(?) and create_date <=datetime(?) ";
                Cursor c9 = db.rawQuery(sql9, monthLine);
                if (c9.moveToFirst())
                    if (!c9.isNull(0)) {
                        item.put("sms", c9.getDouble(0));
                    } else
                        item.put("sms", 0);
                c9.close();
                // Each month is added before the date steps back, so the list runs newest month
                // first; Calendar.add clamps the day of month, so stepping back from a 31st lands
                // in the previous month instead of spilling over.
                listItems.add(item);
                // 上一月
                today_smartdate.add(Calendar.MONTH, -1);
            }

        } catch (Exception e) {

        } finally {
            if (db != null)
                db.close();
        }
    }


    /**统计今日拨打、接通、通话时长、计费时长和意向数*/
    public void fillTodaySummary(Map<String, Object> todayTotal) {
        todayTotal.clear();
        SQLiteDatabase db = dbHelper.openReadableDatabase();
        try {
            // The window runs from the current date-time, formatted by formatIsoDate, to the same
            // time tomorrow; each query builds its own start Calendar.
            Calendar smartdateEnd = Calendar.getInstance();
            smartdateEnd.add(Calendar.DATE, 1);
            double callTotal = 0;
            double connectedTotal = 0;
            double willingTotal = 0;

            double minutesTotal = 0;// 总时长
            double minutesFeeTotal = 0;// 总计费时长

            // This inner try catches any query failure itself, leaving todayTotal empty because
            // the puts come last; the outer catch then only sees errors from building the end
            // date.
            try {
                // 获取当天的拨打次数
                String sql6 = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status <> '7' and call_status <> '0' and (type =1 or type = 2)";
                Cursor c6 = db.rawQuery(sql6, new String[] { PhoneUtils.formatIsoDate(Calendar.getInstance()),
                        PhoneUtils.formatIsoDate(smartdateEnd) });
                if (c6.moveToFirst())
                    if (!c6.isNull(0)) {
                        callTotal = c6.getDouble(0);
                    }
                c6.close();
                // 获取当天的通话次数
                String sql7 = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status ='1' and (type =1 or type = 2)";
                Cursor c7 = db.rawQuery(sql7, new String[] { PhoneUtils.formatIsoDate(Calendar.getInstance()),
                        PhoneUtils.formatIsoDate(smartdateEnd) });
                if (c7.moveToFirst())
                    if (!c7.isNull(0)) {
                        connectedTotal = c7.getDouble(0);
                    }
                c7.close();
                // 获取当天的总时长
                String sql8 = "select sum(call_len) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status ='1' and (type =1 or type = 2)";
                Cursor c8 = db.rawQuery(sql8, new String[] { PhoneUtils.formatIsoDate(Calendar.getInstance()),
                        PhoneUtils.formatIsoDate(smartdateEnd) });
                if (c8.moveToFirst())
                    if (!c8.isNull(0)) {
                        minutesTotal = c8.getDouble(0);
                    }
                c8.close();
                // 获取当天的计费总时长
                String sql9 = "select sum((call_len/60) +1) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status ='1' and (type =1 or type = 2)";
                Cursor c9 = db.rawQuery(sql9, new String[] { PhoneUtils.formatIsoDate(Calendar.getInstance()),
                        PhoneUtils.formatIsoDate(smartdateEnd) });
                if (c9.moveToFirst())
                    if (!c9.isNull(0)) {
                        minutesFeeTotal = c9.getDouble(0);
                    }
                c9.close();
                // 获取当天的意向数
                String sql10 = "select count(a.phone_id) from track_phones a inner join track_tags b on  a.tags_id = b.tags_id inner join track_calls c on  a.last_call_id = c.call_id where  a.willing_date >=datetime(?) and a.willing_date <=datetime(?) and b.is_willing='Y'";
                // The willing count is read as a Double here, while fillDailyStats and
                // fillMonthlyStats store it as an int.
                Cursor c10 = db.rawQuery(sql10, new String[] { PhoneUtils.formatIsoDate(Calendar.getInstance()),
                        PhoneUtils.formatIsoDate(smartdateEnd) });
                if (c10.moveToFirst())
                    if (!c10.isNull(0)) {
                        willingTotal = c10.getDouble(0);
                    }
                c10.close();

                todayTotal.put("today_total", callTotal);
                todayTotal.put("today_connected", connectedTotal);
                todayTotal.put("today_minutes", minutesTotal);
                todayTotal.put("today_minutes_fee", minutesFeeTotal);
                todayTotal.put("today_willing", willingTotal);
            } catch (Exception ex) {
            }
        } catch (Exception e) {
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Builds four parallel 7-element arrays for the last seven days, oldest first and ending
     * today: month-day labels from PhoneUtils.formatMonthDay plus called, connected and willing
     * counts as Integers. The map receives all four arrays only if every query succeeds.
     */
    public void fillWeeklyTrend(Map<String, Object> result) {
        result.clear();
        SQLiteDatabase db =  dbHelper.openReadableDatabase();
        try {
            Calendar startDate = Calendar.getInstance(); // 当前日期
            startDate.add(Calendar.DATE, -6); // 倒退6天，获取最近一周时间起点

            // 生成x轴数据
            String[] strArrXAxis = new String[7];
            Object[] strUse = new Object[7]; //拨打次数列表
            Object[] strInUse = new Object[7]; //通话次数列表
            Object[] strForceMan = new Object[7]; //意向数列表

            Calendar startDate1;
            for (int i = 0; i < 7; i++) {
                // The first pass uses the start date as set; every later pass moves it forward one
                // day, so index 0 is six days ago and index 6 is today.
                if (i > 0)
                    startDate.add(Calendar.DATE, 1); // 后移一天

                // The clone supplies the inclusive end bound one day later without moving the
                // loop's own date.
                startDate1 = (Calendar) startDate.clone();
                startDate1.add(Calendar.DATE, 1);
                strArrXAxis[i] = PhoneUtils.formatMonthDay(startDate);
                String[] earlistCall = new String[] { PhoneUtils.formatIsoDate(startDate), PhoneUtils.formatIsoDate(startDate1) };

                // 获取当天的拨打次数，numberCallList
                String sqlTotal = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status <> '7' and call_status <> '0' and  (type =1 or type = 2)";
                Cursor c = db.rawQuery(sqlTotal, earlistCall);
                if (c.moveToFirst()) {
                    if (!c.isNull(0)) {
                        strUse[i] = c.getInt(0);
                    } else
                        strUse[i] = 0;
                }
                c.close();

                // 获取当天的通话次数，connectedNumberList
                String sqlEffect = "select count(call_id) from track_calls where call_end >=datetime(?) and call_end <=datetime(?) and call_status ='1' and (type =1 or type = 2)";
                Cursor cursor = db.rawQuery(sqlEffect, earlistCall);
                if (cursor.moveToFirst()) {
                    // No null check is needed because count() always returns a number.
                    strInUse[i] = cursor.getInt(0);
                }
                cursor.close();
                // 获取当天的意向数，willingNumberList
                String sql8 = "select count(a.phone_id) from track_phones a inner join track_calls b on a.last_call_id = b.call_id inner join track_tags c on a.tags_id = c.tags_id where c.is_willing ='Y' and a.willing_date >=datetime(?) and a.willing_date <=datetime(?)";
                // Same conditions as the daily willing count with the joins written in another
                // order, so both give the same number for the same window.
                Cursor c8 = db.rawQuery(sql8, earlistCall);
                if (c8.moveToFirst())
                    if (!c8.isNull(0)) {
                        strForceMan[i] = c8.getInt(0);
                    } else
                        strForceMan[i] = 0;
                c8.close();
            }
            // Keys hold arrays: String[] for labels and Object[] of Integers for counts, all
            // indexed by the same day.
            result.put("trend_time_list", strArrXAxis);
            result.put("called_number_list", strUse);
            result.put("connected_number_list", strInUse);
            result.put("willing_number_list", strForceMan);
        } catch (Exception e) {
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Recomputes the three cached counters of one track from track_phones and writes them in one
     * update: phone_total counts every phone row, call_total those with need_call 'N',
     * willing_total those whose tag has is_willing 'Y'. For example, 10 phones with 4 marked
     * need_call 'N' and 2 willing tags store 10, 4 and 2. Errors are swallowed and leave the row
     * as it was.
     */
    public void refreshTrackTotals(String trackId) {
        SQLiteDatabase db = dbHelper.openDatabase();
        try {
            String sql = "select count(phone_id) from track_phones where track_id =?";
            int phoneTotal;// 号码总数
            int calledTotal;// 拨打总数
            int willingTotal;// 意向总数
            Cursor cursor = db.rawQuery(sql, new String[] { trackId });
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0))
                    phoneTotal = cursor.getInt(0);
                else
                    phoneTotal = 0;
            } else
                phoneTotal = 0;
            cursor.close();
            String sql1 = "select count(phone_id) from track_phones where track_id =? and need_call = 'N'";
            Cursor cursor1 = db.rawQuery(sql1, new String[] { trackId });
            if (cursor1.moveToFirst()) {
                if (!cursor1.isNull(0))
                    calledTotal = cursor1.getInt(0);
                else
                    calledTotal = 0;
            } else
                calledTotal = 0;
            cursor1.close();

            // The left outer join acts as an inner join here: phones without a matching tag fail
            // the is_willing test and are not counted.
            String sql2 = "select count(a.phone_id) from track_phones a left outer join track_tags b on  a.tags_id = b.tags_id where a.track_id = ? and b.is_willing='Y'";
            Cursor cursor2 = db.rawQuery(sql2, new String[] { trackId });
            if (cursor2.moveToFirst()) {
                if (!cursor2.isNull(0))
                    willingTotal = cursor2.getInt(0);
                else
                    willingTotal = 0;
            } else
                willingTotal = 0;
            cursor2.close();

            // When no track has this id the update simply changes nothing.
            db.execSQL("update track_list set phone_total= ?,call_total= ?,willing_total= ? where track_id = ?",
                    new Object[] { phoneTotal, calledTotal, willingTotal, trackId });
        } catch (Exception ex) {
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Recomputes only willing_total with the same query as refreshTrackTotals; phone_total and
     * call_total stay as stored.
     */
    public void refreshWillingTotal(String trackId) {
        SQLiteDatabase db = dbHelper.openDatabase();
        try {
            int willingTotal;// 意向总数
            String sql2 = "select count(a.phone_id) from track_phones a left outer join track_tags b on  a.tags_id = b.tags_id where a.track_id = ? and b.is_willing='Y'";
            Cursor cursor2 = db.rawQuery(sql2, new String[] { trackId });
            if (cursor2.moveToFirst()) {
                if (!cursor2.isNull(0))
                    willingTotal = cursor2.getInt(0);
                else
                    willingTotal = 0;
            } else
                willingTotal = 0;
            cursor2.close();

            db.execSQL("update track_list set willing_total= ? where track_id = ?", new Object[] { willingTotal, trackId });
        } catch (Exception ex) {
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Writes the name and the three counters from item to the row with item's track id; every
     * other column stays as it is. execSQL reports no row count, so true only means the statement
     * ran, even when no row has that id.
     */
    public Boolean updateTrack(TrackInfo item){
        SQLiteDatabase db = dbHelper.openDatabase();
        try {
            db.execSQL("update track_list set track_name = ? ,phone_total= ?,call_total= ?,willing_total= ? where track_id = ?",
                    new Object[] { item.getTrackName(), item.getPhoneTotal(), item.getCallTotal(),item.getWillingTotal(), item.getTrackId() });
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Rebuilds the database file with SQLite VACUUM, which gives back space freed by bulk deletes
     * such as clearAllData; SQLite refuses VACUUM inside an open transaction, and this method
     * opens none. Failures are swallowed.
     */
    public void vacuumDatabase(){
        SQLiteDatabase db = dbHelper.openDatabase();
        try {
            db.execSQL("VACUUM");
        } catch (Exception ex) {
        } finally {
            if (db != null)
                db.close();
        }
    }


}
