/*
 * Maintains the black_list table of phone numbers, each with a mark and a creation time, and
 * supports adding, editing, removing and checking numbers. Hyphens are stripped from numbers on
 * insert, update and lookup, so "138-0000-0000" and "13800000000" count as the same number. Other
 * separators, such as spaces, are kept. Each method opens and closes its own database handle.
 */
package app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;
import model.BlackListInfo;
import app.util2.PhoneUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlackListDao {
	private DatabaseHelper dbHelper;
	
	public BlackListDao(Context context){
		dbHelper = new DatabaseHelper(context);
	}

	/**黑名单新增处理*/
	public Boolean insertBlackItem(BlackListInfo blackItem){
		SQLiteDatabase db =dbHelper.openWritableDb();
		Boolean retFlag=true;
		try{
			// create_date is set to the current time. deleteByDate and the newest-first listing
			// depend on this value.
			db.execSQL("insert into black_list(black_id,phone_number ,mark,create_date) values(?,?,?,?)",
					new Object[] { blackItem.getBlackId(), 
							blackItem.getPhoneNumber().replace("-", ""), blackItem.getMark(),
							PhoneUtils.getNowDateTime() });
		}catch(Exception e){
			retFlag = false;
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}
		return retFlag;
	}
	
	/**删除拒接电话（按创建时间）*/
	public void deleteByDate(String createDate){
		SQLiteDatabase db =dbHelper.openWritableDb();
		try{
			// Every row whose create_date text equals the argument is removed, so entries created
			// with the same timestamp are deleted together.
			db.execSQL("delete from black_list where create_date=?", 
					new Object[]{createDate});
		}catch(Exception e){
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}	
	}
	
	/**删除拒接电话（按ID）*/
	public void deleteById(String blackId){
		SQLiteDatabase db =dbHelper.openWritableDb();
		try{
			db.execSQL("delete from black_list where black_id=?", 
					new Object[]{blackId});
		}catch(Exception e){
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}	
	}

	/**判断用户是否在黑名单列表*/
	public boolean existsByPhone(String phoneNumber){
		SQLiteDatabase db =dbHelper.openReadableDb();
		// The result starts true and becomes false only when the query returns no row. An
		// exception also yields false, which treats the number as not blocked.
		boolean retFlag = true;
		try{
			String sql = "select black_id  from black_list ";			
			sql += " where phone_number = ?";
			
			Cursor cs = db.rawQuery(sql,new String[]{phoneNumber.replace("-","")}); //执行查询
			if(!cs.moveToFirst()){ //获取第一行数据
				retFlag =false;
			} 
			cs.close();
		}catch(Exception e){
			return false;
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}
	    return retFlag;
	}
	
	public void loadAllBlackItems(List<Map<String, Object> > layouts){
		layouts.clear();
		SQLiteDatabase db =dbHelper.openReadableDb(); 
		try{
			String querySql = "select black_id,phone_number,mark,create_date from black_list";
			// Newest entries come first. mark is copied as stored and may be null.
			querySql += " order by create_date desc";  
			Cursor cs = db.rawQuery(querySql,null); //执行查询
			Map<String, Object> m = new HashMap<String, Object>();
			while(cs.moveToNext()){
				m = new HashMap<String, Object>();
				m.put("phone_number", cs.getString(1));
				m.put("black_id", cs.getString(0));
				m.put("mark",cs.getString(2));
				m.put("create_date",cs.getString(3));

				layouts.add(m);				
			}
			cs.close();
		}catch(Exception e){
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}
	}

	/**拒接电话更新处理*/
	public Boolean updateBlackItem(BlackListInfo blackItem){
SQLiteDatabase db =dbHelper.openWritableDb();
		
		Boolean retFlag=true;
		try{
			String sql = "update black_list set phone_number =?";
			sql += ",mark =?  where black_id =?";
			// Returns true whenever no exception occurs, even if no row has this black_id, because
			// execSQL does not report how many rows changed.
			db.execSQL(sql, new Object[]{blackItem.getPhoneNumber().replace("-", ""),blackItem.getMark(),blackItem.getBlackId()});
		}catch(Exception e){
			retFlag =false;
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}
		return retFlag;
	}
}
