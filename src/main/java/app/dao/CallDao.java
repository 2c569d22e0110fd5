/*
 * Stores and reads call records in the track_calls table, plus one lookup that joins track_phones
 * to it. Each method opens its own database through the helper, runs one statement with bound
 * arguments, copies the result into a CallRecord, String, Boolean or the caller's list, and closes
 * the database in finally. Exceptions are caught inside every method: writers return false,
 * hasCallWithSysId returns true, and readers return whatever was filled in before the error.
 */
package app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.List;

import app.database.DatabaseHelper;
import app.model.CallRecord;
import app.util2.PhoneUtils;

public class CallDao {

	/**
	 * Every method asks this helper for a fresh database and closes it before returning, so no
	 * connection is held between calls.
	 */
	private DatabaseHelper dbHelper;
	
	public CallDao(Context context){
		dbHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Binds twelve values in the same order as the column list; call_begin is not among them, so
	 * its value comes from the table definition. Returns true whenever execSQL does not throw.
	 */
	public Boolean addCall(CallRecord call) {
		SQLiteDatabase db=dbHelper.getWriteDatabase();
		try{
			//执行添加操作
		    db.execSQL("insert into track_calls(call_id,phone_id,track_id ,call_end,call_len,call_status,record_path,call_log,call_sim,call_prefix,type,sys_call_id) values(?,?,?,?,?,?,?,?,?,?,?,?)",
		    		new Object[]{call.getCallId(),call.getPhoneId(),call.getTrackId(),call.getCallEnd()
		    		,call.getCallLen(),call.getCallStatus(),call.getRecordPath(),call.getCallLog(),call.getCallSim(),call.getCallPrefix()
		    		,call.getType(),call.getSysCallId()});
		    return true;
		}catch(Exception e){
			return false;
		}finally{
			if(db!=null)db.close();
		}
	}
	
	/**
	 * Matches on call_id and leaves phone_id, track_id and call_prefix unchanged. A call_id that
	 * matches no row still returns true, because execSQL gives no row count.
	 */
	public Boolean updateCall(CallRecord call){
		SQLiteDatabase db=dbHelper.getWriteDatabase();
		try{
			db.execSQL("update track_calls set call_end =?,call_len =?,call_status =?,record_path=?,call_log=?,call_sim=?,type =?,sys_call_id =?  where call_id =?",
					new Object[]{call.getCallEnd(),call.getCallLen(),call.getCallStatus(),call.getRecordPath(),call.getCallLog(),call.getCallSim(),call.getType(),call.getSysCallId(),call.getCallId()});
			return true;
		}catch(Exception e){
			return false;
		}finally{
			if(db!=null)db.close();
		}
	} 
	
	/**
	 * Newest here means highest rowid, i.e. last inserted, not latest call_end. With no match,
	 * call log and status are set to "" so callers can test them without a null check.
	 */
	public CallRecord getLatestCallByPhone(String phoneId){
		CallRecord result=new CallRecord();
		SQLiteDatabase db=dbHelper.getReadDatabase();
		Cursor c=null;
		try{
			// type is not selected, so indexes 8 to 11 are call_log, call_sim, call_prefix and
			// sys_call_id; keep the getters aligned with this list.
			c = db.rawQuery("select call_id, phone_id,track_id ,call_begin,call_end,call_len,call_status,record_path,call_log,call_sim,call_prefix,sys_call_id  from track_calls where phone_id = ? and type = 1 order by rowid desc",new String[]{phoneId});
		      if (c.moveToFirst()) {
		    	  result.setCallId(c.getString(0));
		    	  result.setPhoneId(c.getString(1));
		    	  result.setTrackId(c.getString(2));
		    	  result.setCallBegin(c.getString(3));
		    	  result.setCallEnd(c.getString(4));
		    	  result.setCallLen(c.getInt(5));
		    	  result.setCallStatus(c.getString(6));
		    	  result.setRecordPath(c.getString(7));
		    	  if(c.isNull(8)==false){result.setCallLog(c.getString(8));}else{result.setCallLog("");}
		    	  result.setCallSim(c.getInt(9));
		    	  if(c.isNull(10)==false){result.setCallPrefix(c.getString(10));}else{result.setCallPrefix("");}
		    	  
		    	  if(c.isNull(11)==false){result.setSysCallId(c.getInt(11));}else{result.setSysCallId(0);}
		      }else{
		    	  result.setCallLog("");
		    	  result.setCallStatus("");
		      }
		      c.close();
		      
		}catch(Exception e){
			
		}finally{
			if(db!=null)db.close();
		}
		
		return result;
	}
	
	/**
	 * Also reads type, defaulting to 1 when NULL, which moves sys_call_id to index 12. A miss
	 * leaves only the call log set to "".
	 */
	public CallRecord getCallById(String callId){
		CallRecord result=new CallRecord();
		SQLiteDatabase db=dbHelper.getReadDatabase();
		Cursor c=null;
		try{
		      c = db.rawQuery("select call_id, phone_id,track_id ,call_begin,call_end,call_len,call_status,record_path,call_log,call_sim,call_prefix,type,sys_call_id  from track_calls where call_id = ?",new String[]{callId});
		      if (c.moveToFirst()) {
		    	  result.setCallId(c.getString(0));
		    	  result.setPhoneId(c.getString(1));
		    	  result.setTrackId(c.getString(2));
		    	  result.setCallBegin(c.getString(3));
		    	  result.setCallEnd(c.getString(4));
		    	  result.setCallLen(c.getInt(5));
		    	  result.setCallStatus(c.getString(6));
		    	  result.setRecordPath(c.getString(7));
		    	  if(c.isNull(8)==false){result.setCallLog(c.getString(8));}else{result.setCallLog("");}
		    	  result.setCallSim(c.getInt(9));
		    	  if(c.isNull(10)==false){result.setCallPrefix(c.getString(10));}else{result.setCallPrefix("");}
		    	  if(c.isNull(11)==false){result.setType(c.getInt(11));}else{result.setType(1);}
		    	  if(c.isNull(12)==false){result.setSysCallId(c.getInt(12));}else{result.setSysCallId(0);}
		    	  
		      }else{
		    	  result.setCallLog("");
		      }
		      c.close();
		      
		}catch(Exception e){
			
		}finally{
			if(db!=null)db.close();
		}
		
		return result;
		
	}

	/**
	 * trackId is matched against track_phones.phone_number. A phone qualifies if its last call
	 * ended within the past 31 days or it has is_customer 'Y'; for example, a call that ended 40
	 * days ago counts only for a customer. Returns "" on no match or error.
	 */
	public String findRecentPhoneId(String trackId) {
		String result="";
		SQLiteDatabase db=dbHelper.getReadDatabase();
		Cursor c=null;
		try{
			Calendar  c1=Calendar.getInstance();
			c1.add(Calendar.DATE, -31);
		    // limit 0,1 keeps only the row with the latest call_end.
		    c = db.rawQuery("select a.phone_id from track_phones a inner join track_calls c on a.last_call_id = c.call_id where a.phone_number = ? and (c.call_end >=datetime(?) or a.is_customer = 'Y') order by c.call_end desc limit 0,1",new String[]{trackId,PhoneUtils.formatIsoDate(c1)});
		
		      String found="";
		      if (c.moveToFirst()) {
		    	  found=c.getString(0);
		      }
		      c.close();
		      result=found;
		}catch(Exception e){
		
		}finally{
			if(db!=null)db.close();
		}
		return result;
	}

	/**
	 * Any matching row, whatever its content, makes the result true.
	 */
	public Boolean hasCallWithSysId(String sysCallId) {
		SQLiteDatabase db=dbHelper.getWriteDatabase();
		try{
			 Cursor c = db.rawQuery("select * from track_calls where sys_call_id = ?",new String[]{sysCallId});
			 Boolean flag=(c.getCount()!=0);
			 c.close();
			 return flag;
		    
		}catch(Exception e){
			//查询出错时按已存在处理
			return true;
		}finally{
			if(db!=null)db.close();
		}
	}

	/**
	 * Recordings of type 1 and 2 calls, latest call_end first. SQL drops NULL paths and the loop
	 * drops blank ones; the path is added untrimmed.
	 */
	public void loadRecordPaths(List<String> list) {
		list.clear();
		SQLiteDatabase db=dbHelper.getReadDatabase();
		Cursor c=null;
		try{
			c=db.rawQuery("select call_id,record_path from track_calls where record_path is not null and (type =1 or type = 2)  order by call_end desc",null);
		      while(c.moveToNext()){
		    	  if(c.getString(1).trim().isEmpty()==false){
		    		  list.add(c.getString(1));
		    	  }
		    	  
		      }
		      c.close();
		    }catch(Exception e){
		
			}finally{
			if(db!=null)db.close();
			}
		
	}

}
