/*
 * Manages tag groups in tags_group and their values in tags_value, both scoped by a business id,
 * with each value linked to its group through group_id. Every method opens and closes its own
 * database via the helper. Add and update methods return false on an exception, deletes ignore
 * one, and getters return an unfilled object when no row matches.
 */
package app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.database.DatabaseHelper;
import app.model.TagGroup;
import app.model.TagItem;
import app.model.TagValue;

public class TagDao {
	
	private DatabaseHelper dbHelper;
	
	public TagDao(Context context){
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * id is not supplied, so it comes from the table definition. The SQL column is spelled
	 * bussiness_id while the model uses getBusinessId; keep both spellings as they are.
	 */
	public Boolean addTagGroup(TagGroup group) {
		SQLiteDatabase db=dbHelper.getWriteDatabase();
		try{
			//执行添加操作
		    db.execSQL("insert into tags_group(bussiness_id ,name,show_index) values(?,?,?)",
		    		new Object[]{group.getBusinessId(),group.getName(),group.getShowIndex()});
		    return true;
		}catch(Exception e){
			return false;
		}finally{
			if(db!=null)db.close();
		}
	}

	/**
	 * The caller must set group_id to an existing group's id; nothing here checks it.
	 */
	public Boolean addTagValue(TagValue value) {
		SQLiteDatabase db=dbHelper.getWriteDatabase();
		try{
			//执行添加操作
		    db.execSQL("insert into tags_value(bussiness_id ,group_id,name) values(?,?,?)",
		    		new Object[]{value.getBusinessId(),value.getGroupId(),value.getName()});
		    return true;
		}catch(Exception e){
			return false;
		}finally{
			if(db!=null)db.close();
		}
	}

	/**
	 * Removes the group row first, then every value with that group_id; the two deletes run as
	 * separate statements with no transaction around them.
	 */
	public void deleteTagGroup(String groupId) {
		SQLiteDatabase db=dbHelper.getWriteDatabase();
		try{
			db.execSQL("delete from tags_group where id = ?",new Object[]{groupId});
			db.execSQL("delete from tags_value where group_id=? ",new Object[]{groupId});
		}catch(Exception e){
			
		}finally{
			if(db!=null)db.close();
		}
		
	}

	public void deleteTagValue(String valueId) {
		SQLiteDatabase db=dbHelper.getWriteDatabase();
		try{
			db.execSQL("delete from tags_value where id = ?",new Object[]{valueId});
		}catch(Exception e){
			
		}finally{
			if(db!=null)db.close();
		}
		
	}

	/**
	 * When no row has that id, or the query fails, every field keeps its default.
	 */
	public TagGroup getTagGroup(String groupId) {
		TagGroup result=new TagGroup();
		SQLiteDatabase db=dbHelper.getReadDatabase();
		Cursor c=null;
		try{
		      c = db.rawQuery("select id,bussiness_id ,name,show_index from tags_group where id = ?",new String[]{groupId});
		      if (c.moveToFirst()) {
		    	  result.setId(c.getString(0));
		    	  result.setBusinessId(c.getString(1));
		    	  result.setName(c.getString(2));
		    	  result.setShowIndex(c.getString(3));
		      }
		      c.close();
		}catch(Exception e){
			
			}finally{
				if(db!=null)db.close();
			}
		return result;	 
	}

	public TagValue getTagValue(String valueId) {
		TagValue result=new TagValue();
		SQLiteDatabase db=dbHelper.getReadDatabase();
		Cursor c=null;
		try{
		    c = db.rawQuery("select id,bussiness_id ,name,group_id from tags_value where id = ?",new String[]{valueId});
		    if (c.moveToFirst()) {
		    	  result.setId(c.getString(0));
		    	  result.setBusinessId(c.getString(1));
		    	  result.setName(c.getString(2));
		    	  result.setGroupId(c.getString(3));
		    }
		    c.close();
		}catch(Exception e){
			
		    }finally{
			    if(db!=null)db.close();
		    }
		return result;	
	}

	/**
	 * The list is cleared first, so on a failed query it ends up empty. Each map uses the keys id,
	 * name and show_index, ordered by show_index.
	 */
	public void loadTagGroups(List<Map<String, Object>> list, String businessId) {
		list.clear();
		SQLiteDatabase db=dbHelper.getReadDatabase();
		Cursor c=null;
		try{
			c=db.rawQuery("select id,name,show_index from tags_group where bussiness_id = ? order by show_index",new String[]{businessId});
			Map<String,Object> tmpMap=new HashMap<String,Object>();
		      while(c.moveToNext()){
		    	  // A new map per row is needed; reusing one would make every list entry the same
		    	  // object holding the last row.
		    	  tmpMap=new HashMap<String,Object>();
		    	  tmpMap.put("id", c.getString(0));
			      tmpMap.put("name", c.getString(1));
			      tmpMap.put("show_index", c.getString(2));
			      list.add(tmpMap);
		      }
		      c.close();
		    }catch(Exception e){	
			
			}finally{
				if(db!=null)db.close();
			}
	}

	/**
	 * Clears the list, then adds the group's values ordered by id; TagItem takes the name first
	 * and the id second.
	 */
	public void loadTagValues(List<TagItem> list, String groupId) {
		list.clear();
		SQLiteDatabase db=dbHelper.getReadDatabase();
		Cursor c=null;
		try{
			c=db.rawQuery("select id,name from tags_value where group_id = ? order by id",new String[]{groupId});
			  while(c.moveToNext()){
				  list.add(new TagItem(c.getString(1),c.getString(0)));
			  }
			  c.close();
		}catch(Exception e){	
	
		}finally{
			if(db!=null)db.close();
		}

	}

	/**
	 * Only name and show_index change; business id stays as stored.
	 */
	public Boolean updateTagGroup(TagGroup group) {
		SQLiteDatabase db=dbHelper.getWriteDatabase();
		try{
		    db.execSQL("update tags_group set name = ? ,show_index = ? where id = ?",
		    		new Object[]{group.getName(),group.getShowIndex(),group.getId()});
		    return true;
		}catch(Exception e){
			return false;
		}finally{
			if(db!=null)db.close();
		}
	}

	/**
	 * Only the name changes, so a value cannot move to another group here.
	 */
	public Boolean updateTagValue(TagValue value) {
		SQLiteDatabase db=dbHelper.getWriteDatabase();
		try{
		    db.execSQL("update tags_value set name = ? where id = ?",
		    		new Object[]{value.getName(),value.getId()});
		    return true;
		}catch(Exception e){
			return false;
		}finally{
			if(db!=null)db.close();
		}
	}


}
