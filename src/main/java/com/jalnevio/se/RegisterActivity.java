/*
 * Runs phone-number registration: a countdown view asks the server for an SMS code, and a submit
 * button validates the form and sends the registration request. Every server reply comes back
 * through resultHandler, which chooses a branch by message code. A successful registration saves
 * the login fields and sends a follow-up request with the same handler, and a successful follow-up
 * stores account status and opens MainActivity. Code sends are gated by a local per-device counter
 * and by checkMacAddress, which records up to three device ids in SysPassDao and sets
 * macLimitReached once a fourth id appears.
 */
package com.jalnevio.se;

import app.loading.MessageDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.se.requestBean.ResultBean;
import com.jalnevio.se.widget.CountdownView;

import java.util.Map;

import app.net.ServerApi;
import app.util2.DeviceUtils;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import app.dao.SysPassDao;

/**
 * 手机号注册
 */

public class RegisterActivity extends AppCompatActivity {


    /**
     * 服务器回调 Handler
     */
    private final Handler resultHandler = new Handler() {
        // Parses the "result" string in the message Bundle into a ResultBean, then branches on
        // msg.what; a what value other than the three handled cases is parsed but otherwise
        // ignored.
        @Override
        public void handleMessage(@NonNull Message msg) {
            Bundle bundle = msg.getData();
            ResultBean responseObj = JSON.parseObject(bundle.getString("result"), ResultBean.class);
            switch (msg.what) {
                case 103:
                    // A code of 10000 takes the success path; the counter bumped here is the value
                    // the countdown click compares against 8 before allowing another send.
                    if (responseObj.getCode() == 10000) {
                        LoginPrefs.incrementValidCode(RegisterActivity.this);
                        ToastUtils.createSuccessToast(RegisterActivity.this, responseObj.getMessage(), Toast.LENGTH_SHORT, true).show();
                    } else {
                        // Resetting the countdown on failure lets the user tap for a new code
                        // right away instead of waiting out the timer.
                        countdownView.reset();
                        // A server message containing the phrase "系统开小差" is replaced by a toast
                        // saying the number is already registered; any other failure message is
                        // shown as received.
                        if (responseObj.getMessage().contains("系统开小差")) {
                            ToastUtils.createErrorToast(RegisterActivity.this, "该号码已经注册过了", Toast.LENGTH_SHORT, true).show();
                        } else {
                            ToastUtils.createErrorToast(RegisterActivity.this, responseObj.getMessage(), Toast.LENGTH_SHORT, true).show();
                        }
                    }
                    break;

                case 104:
                    if (responseObj.getCode() == 10000) {
                        // The casts expect the result map to hold String, Integer and Boolean
                        // values under these keys; a different type there throws
                        // ClassCastException.
                        Map<String, Object> result = responseObj.getResult();
                        String token = (String) result.get("token");
                        String phoneNumber = (String) result.get("phone_number");
                        int userId = (int) result.get("user_id");
                        int organizationId = (int) result.get("organization_id");
                        String invitationCode = (String) result.get("invite_code");
                        boolean isBind = (boolean) result.get("bind_status");
                        // The login fields are written to preferences before the follow-up request
                        // goes out, so they are already stored when that request's reply arrives.
                        saveLoginInfo(token, phoneNumber, invitationCode, userId, organizationId, isBind);
                        JSONObject json = new JSONObject();
                        json.put("mac_address", DeviceUtils.getUmid(RegisterActivity.this));
                        json.put("is_login", true);
                        json.put("user_id", userId);
                        json.put("organization_id", organizationId);
                        // The request carries the device id, a logged-in flag and the ids just
                        // returned, and it gets resultHandler, so its reply is handled in this
                        // same switch.
                        ServerApi.getInstance().checkOrganizationValid(json.toJSONString(), resultHandler, RegisterActivity.this);
                        ToastUtils.createSuccessToast(RegisterActivity.this, responseObj.getMessage(), Toast.LENGTH_SHORT, true).show();
                    } else {
                        ToastUtils.createErrorToast(RegisterActivity.this, responseObj.getMessage(), Toast.LENGTH_SHORT, true).show();
                    }
                    break;

                case 107:
                    if (responseObj.getCode() == 10000) {
                        // Each value is cast to a boxed type and passed straight to LoginPrefs.
                        LoginPrefs.setHasExpire(RegisterActivity.this, (Boolean) responseObj.getResult().get("has_expire"));
                        LoginPrefs.setExpireDate(RegisterActivity.this, (String) responseObj.getResult().get("export_date"));
                        LoginPrefs.setHasPay(RegisterActivity.this, (Boolean) responseObj.getResult().get("vip_is_bought"));
                        LoginPrefs.setScore(RegisterActivity.this, (Integer) responseObj.getResult().get("integral"));
                        LoginPrefs.setBindStatus(RegisterActivity.this, (Boolean) responseObj.getResult().get("bind_status"));
                        PhoneUtils.setDataChangedResult(RegisterActivity.this);
                        Intent intent = new Intent();
                        // MainActivity is started without calling finish(), so this screen stays
                        // on the back stack.
                        intent.setClass(RegisterActivity.this, MainActivity.class);
                        startActivity(intent);
                    } else {
                        ToastUtils.createErrorToast(RegisterActivity.this, responseObj.getMessage(), Toast.LENGTH_SHORT, true).show();
                    }
                    break;
            }
        }
    };

    /**
     * 重新启用注册按钮
     */
    private Handler buttonEnableHandler = new Handler() {
        // Runs on the main thread when attemptRegister's delayed runnable posts a message, turning
        // the submit button back on.
        @Override
        public void handleMessage(Message msg) {
            submitButton.setEnabled(true);
        }
    };


    private EditText phoneNumberInput;

    private EditText verifyCodeInput;

    private CountdownView countdownView;

    private EditText passwordInput;

    private EditText repeatPasswordInput;

    private CheckBox agreeCheckBox;

    private TextView submitButton;

    /**
     * 是否已经超出最大MAC地址数了
     */
    private boolean macLimitReached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.register_title);
        this.phoneNumberInput = (EditText) findViewById(R.id.etPhoneNumber);
        this.verifyCodeInput = (EditText) findViewById(R.id.etCode);
        this.countdownView = (CountdownView) findViewById(R.id.countdown);
        this.passwordInput = (EditText) findViewById(R.id.etPassNew);
        this.repeatPasswordInput = (EditText) findViewById(R.id.etPassRepeat);
        this.submitButton = (TextView) findViewById(R.id.btnOk);
        this.agreeCheckBox = (CheckBox) findViewById(R.id.checkBox);
        // Called at creation so this device's id is recorded in a free slot as soon as the screen
        // opens, before any code is requested.
        checkMacAddress();
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        countdownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-running the slot check on every tap keeps macLimitReached current for the
                // gate below.
                checkMacAddress();
                if (PhoneUtils.isMobileNumber(phoneNumberInput.getText().toString())) {
                    // Sends only while the stored count is at most 8 and the device limit has not
                    // been hit; for example, a count of 8 still sends, but 9 shows the support
                    // dialog.
                    if (LoginPrefs.getTotalValidCode(RegisterActivity.this) <= 8 && !macLimitReached) {//验证码发送次数未超限且设备未超出MAC地址数
                        JSONObject json = new JSONObject();
                        json.put("phone_number", phoneNumberInput.getText().toString());
                        json.put("mac_address", DeviceUtils.getUmid(RegisterActivity.this));
                        json.put("sms_type", 1);//1为注册
                        ServerApi.getInstance().verifyCode(json.toJSONString(), resultHandler, RegisterActivity.this);
                    } else {
                        showServiceDialog();
                    }
                } else {
                    countdownView.reset();
                    ToastUtils.createWarningToast(RegisterActivity.this, "手机号码输入不正确！", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhoneUtils.hideSoftInput(RegisterActivity.this);
                // The fast-click guard drops repeated taps; attemptRegister also disables the
                // button for three seconds after a valid submit.
                if (PhoneUtils.isNotFastClick()) {
                    attemptRegister();
                }
            }
        });
        findViewById(R.id.tvService).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // 用户协议
                    Intent intent = new Intent(RegisterActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://app.example/static/html/service_se.html");
                    intent.putExtra("Title", getResources().getString(R.string.about_service));
                    // Both the terms and the privacy page open WebActivity with the same request
                    // code, passing the page address and title as extras.
                    startActivityForResult(intent, 104);
                }
            }
        });
        findViewById(R.id.tvPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // 隐私政策
                    Intent intent = new Intent(RegisterActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://app.example/static/html/privacy_se.html");
                    intent.putExtra("Title", getResources().getString(R.string.about_privacy));
                    startActivityForResult(intent, 104);
                }
            }
        });
    }

    /**
     * 检查MAC地址
     */
    private void checkMacAddress() {
        // Four string slots act as a small device registry; the flag is cleared first and set
        // again only by a filled fourth slot or a new id with the first three slots taken.
        macLimitReached = false;
        SysPassDao sysPassDao = new SysPassDao(this);
        String macAddress4 = sysPassDao.getPass("MAC4");
        // A filled fourth slot is final: once a limit has been recorded, every later call returns
        // true right away without reading the other slots.
        if (!macAddress4.isEmpty()) {
            macLimitReached = true;
            return;
        }
        String macAddress1 = sysPassDao.getPass("MAC1");
        String macAddress2 = sysPassDao.getPass("MAC2");
        String macAddress3 = sysPassDao.getPass("MAC3");
        String newMacAddress = DeviceUtils.getUmid(this);
        // Fills the first empty slot unless the current id is already stored. For example, with
        // MAC1=A, MAC2 empty and current id B, B goes into MAC2; with A, B, C stored and current
        // id D, the limit is reached.
        if (macAddress1.isEmpty()) {
            sysPassDao.savePass("MAC1", newMacAddress);
        } else if (!macAddress1.equals(newMacAddress)) {
            if (macAddress2.isEmpty()) {
                sysPassDao.savePass("MAC2", newMacAddress);
            } else if (!macAddress2.equals(newMacAddress)) {
                if (macAddress3.isEmpty()) {
                    sysPassDao.savePass("MAC3", newMacAddress);
                } else if (!macAddress3.equals(newMacAddress)) {
                    macLimitReached = true;
                }
            }
        }
        if (macLimitReached) {
            // Storing the id that went over the limit in the fourth slot makes the limit stick on
            // every later call.
            sysPassDao.savePass("MAC4", newMacAddress);
        }
    }

    /**
     * 注册的尝试
     */
    private void attemptRegister() {
        // The checks run in order and each returns after its warning toast, so only the first
        // problem found is reported.
        if (!agreeCheckBox.isChecked()) {
            ToastUtils.createWarningToast(this, "请阅读用户协议和隐私政策并勾选！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (!PhoneUtils.isMobileNumber(phoneNumberInput.getText().toString())) {
            ToastUtils.createWarningToast(this, "请输入正确的手机号码！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        // The code must be exactly six characters; five or seven are both rejected.
        if (verifyCodeInput.getText().toString().length() != 6) {
            ToastUtils.createWarningToast(this, "请输入验证码！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        // This check and the next one only reject values shorter than six characters.
        if (passwordInput.getText().toString().length() < 6) {
            ToastUtils.createWarningToast(this, "请输入密码，长度需要6~18位！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (repeatPasswordInput.getText().toString().length() < 6) {
            ToastUtils.createWarningToast(this, "请重复输入密码，长度需要6~18位！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        // Runs only after both lengths pass, so a mismatch message always refers to two values of
        // valid length.
        if (!passwordInput.getText().toString().equals(repeatPasswordInput.getText().toString())) {
            ToastUtils.createWarningToast(this, "两次输入密码不一致！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        // Disables submit for 3000 ms; the runnable then messages buttonEnableHandler, which turns
        // it back on whether or not the server has replied.
        submitButton.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                buttonEnableHandler.sendEmptyMessage(0);
            }
        }, 3000);
        JSONObject json = new JSONObject();
        json.put("phone_number", phoneNumberInput.getText().toString());
        json.put("password", passwordInput.getText().toString());
        json.put("valid_code", verifyCodeInput.getText().toString());
        // The device info object from PhoneUtils is nested in the request body alongside the
        // phone, password and code.
        json.put("device_info", PhoneUtils.buildDeviceInfoJson(this));
        ServerApi.getInstance().registerWithPhone(json.toJSONString(), resultHandler, this);
    }

    /**
     * 显示“联系客服”通知
     */
    private void showServiceDialog() {
        // The dialog cannot be dismissed by back or outside taps, so the user must pick one of its
        // two buttons.
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("短信验证码获取超频\n您没有收到短信吗？如果没有收到，请联系我们客服帮您处理");
        builder.setCancelable(false);
        builder.setPositiveButton("打电话", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:000-00000000");
                intent.setData(data);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 保存身份信息持久化数据至本地文件
     */
    private void saveLoginInfo(String token, String phoneNumber, String invitationCode, int userId, int organizationId, boolean isBind) {
        // Writes to the private "login" preferences file; apply() updates the in-memory values at
        // once and writes to disk in the background.
        SharedPreferences pref = getSharedPreferences("login", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token", token);
        editor.putString("phoneNumber", phoneNumber);
        editor.putInt("userId", userId);
        editor.putString("invitationCode", invitationCode);
        editor.putBoolean("bindStatus", isBind);
        editor.putBoolean("hasLogin", true);
        editor.putInt("organizationId", organizationId);
        editor.apply();
    }
}
