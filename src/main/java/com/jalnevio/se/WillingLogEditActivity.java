/*
 * Loads or builds a CallRecord in onCreate, shows its way and text, and writes it back in save().
 * The way sits in two text views: wayText holds the label and wayIdText the type number, which the
 * picker changes and save() reads back. A new record gets a fresh UUID, the customer's track, an
 * empty status, path and prefix, and type 2. Only such records are added; every other record is
 * updated.
 */
package com.jalnevio.se;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.dao.CallDao;
import app.dao.TrackPhoneDao;
import app.model.CallRecord;
import app.model.CustomerInfo;
import app.util2.PhoneUtils;
import app.util2.PickerDialogs;
import app.util2.ToastUtils;

/**
 * Follow-up log of a customer: how they were reached (type 2 phone … 6 other) and what was said.
 * LogMode "NewLog" adds a log, "ModifyLog" edits the log LogId; with FromCall the log is the one
 * of a call (a new log then goes onto the customer's latest call) and its way stays "phone".
 */
public class WillingLogEditActivity extends AppCompatActivity {
    /**
     * Entry i is type i + 2, so type 2 is the first entry.
     */
    private static final String[] WAYS = {"电话跟进", "微信沟通", "短信联系", "登门拜访", "其他方式"};

    private CallRecord record;
    /**
     * True only for a record built here; it picks the title and decides between add and update in
     * save().
     */
    private boolean isNew;
    private TextView wayText, wayIdText;
    private EditText logEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_willing_log_edit);
        Intent intent = getIntent();
        String phoneId = intent.getStringExtra("PhoneId");
        boolean fromCall = intent.getBooleanExtra("FromCall", false);
        CallDao callDao = new CallDao(this);
        CustomerInfo customer = new TrackPhoneDao(this).findPhone(phoneId);
        if ("ModifyLog".equals(intent.getStringExtra("LogMode"))) {
            record = callDao.getCallById(intent.getStringExtra("LogId"));
        } else if (fromCall) {
            // A new log from a call builds no record: it edits the customer's latest call, found
            // through getLastLogId, so isNew stays false and save() updates that call.
            record = callDao.getCallById(customer.getLastLogId());
        } else {
            isNew = true;
            record = new CallRecord();
            record.setCallId(UUID.randomUUID().toString());
            record.setPhoneId(phoneId);
            record.setTrackId(customer.getTrackId());
            record.setCallStatus("");
            record.setRecordPath("");
            record.setCallPrefix("");
            record.setType(2);
        }
        ((TextView) findViewById(R.id.tvTitle)).setText(isNew ? "添加跟进记录" : "修改跟进记录");
        wayText = findViewById(R.id.tvWay);
        wayIdText = findViewById(R.id.tvWayId);
        logEdit = findViewById(R.id.etLog);
        int type = record.getType();
        // The type must be 2 to 6 here, since it indexes WAYS at type - 2.
        wayText.setText(WAYS[type - 2]);
        wayIdText.setText(String.valueOf(type));
        logEdit.setText(record.getCallLog());
        findViewById(R.id.layLeft).setOnClickListener(v -> finish());
        if (!fromCall) {
            // From a call no picker is attached, so the call's type is saved unchanged.
            wayText.setOnClickListener(v -> PickerDialogs.showSimpleSelect(this, wayItems(), wayText, wayIdText, "请选择跟进方式："));
        }
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            if (PhoneUtils.isNotFastClick()) {
                save(callDao);
            }
        });
    }

    private List<Map<String, Object>> wayItems() {
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < WAYS.length; i++) {
            Map<String, Object> item = new HashMap<>();
            item.put("ListItemImage", R.mipmap.ic_note_other);
            item.put("ListItemTitle", WAYS[i]);
            // Ids start at 2 so that they match the record types shown through WAYS[type - 2].
            item.put("ListItemId", String.valueOf(i + 2));
            items.add(item);
        }
        return items;
    }

    private void save(CallDao callDao) {
        String log = logEdit.getText().toString().trim();
        if (log.isEmpty()) {
            ToastUtils.createWarningToast(this, "请输入跟进内容！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        record.setCallLog(log);
        // The type is read back from the id text, which onCreate or the picker last set.
        record.setType(PhoneUtils.roundToInt(wayIdText.getText().toString()));
        boolean saved;
        if (isNew) {
            // Only a new log gets an end time, set to now; an edited log keeps its stored one.
            record.setCallEnd(PhoneUtils.getNowDateTime());
            saved = callDao.addCall(record);
        } else {
            saved = callDao.updateCall(record);
        }
        if (saved) {
            PhoneUtils.setDataChangedResult(this);
            finish();
        } else {
            // On failure the screen stays open with the text kept, so the user can try again.
            ToastUtils.createErrorToast(this, "跟进记录保存失败！", Toast.LENGTH_LONG, true).show();
        }
    }
}
