/*
 * Takes a new password twice and submits it for the phone number received in the "phoneNumber"
 * extra. The OK button checks both lengths and that the two entries match, then calls
 * ServerApi.forgetPassword with this screen's handler. The handler closes the screen on success
 * and otherwise shows the server's message.
 */
package com.jalnevio.se;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.se.requestBean.ResultBean;

import app.net.ServerApi;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

public class PassResetActivity extends AppCompatActivity {

    private EditText newPasswordInput, repeatPasswordInput;
    private TextView okButton;
    private String phoneNumber;


    /**
     * Only msg.what 106 is handled here; any other reply code reaching this handler is dropped
     * without feedback.
     */
    private final Handler handler = new Handler() {
        //创建消息处理器对象，用于处理服务器返回数据后的操作
        @Override
        public void handleMessage(@NonNull Message msg) {

            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 106:
                    ResultBean bean = JSON.parseObject(bundle.getString("result"), ResultBean.class);
                    // On code 10000 the screen finishes after the success toast. Since
                    // PassForgetActivity already finished itself before starting this one, the
                    // user lands on whatever was below it.
                    if (bean.getCode() == 10000) {
                        ToastUtils.createSuccessToast(PassResetActivity.this, bean.getMessage(), Toast.LENGTH_SHORT, true).show();
                        finish();
                    } else {
                        ToastUtils.createErrorToast(PassResetActivity.this, bean.getMessage(), Toast.LENGTH_SHORT, true).show();
                    }
                    break;
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_reset);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.login_reset_title);

        newPasswordInput = (EditText) findViewById(R.id.etPassNew);
        repeatPasswordInput = (EditText) findViewById(R.id.etPassRepeat);
        okButton = (TextView) findViewById(R.id.btnOk);
        // The phone number is fixed at creation and is not editable here, so it is sent exactly as
        // the previous screen passed it.
        phoneNumber = getIntent().getStringExtra("phoneNumber");

        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //点击时隐藏键盘
                PhoneUtils.hideSoftInput(PassResetActivity.this);

                // As on the previous screen, a tap that PhoneUtils.isNotFastClick() rejects does
                // nothing beyond hiding the keyboard.
                if (PhoneUtils.isNotFastClick()) {
                    // Only the lower bound of 6 characters is enforced, so a 20-character password
                    // reaches the server.
                    if (newPasswordInput.getText().toString().length() < 6) {
                        ToastUtils.createWarningToast(PassResetActivity.this, "请输入密码，长度需要6~18位！", Toast.LENGTH_SHORT, true).show();
                        return;
                    }
                    // The repeat field is checked on its own so the warning names the field at
                    // fault: with "abcdef" and "abc", this branch fires before the equality check.
                    if (repeatPasswordInput.getText().toString().length() < 6) {
                        ToastUtils.createWarningToast(PassResetActivity.this, "请重复输入密码，长度需要6~18位！", Toast.LENGTH_SHORT, true).show();
                        return;
                    }
                    // Equality is tested last, so "abcdef" against "abcdeg" passes both length
                    // checks and stops here.
                    if (!newPasswordInput.getText().toString().equals(repeatPasswordInput.getText().toString())) {
                        ToastUtils.createWarningToast(PassResetActivity.this, "两次输入密码不一致！", Toast.LENGTH_SHORT, true).show();
                        return;
                    }

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("phone_number", phoneNumber);
                    jsonObject.put("password", newPasswordInput.getText().toString());
                    // Both fields are sent even though they are already known to be equal.
                    jsonObject.put("confirm_password", repeatPasswordInput.getText().toString());
                    ServerApi.getInstance().forgetPassword(jsonObject.toJSONString(), handler, PassResetActivity.this);
                }
            }
        });

    }
}
