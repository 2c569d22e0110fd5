/*
 * Creates, edits, deletes and lists SMS templates in sms_template, each with an id, a name,
 * content and a creation time. The creation time is set from PhoneUtils at insert and left alone
 * by updateTemplate, so loadTemplates, which sorts by create_date descending, keeps a template's
 * place after edits. Each method opens and closes its own database from this instance's
 * DatabaseHelper.
 */
package app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;
import app.model.SmsTemplate;
import app.util2.PhoneUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsTemplateDao {
    private DatabaseHelper dbHelper;

    public SmsTemplateDao(Context context){
        this.dbHelper=new DatabaseHelper(context);
    }

    /**
     * The template id comes from the caller; returns false only when the insert throws.
     */
    public Boolean insertTemplate(SmsTemplate item) {
        SQLiteDatabase db = dbHelper.getWriteDatabase();
        try {
            //创建新模板
            db.execSQL("insert into sms_template(template_id,template_name ,template_content,create_date) values(?,?,?,?)",new Object[]{item.getTemplateId(),item.getTemplateName(),item.getTemplateContent(),PhoneUtils.getNowDateTime()});
        } catch (Exception e) {
            return false;
        } finally {
            db.close();
        }
        return true;
    }

    /**
     * Deletes by template id; failures are ignored.
     */
    public void deleteTemplate(String templateId) {
        SQLiteDatabase db = dbHelper.getWriteDatabase();
        try {
            db.execSQL("delete from sms_template where template_id=?",new Object[]{templateId});
        } catch (Exception e) {
        } finally {
            db.close();
        }
    }

    /**
     * Clears templateList and refills it with maps keyed template_id, template_name and
     * template_content in descending create_date order; an exception leaves the entries added so
     * far.
     */
    public void loadTemplates(List<Map<String, Object>> templateList)
    {
        templateList.clear();
        SQLiteDatabase db = dbHelper.getReadDatabase();
        String sql="select template_id,template_name,template_content from sms_template order by create_date desc";
        try {
            Cursor cursor = db.rawQuery(sql,null);
            Map<String, Object> mapItem=new HashMap();
            while (cursor.moveToNext()) {
                mapItem=new HashMap();
                mapItem.put("template_name",cursor.getString(1));
                mapItem.put("template_id", cursor.getString(0));
                mapItem.put("template_content",cursor.getString(2));
                templateList.add(mapItem);
            }
            cursor.close();
        } catch (Exception e) {
        } finally {
            if(db!=null) db.close();
        }
    }

    /**
     * Changes only the name and content, so create_date and hence the list order stay as they
     * were; returns false only when execSQL throws.
     */
    public Boolean updateTemplate(SmsTemplate template) {
        SQLiteDatabase db = dbHelper.getWriteDatabase();
        try {
            db.execSQL("update sms_template set template_name = ? ,template_content = ? where template_id = ?",new Object[]{template.getTemplateName(),template.getTemplateContent(),template.getTemplateId()});
        } catch (Exception e) {
            return false;
        } finally {
            db.close();
        }
        return true;
    }
}
