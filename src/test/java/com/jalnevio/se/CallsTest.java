package com.jalnevio.se;

import static com.jalnevio.se.AccountTest.await;
import static com.jalnevio.se.AccountTest.text;
import static com.jalnevio.se.AccountTest.toast;
import static com.jalnevio.se.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dao.SmsTemplateDao;
import app.database.DataPaths;
import app.database.DatabaseUpgrader;

/** The dialing and call-record screens: SMS, dialing with a SIM, the call result, records, tags. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private Application app;

    @Before
    public void freshDatabase() {
        app = RuntimeEnvironment.getApplication();
        new File(DataPaths.basePath + "se_data").delete();
        DatabaseUpgrader.initDatabase(app);
    }

    // SMS templates: a new one needs a name, is added, then changed from the list and deleted there.
    @Test
    public void smsTemplatesAddedChangedAndDeleted() throws Exception {
        sql("delete from sms_template");
        Activity edit = Robolectric.buildActivity(SMSTemplateEditActivity.class,
                new Intent().putExtra("Mode", "ModeNew")).setup().get();
        type(edit, R.id.etContent, "您好");
        tap(edit, R.id.btnSave);
        assertEquals("请输入模板名称！", toast());
        type(edit, R.id.etName, "问候");
        ((EditText) edit.findViewById(R.id.etContent)).setSelection(2);
        tap(edit, R.id.tvParameterName);
        tap(edit, R.id.btnSave);
        assertTrue(edit.isFinishing());
        assertEquals("Y", shadowOf(edit).getResultIntent().getStringExtra("DataChanged"));
        assertEquals("您好{客户名称}", templates().get(0).get("template_content"));

        Activity list = Robolectric.buildActivity(SMSTemplateActivity.class).setup().get();
        assertEquals("共有 1 个模板", text(list, R.id.tvRecordCount));
        ViewGroup rows = list.findViewById(R.id.template_item_list);
        press(rows.getChildAt(0));
        Intent modify = shadowOf(list).getNextStartedActivity();
        assertEquals("ModeModify", modify.getStringExtra("Mode"));
        Activity change = Robolectric.buildActivity(SMSTemplateEditActivity.class, modify).setup().get();
        type(change, R.id.etName, "回访");
        tap(change, R.id.btnSave);
        assertEquals("回访", templates().get(0).get("template_name"));

        rows.getChildAt(0).performLongClick();
        list.onContextItemSelected(new RoboMenuItem(10));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertTrue(templates().isEmpty());
    }

    // Sending an SMS: the first template fills in the customer's name and each value typed for a
    // variable, a repeated one included; sending hands number and text to the phone's SMS app.
    @Test
    public void smsComposedFromTemplateAndSent() throws Exception {
        phone("p1", "13800001111", "张三");
        sql("delete from sms_template");
        sql("insert into sms_template values('t1', '促销', '{客户名称}您好，{产品}优惠，{产品}限时，请{时间}来电', '2024-01-01 00:00:00')");
        Activity send = Robolectric.buildActivity(SendSMSActivity.class, new Intent()
                .putExtra("PhoneNumber", "13800001111").putExtra("Name", "张三").putExtra("PhoneId", "p1")).setup().get();
        assertEquals("促销", text(send, R.id.tvTemplate));
        ViewGroup rows = send.findViewById(R.id.layParameter);
        assertEquals(4, rows.getChildCount());
        ((EditText) rows.getChildAt(1).findViewById(R.id.etValue)).setText("宽带");
        ((EditText) rows.getChildAt(3).findViewById(R.id.etValue)).setText("明天");
        assertEquals("张三您好，宽带优惠，宽带限时，请明天来电", text(send, R.id.etContent));

        tap(send, R.id.btnSave);
        Intent sms = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("13800001111", sms.getStringExtra("address"));
        assertEquals("张三您好，宽带优惠，宽带限时，请明天来电", sms.getStringExtra("sms_body"));

        type(send, R.id.etContent, "");
        tap(send, R.id.btnSave);
        assertEquals("请输入短信内容！", toast());
        assertNull(shadowOf(send).getNextStartedActivity());
    }

    // The sent-SMS list: filtered by the number it was opened for, one record deleted, then all.
    @Test
    public void smsRecordsFilteredAndDeleted() throws Exception {
        sql("insert into sms_record values('s1', '13800001111', '您好', '2024-01-01 10:00:00')");
        sql("insert into sms_record values('s2', '13800002222', '再见', '2024-01-02 10:00:00')");
        sql("insert into sms_record values('s3', '13800001111', '明天见', '2024-01-03 10:00:00')");
        Activity list = Robolectric.buildActivity(SMSRecordActivity.class,
                new Intent().putExtra("SmsNumber", "1111")).setup().get();
        assertEquals("共有 2 条记录", text(list, R.id.tvRecordCount));

        ViewGroup rows = list.findViewById(R.id.sms_item_list);
        rows.getChildAt(0).performLongClick();
        list.onContextItemSelected(new RoboMenuItem(10));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertEquals("共有 1 条记录", text(list, R.id.tvRecordCount));
        type(list, R.id.etSearch, "");
        assertEquals("共有 2 条记录", text(list, R.id.tvRecordCount));

        rows.getChildAt(0).performLongClick();
        list.onContextItemSelected(new RoboMenuItem(11));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertEquals("共有 0 条记录", text(list, R.id.tvRecordCount));
    }

    private List<Map<String, Object>> templates() {
        List<Map<String, Object>> rows = new ArrayList<>();
        new SmsTemplateDao(app).loadTemplates(rows);
        return rows;
    }

    private static long lastTap;

    /** Clicks a view, waiting out the app's 800 ms double-tap guard (PhoneUtils.isNotFastClick). */
    static void press(View view) throws InterruptedException {
        Thread.sleep(Math.max(0, lastTap + 850 - System.currentTimeMillis()));
        view.performClick();
        lastTap = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity screen, int id) throws InterruptedException {
        press(screen.findViewById(id));
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A phone of the quick-dial list. */
    static void phone(String phoneId, String number, String name) {
        sql("insert into track_phones(phone_id, track_id, create_date, phone_type, phone_number, c_name, need_call, call_times, is_customer, data_from, mark)"
                + " values(?, 'quick', '2024-01-01 09:00:00', '1', ?, ?, 'Y', 0, 'N', '1', '')", phoneId, number, name);
    }

    static void sql(String statement, Object... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DataPaths.basePath + "se_data", null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(statement, args);
        db.close();
    }
}
