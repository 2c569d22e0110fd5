/*
 * Edits the repeat-dial warning settings in SysConfig: a look-back window in minutes and a dial
 * count. initViews loads both values (defaults 30 and 3) and builds an explanatory note from them.
 * OK runs saveSettings, which validates both fields and writes them before finishing; Cancel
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

import java.text.MessageFormat;

import app.util2.PhoneUtils;
import app.util2.ToastUtils;

public class CallRepeatActivity extends AppCompatActivity {
    private EditText repeatTimesInput;
    private EditText repeatNumberInput;
    private TextView markText;
    private View cancelButton;
    private View okButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_repeat);

        initViews();
        bindClickListeners();
    }

    private void initViews() {
        repeatTimesInput = (EditText) findViewById(R.id.etRepeatTimes);
        repeatNumberInput = (EditText) findViewById(R.id.etRepeatNumber);
        okButton = findViewById(R.id.tvOk);
        cancelButton = findViewById(R.id.tvCancel);
        markText = (TextView) findViewById(R.id.tvMark);

        SharedPreferences pre = getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
        // The defaults apply only while the keys are absent; saveSettings writes the same keys.
        int repeatTimes = pre.getInt("CallRepeatTimes", 30);
        int repeatNumber = pre.getInt("CallRepeatNumber", 3);

        repeatTimesInput.setText(String.valueOf(repeatTimes));
        repeatNumberInput.setText(String.valueOf(repeatNumber));

        // The note is built once from the stored values, so edits typed before saving do not
        // change it. MessageFormat formats the ints with grouping separators, so a window of 1200
        // shows as "1,200".
        String mark = MessageFormat.format("在拨打电话前，监测在近 {0} 分钟内，拨打超过 {1} 次时，提示预警。" +
                        "避免因为某种误操作，导致重复拨打，从而引发客户投诉。", repeatTimes, repeatNumber);
        markText.setText(mark);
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
        String repeatTimesInput2 = repeatTimesInput.getText().toString().trim();
        String repeatNumberInput2 = repeatNumberInput.getText().toString().trim();
        // Empty fields are checked before conversion so each gets its own warning, the window
        // field first.
        if (repeatTimesInput2.isEmpty()) {
            ToastUtils.createWarningToast(this, "请输入监测时间区间！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (repeatNumberInput2.isEmpty()) {
            ToastUtils.createWarningToast(this, "请输入预警拨打次数！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        int repeatTimes = PhoneUtils.roundToInt(repeatTimesInput2);
        int repeatNumber = PhoneUtils.roundToInt(repeatNumberInput2);

        // A converted value of 0 or below is refused; e.g. a window of "0" leaves the screen open
        // with a warning and nothing stored.
        if (repeatTimes <= 0) {
            ToastUtils.createWarningToast(this, "请输入正确的监测时间区间！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        if (repeatNumber <= 0) {
            ToastUtils.createWarningToast(this, "请输入正确的预警拨打次数！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        SharedPreferences pre = getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putInt("CallRepeatTimes", repeatTimes);
        editor.putInt("CallRepeatNumber", repeatNumber);
        // Both keys are written together with one asynchronous apply(), and the activity closes
        // right after.
        editor.apply();

        finish();
    }

}
