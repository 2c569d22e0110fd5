/*
 * Edits two call-alarm thresholds kept in the SysConfig preferences: a call-length threshold in
 * minutes and a count of short calls. initViews loads the stored values into the inputs, falling
 * back to 30 and 20. OK runs saveSettings, which rejects empty or non-positive entries with a
 * warning and leaves the screen open; otherwise it writes both values and finishes. Cancel
 * finishes without writing.
 */
package com.jalnevio.se;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.util2.PhoneUtils;
import app.util2.ToastUtils;

public class CallAlarmActivity extends AppCompatActivity {
    private EditText alarmLengthInput;
    private EditText alarmNumberInput;
    private TextView markText;
    private View cancelButton;
    private View okButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_alarm);

        initViews();
        bindClickListeners();
    }

    private void initViews() {
        alarmLengthInput = (EditText) findViewById(R.id.etAlarmLengthMin);
        alarmNumberInput = (EditText) findViewById(R.id.etAlarmNumber);
        okButton = findViewById(R.id.tvOk);
        cancelButton = findViewById(R.id.tvCancel);
        markText = (TextView) findViewById(R.id.tvMark);

        // Uses the same SysConfig file and key names that saveSettings writes, so the screen opens
        // on the last saved pair.
        SharedPreferences pre = getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
        int callAlarmMin = pre.getInt("CallAlarmMin", 30);
        int callAlarmNumber = pre.getInt("CallAlarmNumber", 20);

        alarmLengthInput.setText(String.valueOf(callAlarmMin));
        alarmNumberInput.setText(String.valueOf(callAlarmNumber));

        // The note describes the rule these two values feed: short calls under the length
        // threshold are counted, and a hint appears on the home page once that count exceeds the
        // alarm number.
        markText.setText("APP会监测当日通话数据，当通话时长少于“通话时长阈值”的通话数量，超过“预警通话数量”时，在APP的首页会有提示信息！");

    }

    private void bindClickListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止多次点击
                if (PhoneUtils.isNotFastClick()) {
                    saveSettings();
                }
            }
        });
    }

    private void saveSettings() {
        String alarmLength = alarmLengthInput.getText().toString().trim();
        String alarmNumber = alarmNumberInput.getText().toString().trim();
        // Empty checks come before conversion so each field gets its own message; when both are
        // empty, the length field is reported first.
        if (alarmLength.isEmpty()) {
            ToastUtils.createWarningToast(this, "请输入通话时长阈值！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (alarmNumber.isEmpty()) {
            ToastUtils.createWarningToast(this, "请输入预警通话数量！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        int callAlarmMin = PhoneUtils.roundToInt(alarmLengthInput.getText().toString().trim());
        int callAlarmNumber = PhoneUtils.roundToInt(alarmNumberInput.getText().toString().trim());

        // Values that convert to 0 or below are rejected, e.g. "0" in the length field gives the
        // second length warning. Nothing is written until both values pass.
        if (callAlarmMin <= 0) {
            ToastUtils.createWarningToast(this, "请输入正确的通话时长阈值！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        if (callAlarmNumber <= 0) {
            ToastUtils.createWarningToast(this, "请输入正确的预警通话数量！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        SharedPreferences pre = getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putInt("CallAlarmMin", callAlarmMin);
        editor.putInt("CallAlarmNumber", callAlarmNumber);
        // apply() writes asynchronously, so readers in this process see the new values at once
        // while the disk write finishes later.
        editor.apply();

        finish();
    }
}
