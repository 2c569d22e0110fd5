/*
 * Reads and edits tag definitions in track_tags, split by tags_group_id into groups '1' and '2'.
 * Each load method clears the caller's list and then adds one map per row in rowid order, so after
 * a failed query the list is empty. The plain loaders return every tag keyed by column name; the
 * active loaders keep only is_use 'Y' rows and use ListItemImage, ListItemTitle and ListItemId
 * keys. Every call opens and closes its own database and swallows exceptions.
 */
package app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.database.DatabaseHelper;
import app.model.TagInfo;

public class TrackTagDao {
	
	private DatabaseHelper dbHelper;
	
	public TrackTagDao(Context context){
		dbHelper = new DatabaseHelper(context);
	}

    /**
     * Returns a TagInfo with all fields unset when tags_id matches nothing or the query fails.
     */
    public TagInfo getTrackTag(String tagsId) {
		TagInfo result=new TagInfo();
		SQLiteDatabase db=dbHelper.getReadDatabase();
		Cursor c=null;
		try{
		      c = db.rawQuery("select tags_id,tags_name,tags_color,is_willing,is_use from track_tags where tags_id = ?",new String[]{tagsId});
		      if (c.moveToFirst()) {
		    	  result.setTagsId(c.getString(0));
		    	  result.setTagsName(c.getString(1));
		    	  result.setTagsColor(c.getString(2));
		    	  result.setIsWilling(c.getString(3));
		    	  result.setIsUse(c.getString(4));
		      }
		      c.close();
		}catch(Exception e){
			
			}finally{
				if(db!=null)db.close();
			}
		return result;	 
	}

	/**
	 * Returns group '1' tags whether enabled or not, with all five columns keyed by their own
	 * names.
	 */
	public void loadGroup1Tags(List<Map<String, Object>> list) {
		list.clear();
		SQLiteDatabase db=dbHelper.getReadDatabase();
		Cursor c=null;
		try{
			c=db.rawQuery("select tags_id,tags_name,tags_color,is_willing,is_use from track_tags where tags_group_id = '1' order by rowid",null);
			Map<String,Object> tmpMap=new HashMap<String,Object>();
		      while(c.moveToNext()){
		    	  // A new map per row keeps the list entries distinct objects.
		    	  tmpMap=new HashMap<String,Object>();
		    	  tmpMap.put("tags_id", c.getString(0));
			      tmpMap.put("tags_name", c.getString(1));
			      tmpMap.put("tags_color", c.getString(2));
			      tmpMap.put("is_willing", c.getString(3));
			      tmpMap.put("is_use", c.getString(4));
			      list.add(tmpMap);
		      }
		      c.close();
		    }catch(Exception e){	
			
			}finally{
				if(db!=null)db.close();
			}
	}

	/**
	 * Same as loadGroup1Tags but for tags_group_id '2'.
	 */
	public void loadGroup2Tags(List<Map<String, Object>> list) {
		list.clear();
		SQLiteDatabase db=dbHelper.getReadDatabase();
		Cursor c=null;
		try{
			c=db.rawQuery("select tags_id,tags_name,tags_color,is_willing,is_use from track_tags where tags_group_id = '2' order by rowid",null);
			Map<String,Object> tmpMap=new HashMap<String,Object>();
		      while(c.moveToNext()){
		    	  tmpMap=new HashMap<String,Object>();
		    	  tmpMap.put("tags_id", c.getString(0));
			      tmpMap.put("tags_name", c.getString(1));
			      tmpMap.put("tags_color", c.getString(2));
			      tmpMap.put("is_willing", c.getString(3));
			      tmpMap.put("is_use", c.getString(4));
			      list.add(tmpMap);
		      }
		      c.close();
		    }catch(Exception e){	
			
			}finally{
				if(db!=null)db.close();
			}  
	}

	/**
	 * Only enabled group '1' tags. Three of the five selected columns are copied: tags_color under
	 * ListItemImage, tags_name under ListItemTitle and tags_id under ListItemId; is_willing and
	 * is_use are fetched but not stored.
	 */
	public void loadActiveGroup1Tags(List<Map<String, Object>> list) {
		
		list.clear();
		
		SQLiteDatabase db=dbHelper.getReadDatabase();
		Cursor c=null;
		try{
			c=db.rawQuery("select tags_id,tags_name,tags_color,is_willing,is_use from track_tags where is_use ='Y' and tags_group_id = '1'  order by rowid",null);
			Map<String,Object> tmpMap=new HashMap<String,Object>();
		      while(c.moveToNext()){
		    	  tmpMap=new HashMap<String,Object>();
		    	  tmpMap.put("ListItemImage", c.getString(2));
			      tmpMap.put("ListItemTitle", c.getString(1));
			      
			      tmpMap.put("ListItemId", c.getString(0));
			      
			      list.add(tmpMap);
		      }
		      c.close();
		    }catch(Exception e){	
			
			}finally{
				if(db!=null)db.close();
			}  	
	}

	/**
	 * Same key mapping as loadActiveGroup1Tags, for enabled tags of group '2'.
	 */
	public void loadActiveGroup2Tags(List<Map<String, Object>> list) {
		
     	list.clear();
     	
     	SQLiteDatabase db=dbHelper.getReadDatabase();
		Cursor c=null;
		try{
			c=db.rawQuery("select tags_id,tags_name,tags_color,is_willing,is_use from track_tags where is_use ='Y' and tags_group_id = '2'  order by rowid",null);
			Map<String,Object> tmpMap=new HashMap<String,Object>();
		      while(c.moveToNext()){
		    	  tmpMap=new HashMap<String,Object>();
		    	  tmpMap.put("ListItemImage", c.getString(2));
			      tmpMap.put("ListItemTitle", c.getString(1));
			      
			      tmpMap.put("ListItemId", c.getString(0));
			      
			      list.add(tmpMap);
		      }
		      c.close();
		    }catch(Exception e){	
			
			}finally{
				if(db!=null)db.close();
			}  	
	}
	
	/**
	 * Same query and key mapping as loadActiveGroup2Tags; each call builds new map objects, so
	 * lists filled by the two methods share no entries.
	 */
	public void loadActiveGroup2TagsCopy(List<Map<String, Object>> list) {
		
     	list.clear();
     	
     	SQLiteDatabase db=dbHelper.getReadDatabase();
		Cursor c=null;
		try{
			c=db.rawQuery("select tags_id,tags_name,tags_color,is_willing,is_use from track_tags where is_use ='Y' and tags_group_id = '2'  order by rowid",null);
			Map<String,Object> tmpMap=new HashMap<String,Object>();
		      while(c.moveToNext()){
		    	  tmpMap=new HashMap<String,Object>();
		    	  tmpMap.put("ListItemImage", c.getString(2));
			      tmpMap.put("ListItemTitle", c.getString(1));
			      
			      tmpMap.put("ListItemId", c.getString(0));
			      
			      list.add(tmpMap);
		      }
		      c.close();
		    }catch(Exception e){	
			
			}finally{
				if(db!=null)db.close();
			}  	
	}

	/**
	 * Overwrites name, color, is_willing and is_use for the tags_id; tags_group_id cannot change
	 * here. Returns true whenever execSQL does not throw, even if no row has that id.
	 */
	public Boolean updateTrackTag(TagInfo tagInfo) {
		SQLiteDatabase db=dbHelper.getWriteDatabase();
		try{
		    db.execSQL("update track_tags set tags_name = ? ,tags_color = ?,is_willing = ?,is_use = ? where tags_id = ?",
		    		new Object[]{tagInfo.getTagsName(),tagInfo.getTagsColor(),tagInfo.getIsWilling(),tagInfo.getIsUse(),tagInfo.getTagsId()});
		    return true;
		}catch(Exception e){
			return false;
		}finally{
			if(db!=null)db.close();
		}
		
	}

}
