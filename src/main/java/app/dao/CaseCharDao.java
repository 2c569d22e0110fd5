/*
 * Manages custom attribute definitions in dbcase_chars for a track, along with the customer data
 * they control. An attribute may own a column_name in dbcase_data and rows keyed by its char_id in
 * dbcase_values. deleteChar and countDataRows first call findChar to learn the column and track
 * before they touch dbcase_data. The list loaders clear the caller's list and then fill it. Each
 * method opens its own database handle, closes it in finally, and swallows errors.
 */
package app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnevio.se.R;

import app.database.DatabaseHelper;
import model.CaseCharInfo;
import app.util2.PhoneUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CaseCharDao {
	private DatabaseHelper dbHelper;
	
	public CaseCharDao(Context context){
		dbHelper = new DatabaseHelper(context);
	}

	/**新增自定义属性*/
	public Boolean insertChar(CaseCharInfo charInfo){
		SQLiteDatabase db =dbHelper.openWritableDb();
		Boolean retFlag=true;
		try{
			// last_md_date is set to the current time, and the caller's value is not used.
			db.execSQL("insert into dbcase_chars(char_id,char_name ,char_datatype,char_decimal,track_id,char_sequence,char_multi,char_unit,char_null,char_rows,column_name,last_md_date) values(?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { charInfo.getCharId(), charInfo.getCharName(), 
							charInfo.getCharDatatype(), charInfo.getCharDecimal(),charInfo.getTrackId(),charInfo.getCharSequence(),
							charInfo.getCharMulti(), charInfo.getCharUnit(), charInfo.getCharNull(), charInfo.getCharRows(),
							charInfo.getColumnName(),PhoneUtils.getNowDateTime() });
		}catch(Exception e){
			retFlag = false;
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}
		return retFlag;
	}
	
	/**删除自定义属性*/
	public void deleteChar(String charId){
		SQLiteDatabase db =dbHelper.openWritableDb();
		try{
			// The definition must be read before its row is deleted, because it supplies the data
			// column and the track id needed to clear customer values.
			CaseCharInfo charInfo = findChar(charId);
			// An empty column name means the attribute has no column in dbcase_data, so only its
			// values and its definition are removed.
			if (charInfo.getColumnName().length()>0){
				//清空客户内容
				String sql = "update dbcase_data set " + charInfo.getColumnName() +" = '' where track_id = ?";
				db.execSQL(sql, new Object[]{charInfo.getTrackId()});
			}
			// Dependent dbcase_values rows are deleted first, then the definition itself.
			db.execSQL("delete from dbcase_values where char_id =?", 
					new Object[]{charId});
			db.execSQL("delete from dbcase_chars where char_id = ?", 
					new Object[]{charId});

		}catch(Exception e){
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}	
	}
	
	/**自定义属性信息取得*/
	public CaseCharInfo findChar(String charId){
		SQLiteDatabase db =dbHelper.openReadableDb(); 
		// This object is returned as-is when no row matches or an exception occurs, so callers get
		// an object rather than null.
		CaseCharInfo charInfo = new CaseCharInfo();
		try{
			String sql = "select char_id,char_name ,char_datatype,char_decimal,track_id,char_sequence,char_multi ,char_unit,char_null,char_rows,column_name,last_md_date  from dbcase_chars " +
						"where char_id = ?";
			Cursor cs = db.rawQuery(sql,new String[]{charId}); //执行查询
			if(cs.moveToFirst()){ //获取第一行数据
				charInfo.setCharId(cs.getString(0));
				charInfo.setCharName(cs.getString(1));
				charInfo.setCharDatatype(cs.getString(2));
				charInfo.setCharDecimal(cs.getInt(3));
				charInfo.setTrackId(cs.getString(4));
				charInfo.setCharSequence(cs.getInt(5));
				charInfo.setCharMulti(cs.getString(6));
				charInfo.setCharUnit(cs.getString(7));
				charInfo.setCharNull(cs.getString(8));
				charInfo.setCharRows(cs.getInt(9));
				// A null column_name becomes "", so deleteChar and countDataRows can safely test
				// its length.
				if (!cs.isNull(10)){ //字段名称
					charInfo.setColumnName(cs.getString(10));
				}else{
					charInfo.setColumnName("");
				}
				charInfo.setLastMdDate(cs.getString(11));
			}
			cs.close();
		}catch(Exception e){
			return charInfo;
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}
	    return charInfo;	
	}
	
	/**客户属性信息数量取得*/
	public int countDataRows(String charId){
		SQLiteDatabase db =dbHelper.openWritableDb(); 
		try{
			//先读取属性信息取得
			CaseCharInfo charInfo = findChar(charId);
			// Without a data column there is nothing to count, so 0 is returned before any query
			// runs.
			if (!(charInfo.getColumnName().length()>0)){
				return 0;
			}
			// Counts the phones in the track that have a non-empty value in this attribute's
			// column; if three customers have filled it in, the result is 3. An exception returns
			// -1, which separates failure from a real zero.
			String sql = "select count(phone_id) from dbcase_data where " +charInfo.getColumnName() + " <> '' and track_id = ?";

			Cursor cs = db.rawQuery(sql,new String[]{String.valueOf(charInfo.getTrackId())}); //执行查询
			if(cs.moveToFirst()){ //获取第一行数据
				return cs.getInt(0);
			}
		}catch(Exception e){
			return -1;
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}
	    return 0;		
	}

	public void loadColumnNames(List<Map<String, Object> > tagList,String trackId){
		tagList.clear();
		SQLiteDatabase db =dbHelper.openReadableDb(); 
		try{
			// Rows are returned in no set order, and column_name is copied without null handling.
			String querySql = "select char_id,column_name from dbcase_chars where track_id = ? ";

			Cursor cs = db.rawQuery(querySql,new String[]{trackId}); //执行查询
			Map<String, Object> m = new HashMap<String, Object>();
			while(cs.moveToNext()){
				m = new HashMap<String, Object>();
				m.put("char_id", cs.getString(0));
				m.put("column_name", cs.getString(1));
				tagList.add(m);				
			}
			cs.close();
		}catch(Exception e){
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}
	}
	
	/**自定义属性列表读取*/
	public void loadCharList(List<Map<String, Object> > charList,String trackId){
		charList.clear();
		SQLiteDatabase db =dbHelper.openReadableDb(); 
		try{
			String sql = "select char_id,char_name ,char_datatype,char_decimal,char_multi,char_unit,char_null,char_rows,column_name,char_sequence from dbcase_chars " +
					"where track_id = ? order by char_sequence";
			Cursor cs = db.rawQuery(sql,new String[]{trackId}); //执行查询
			Map<String, Object> m = new HashMap<String, Object>();
			while(cs.moveToNext()){
				m = new HashMap<String, Object>();
				m.put("char_id", cs.getString(0));
				m.put("char_name", cs.getString(1));
				// char_datatype is read as an int here, while findChar reads it as a string.
				m.put("char_datatype", cs.getInt(2));
				m.put("char_decimal", cs.getInt(3));		
				m.put("char_multi", cs.getString(4));
				m.put("char_unit", cs.getString(5));
				m.put("char_null", cs.getString(6));
				m.put("char_rows",cs.getInt(7));
				// A null column_name becomes "", as in findChar.
				if (!cs.isNull(8)){
					m.put("column_name",cs.getString(8));
				}else{
					m.put("column_name","");
				}
				m.put("char_sequence",cs.getInt(9));
				charList.add(m);				
			}
			cs.close();
		}catch(Exception e){
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}
	}
	
	/**录入属性菜单*/
	public void loadCharMenuItems(List<Map<String, Object> > mapList,String trackId){
		mapList.clear();
		SQLiteDatabase db =dbHelper.openReadableDb(); 
		try{
			String querySql = "select char_id,char_name  from dbcase_chars where track_id = ? order by char_sequence";
			Cursor cs = db.rawQuery(querySql,new String[]{trackId}); //执行查询
			Map<String, Object> m = new HashMap<String, Object>();
			while(cs.moveToNext()){
				m = new HashMap<String, Object>();
				// ListItemId holds the attribute's char_name, not its char_id, and the title wraps
				// the same name.
				m.put("ListItemImage", R.mipmap.ic_tool_params);
				m.put("ListItemTitle", "客户属性[" + cs.getString(1)+"]");
				m.put("ListItemId",cs.getString(1));
				mapList.add(m);				
			}
			cs.close();
			
			//自定义属性
			m = new HashMap<String, Object>();
			m.put("ListItemImage", R.mipmap.ic_char_type_2); //自定义属性
			m.put("ListItemTitle", "自定义");
			m.put("ListItemId", ""); //id
			mapList.add(m);	
			
		}catch(Exception e){
		}finally{//资源释放（关闭）
			if (db != null){
				db.close();
			}
		}
	}
	
	/**更新自定义属性*/
	public Boolean updateChar(CaseCharInfo charInfo){
		SQLiteDatabase db =dbHelper.openWritableDb();
		Boolean retFlag=true;
		try{
			String sql = "update dbcase_chars set char_name=? ,char_datatype=?,char_decimal=?,track_id=?,char_sequence=?" +
					",char_multi=?,char_unit=?,char_null=?,char_rows=?,column_name=?,last_md_date=? where char_id = ?";
			// Every column, including track_id, is overwritten from charInfo, and last_md_date is
			// refreshed. A true result means no exception occurred, not that a row with this
			// char_id existed.
			db.execSQL(sql, new Object[]{charInfo.getCharName(), 
											charInfo.getCharDatatype(),
											charInfo.getCharDecimal(),
											charInfo.getTrackId(),
											charInfo.getCharSequence(),
											charInfo.getCharMulti(),
											charInfo.getCharUnit(),
											charInfo.getCharNull(),
											charInfo.getCharRows(),
											charInfo.getColumnName(),
											PhoneUtils.getNowDateTime(),
											charInfo.getCharId()});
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
