/*
 * Lets a user who forgot their password request an SMS code for a phone number, check that code,
 * and then move to the reset screen. Tapping the countdown view validates the number and calls
 * ServerApi.verifyCode. The Next button validates the number and a six-character code, then calls
 * checkValidCode. Both calls pass the same handler, which parses the "result" string of each reply
 * as a ResultBean and shows the outcome. On a successful check, it opens PassResetActivity with
 * the number as the "phoneNumber" extra.
 */
package com.jalnevio.se;

import android.content.Intent;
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
import com.jalnevio.se.widget.CountdownView;

import app.net.ServerApi;
import app.util2.DeviceUtils;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

public class PassForgetActivity extends AppCompatActivity {

    private EditText phoneInput;
    private EditText codeInput;
    private CountdownView countdownView;
    private TextView nextButton;

    /**
     * The handler is built while the activity is constructed on the main thread, so handleMessage
     * runs there and may touch views and show toasts. Replies are told apart only by msg.what; any
     * other value falls through the switch and is ignored.
     */
    private final Handler handler = new Handler() {
        //创建消息处理器对象，用于处理服务器返回数据后的操作
        @Override
        public void handleMessage(@NonNull Message msg) {

            Bundle bundle = msg.getData();
            switch(msg.what) {
                case 103:
                    // Only reply code 10000 counts as success; for any other code, the server's
                    // own message is shown in an error toast.
                    ResultBean bean = JSON.parseObject(bundle.getString("result"), ResultBean.class);
                    if (bean.getCode() == 10000) {
                        ToastUtils.createSuccessToast(PassForgetActivity.this, bean.getMessage(), Toast.LENGTH_SHORT, true).show();
                    } else {
                        // Any non-success reply calls countdownView.reset(), as the invalid-number
                        // branch of the send-code click also does.
                        countdownView.reset();
                        ToastUtils.createErrorToast(PassForgetActivity.this, bean.getMessage(), Toast.LENGTH_SHORT, true).show();
                    }
                    break;
                case 105:
                    bean = JSON.parseObject(bundle.getString("result"), ResultBean.class);
                    if (bean.getCode() == 10000) {
                        Intent intent = new Intent(PassForgetActivity.this, PassResetActivity.class);
                        intent.putExtra("phoneNumber",phoneInput.getText().toString());
                        // goToResetIfValid reads the phone field again when the reply arrives, not
                        // when the check was sent. If the user has edited it into an invalid
                        // number in between, the screen warns and stays instead of navigating.
                        goToResetIfValid();
                    } else {
                        ToastUtils.createErrorToast(PassForgetActivity.this, bean.getMessage(),  Toast.LENGTH_SHORT, true).show();
                    }
                    break;
            }
        }
    };

    /**
     * Passes the current phone text as "phoneNumber", which PassResetActivity reads back under the
     * same key. It then finishes this screen, so leaving the reset screen does not return here.
     */
    private void goToResetIfValid() {
        if (PhoneUtils.isMobileNumber(phoneInput.getText().toString())) {
            Intent intent = new Intent(PassForgetActivity.this, PassResetActivity.class);
            intent.putExtra("phoneNumber",phoneInput.getText().toString());
            startActivity(intent);
            finish();
        } else {
            ToastUtils.createWarningToast(PassForgetActivity.this, "手机号码输入不正确！", Toast.LENGTH_SHORT, true).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_forget);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.login_forget_title);

        phoneInput = (EditText) findViewById(R.id.etPhoneNumber);
        codeInput = (EditText) findViewById(R.id.etCode);
        countdownView = (CountdownView) findViewById(R.id.countdown);
        nextButton = (TextView) findViewById(R.id.btnNext);

        // The layLeft area works as a back control: it closes the screen without sending any
        // request.
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //-------------------------------------与服务器交互获取验证码---------------------------------------------------
        countdownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //若验证码点击发送时手机号码输入框未输入或者格式不合法会有提示信息
                if (PhoneUtils.isMobileNumber(phoneInput.getText().toString())) {
                    // The body carries the number, a device value from DeviceUtils.getUmid, and
                    // sms_type 2; checkValidCode below sends the same sms_type 2 with the code.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("phone_number", phoneInput.getText().toString());
                    jsonObject.put("mac_address", DeviceUtils.getUmid(PassForgetActivity.this));
                    jsonObject.put("sms_type", 2);
                    ServerApi.getInstance().verifyCode(jsonObject.toJSONString(), handler, PassForgetActivity.this);
                } else {
                    countdownView.reset();
                    ToastUtils.createWarningToast(PassForgetActivity.this,"手机号码输入不正确！", Toast.LENGTH_SHORT, true).show();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //点击时隐藏键盘
                PhoneUtils.hideSoftInput(PassForgetActivity.this);

                // Requests go out only when PhoneUtils.isNotFastClick() returns true; otherwise
                // the tap is ignored, although the keyboard has already been hidden.
                if(PhoneUtils.isNotFastClick()) {
                    if (!PhoneUtils.isMobileNumber(phoneInput.getText().toString())) {
                        ToastUtils.createWarningToast(PassForgetActivity.this, "请输入正确的手机号码！", Toast.LENGTH_SHORT, true).show();
                        return;
                    }
                    //验证码长度须为6位，否则会有提示信息
                    if (codeInput.getText().toString().length() != 6) {
                        ToastUtils.createWarningToast(PassForgetActivity.this, "请输入验证码！", Toast.LENGTH_SHORT, true).show();
                        return;
                    }
                    // The code is checked for length only, so a value like "12ab56" passes and is
                    // left to the server to reject.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("phone_number", phoneInput.getText().toString());
                    jsonObject.put("valid_code", codeInput.getText().toString());
                    jsonObject.put("sms_type", 2);
                    ServerApi.getInstance().checkValidCode(jsonObject.toJSONString(), handler, PassForgetActivity.this);
                }
            }
        });
    }
}
