/*
 * Stores and reads appointment reminders in the appointment table, and joins track_phones and
 * track_tags when a caller needs contact and tag details. Every method opens its own database
 * handle from dbHelper and closes it in finally, so no connection is held between calls. New rows
 * start with has_read 'N'. getDueAppointmentId reports only unread rows whose notice_time is near
 * the current time, and markAsRead sets a row to 'Y' so it is not reported again. Failures are
 * swallowed: writes report them as false or not at all, and reads return empty values.
 */
package app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;
import model.Appointment;
import app.util2.PhoneUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppointmentDao {
	private DatabaseHelper dbHelper;
	
	public AppointmentDao(Context context){
		dbHelper = new DatabaseHelper(context);
	}

	/**预约信息新增处理*/
	public Boolean insertAppointment(Appointment appointment){
		SQLiteDatabase db =dbHelper.openWritableDb();
		Boolean retFlag=true;
		try{
			// create_date is set here to the current time rather than taken from the appointment.
			// has_read is fixed to 'N' so the new row can be returned by getDueAppointmentId. Any
			// exception during the insert makes the method return false.
			db.execSQL("insert into appointment(appointment_id,phone_id ,track_id,create_date,content,notice_time,event_id,has_read) values(?,?,?,?,?,?,?,'N')",
					new Object[] { appointment.getAppointmentId(), 
							appointment.getPhoneId(),
							appointment.getTrackId(), PhoneUtils.getNowDateTime(),
							appointment.getContent(),  appointment.getNoticeTime(),
							appointment.getEventId()});
		}catch(Exception e){
			retFlag = false;
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}
		return retFlag;
	}

	/**预约信息删除处理*/
	public void deleteAppointment(String appointmentId){
		SQLiteDatabase db =dbHelper.openWritableDb();
		try{
			// Exceptions are ignored, so the caller cannot tell a failed delete from a delete that
			// matched no row.
			db.execSQL("delete from appointment where appointment_id=?", 
					new Object[]{appointmentId});
		}catch(Exception e){
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}	
	}
 
	/**检测需要进行提醒的预约信息*/
	public String getDueAppointmentId(){
		SQLiteDatabase     db = dbHelper.openReadableDb(); //获得数据库读实例        
		// The empty string is returned both when no appointment is due and when the query throws.
		String appointmentId="";
		try{
			//当前时间前后（包括当前时间在内）的预约信息抽出
			Calendar cFrom = Calendar.getInstance();
			Calendar cTo = Calendar.getInstance();
			// The window is asymmetric: if it is 10:00 now, it covers 09:55 through 10:02
			// inclusive, so a reminder up to five minutes late is still found.
			cTo.add(Calendar.MINUTE, 2); //当前时间后两分钟
			cFrom.add(Calendar.MINUTE, -5); //当前时间前5分钟
			String sTimeFrom = PhoneUtils.formatDateTime(cFrom); //起始时间
			String sTimeTo = PhoneUtils.formatDateTime(cTo); //结束时间
			
			//只读取未读的预约信息
			String sql = "select appointment_id from appointment  where has_read='N' ";
			// Both bounds pass through SQLite's datetime(), which yields 'YYYY-MM-DD HH:MM:SS'
			// text, and notice_time is compared with them as text. Stored notice times must use
			// the same layout to fall in range.
			sql += " and notice_time >= datetime('" + sTimeFrom + "')";
			sql += " and notice_time <= datetime('" + sTimeTo + "')";
			Cursor cs = db.rawQuery(sql,null); //执行查询

			// Only the first matching row is returned even if several are due. The others stay
			// unread and can be returned by later calls while they are still inside the window.
			if (cs != null && cs.moveToFirst()){ //获取第一行数据
				appointmentId = cs.getString(0);
			}
			cs.close();			
		}catch(Exception e){
			return "";
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}
	    return appointmentId;
	}
	
	/**预约信息取得（by Condition）*/
	public Appointment findByTrackAndPhone(String trackId,String phoneId){
		SQLiteDatabase     db = dbHelper.openReadableDb(); //获得数据库读实例    
		Appointment appointment = new Appointment();
		try{
			String sql = "select appointment_id,phone_id,track_id,content,notice_time,event_id from appointment "						
					+" where track_id = ? and phone_id =? order by create_date desc";			
			Cursor cs = db.rawQuery(sql,new String[]{trackId,phoneId}); //执行查询
			// With no match, the newly constructed Appointment is returned with no fields set, so
			// callers get an object rather than null.
			if(cs.moveToFirst()){ //获取第一行数据
				appointment.setAppointmentId(cs.getString(0));
				appointment.setPhoneId(cs.getString(1));
				appointment.setTrackId(cs.getString(2));
				appointment.setContent(cs.getString(3));
				appointment.setNoticeTime(cs.getString(4));
				appointment.setEventId(cs.getString(5));
			}
			cs.close();
		}catch(Exception e){
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}
		
	    return appointment;
	}
	
	/**预约信息取得（by ID）*/
	public Appointment findDetailById(String appointmentId){
		SQLiteDatabase     db = dbHelper.openReadableDb(); //获得数据库读实例    
		Appointment appointment = new Appointment();
		try{
        	String sql = "select c.appointment_id,a.phone_id,a.phone_number,a.c_name,b.tags_name,b.tags_color,c.content,c.notice_time ";
			// The left outer join keeps phones that have no tag and leaves tags_name and
			// tags_color null. The inner join drops the appointment entirely if its phone_id has
			// no track_phones row.
			sql +=" from track_phones a left outer join track_tags b on  a.tags_id = b.tags_id inner join appointment c on a.phone_id = c.phone_id";
			sql += " where c.appointment_id = ?";
			
			Cursor cs = db.rawQuery(sql,new String[]{appointmentId}); //执行查询
			if(cs.moveToFirst()){ //获取第一行数据
				appointment.setAppointmentId(cs.getString(0));
				appointment.setPhoneId(cs.getString(1));
				appointment.setPhoneNumber(cs.getString(2));
				// Nullable joined columns become empty strings so callers need no null checks.
				// notice_time is copied as stored.
				if (!cs.isNull(3)){ //名称
					appointment.setCName(cs.getString(3));
				}else{
					appointment.setCName("");
				}
				if (!cs.isNull(4)){ //标签
					appointment.setTagsName(cs.getString(4));
				}else{
					appointment.setTagsName("");
				}
				if (!cs.isNull(5)){ //颜色
					appointment.setTagsColor(cs.getString(5));
				}else{
					appointment.setTagsColor("");
				}
				if (!cs.isNull(6)){ //内容
					appointment.setContent(cs.getString(6));
				}else{
					appointment.setContent("");
				}
				appointment.setNoticeTime(cs.getString(7));
			}
			cs.close();
		}catch(Exception e){
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}		
	    return appointment;
	}
	
	/**预约信息列表取得*/
	public void loadAppointmentList(List<Map<String, Object> > appList,String whereStr){
		// The list is cleared before the query runs, so on failure the caller may be left with an
		// empty or partly filled list.
		appList.clear();
		SQLiteDatabase     db = dbHelper.openReadableDb(); //获得数据库读实例        
		try{
        	String sql = "select c.appointment_id,a.phone_id,a.phone_number,a.c_name,b.tags_name,b.tags_color,a.last_call_id,c.content,c.notice_time,c.event_id,a.is_customer ";
			sql +=" from track_phones a left outer join track_tags b on  a.tags_id = b.tags_id inner join appointment c on a.phone_id = c.phone_id";
			// whereStr is appended right after the join with no separator, so it must be empty or
			// begin with a space, as in " where c.has_read='N'".
			sql += whereStr; //条件
			sql +=" order by c.notice_time desc "; 
			Cursor cs = db.rawQuery(sql,null); //执行查询
			
			Map<String, Object> m = new HashMap<String, Object>();
			// A new map is created for each row so list entries are independent. The keys match
			// the selected column names.
			while(cs.moveToNext()){
				m = new HashMap<String, Object>();
				m.put("appointment_id", cs.getString(0));
				m.put("phone_id", cs.getString(1));
				m.put("phone_number", cs.getString(2));
				if (!cs.isNull(3)){ //获取名称：客户名称
					m.put("c_name",cs.getString(3));
				}else{
					m.put("c_name","");
				}
				if (!cs.isNull(4)){ //获取标签
					m.put("tags_name",cs.getString(4));
				}else{ 
					m.put("tags_name","");
				}
				if (!cs.isNull(5)){ //获取颜色
					m.put("tags_color",cs.getString(5));
				}else{
					m.put("tags_color","");
				}
				if (!cs.isNull(6)){ //通话id
					m.put("last_call_id",cs.getString(6));
				}else{
					m.put("last_call_id","");
				}					
				if (!cs.isNull(7)){ //内容
					m.put("content",cs.getString(7));
				}else{
					m.put("content","");
				}				
				// notice_time and event_id are stored as read and may be null, unlike the nullable
				// columns above.
				m.put("notice_time",cs.getString(8));
				m.put("event_id",cs.getString(9));
				if (!cs.isNull(10)){ //是否客户
					m.put("is_customer",cs.getString(10));
				}else{
					m.put("is_customer","");
				}
				appList.add(m);		
			}
			cs.close();
		}catch(Exception e){
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}
	}
	
	/** 预约信息阅读更新*/
	public void markAsRead(String appointmentId){
		SQLiteDatabase db =dbHelper.openWritableDb();
		try{
			// Setting has_read to 'Y' removes the appointment from getDueAppointmentId results. It
			// still appears in the list and detail queries.
			String sql = "update appointment set has_read = 'Y' where appointment_id = ?" ;
			db.execSQL(sql, new Object[]{appointmentId});
		}catch(Exception e){
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}	
	}
}
