/*
 * Lets a user sign in with a phone number and password, then stores the session and account status
 * before closing. doLogin checks the inputs and asks for agreement to the terms if the checkbox is
 * unticked. It then shows a non-cancelable loading dialog and sends the request on a background
 * thread. The server layer reports back through the shared handler, and the message code picks the
 * branch. A successful login saves the session to the "login" preferences and sends a second
 * request with the same handler; only the message 107 branch finishes the activity, while close,
 * forgot-password, register and two document links sit beside this flow.
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;
import app.loading.MessageDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.se.requestBean.ResultBean;

import java.util.Map;

import app.net.ServerApi;
import app.util2.DeviceUtils;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

/**
 * 登录
 */
public class LoginActivity extends AppCompatActivity {

    private EditText phoneNumberEdit;
    private EditText passwordEdit;
    /**
     * Created anew on each login attempt in doLogin and dismissed by the handler when any message
     * arrives; null until the first attempt.
     */
    private LoadingDialog progressDialog;
    /**
     * Must be ticked before doLogin sends anything; the agreement dialog ticks it when the user
     * accepts.
     */
    private CheckBox agreeCheckBox;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        phoneNumberEdit = findViewById(R.id.etPhoneNumber);
        passwordEdit = findViewById(R.id.etPassword);
        agreeCheckBox = findViewById(R.id.checkBox);

        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is hidden on every tap, even one the fast-click guard then drops.
                PhoneUtils.hideSoftInput(LoginActivity.this);
                if (PhoneUtils.isNotFastClick()) {
                    finish();
                }
            }
        });

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PhoneUtils.hideSoftInput(LoginActivity.this);
                // Without this guard a double tap would start two login threads and two loading
                // dialogs, the second one replacing progressDialog.
                if (PhoneUtils.isNotFastClick()) {
                    doLogin();
                }
            }
        });

        findViewById(R.id.tvForget).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    openPassForget();
                }
            }
        });

        findViewById(R.id.tvRegister).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    openRegister();
                }
            }
        });

        findViewById(R.id.tvService).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://cc.app.example/static/html/service_se.html");
                    intent.putExtra("Title", getResources().getString(R.string.about_service));
                    // Both document pages use request code 104, and onActivityResult only passes
                    // results to the superclass, so returning from them triggers nothing here.
                    startActivityForResult(intent, 104);
                }
            }
        });

        findViewById(R.id.tvPrivacy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://cc.app.example/static/html/privacy_se.html");
                    intent.putExtra("Title", getResources().getString(R.string.about_privacy));
                    startActivityForResult(intent, 104);
                }
            }
        });
    }

    private void openPassForget() {
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, PassForgetActivity.class);
        startActivity(intent);
    }

    private void doLogin() {
        // All spaces are removed, not just the ends trimmed, so "138 0013 8000" becomes
        // "13800138000"; the password loses its spaces the same way.
        String phoneNumber = phoneNumberEdit.getText().toString().replaceAll(" ", "");
        String password = passwordEdit.getText().toString().replaceAll(" ", "");
        if (phoneNumber.isEmpty()) {
            ToastUtils.createWarningToast(this, "请输入您的账号！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (password.isEmpty()) {
            ToastUtils.createWarningToast(this, "请输入您的密码！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        // This check runs after the empty-field checks, so the dialog appears only once both
        // fields hold text; accepting it calls doLogin again, which re-reads both fields.
        if (!agreeCheckBox.isChecked()) {
            showAgreementDialog();
            return;
        }
        LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(LoginActivity.this);
        loadBuilder.setMessage("正在登录");
        progressDialog = loadBuilder.create();
        // Not cancelable, so the screen stays blocked until the handler receives a message and
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The request runs off the main thread; phoneNumber and password are effectively final
        // locals captured by the anonymous class, and results come back only through handler.
        new Thread() {

            @Override
            public void run() {
            JSONObject content = new JSONObject();
            content.put("phone_number", phoneNumber);
            content.put("password", password);
            // The device identifier from DeviceUtils is sent under the key mac_address.
            content.put("mac_address", DeviceUtils.getUmid(LoginActivity.this));
            ServerApi.getInstance().login(content.toString(), handler, LoginActivity.this);
        }

        }.start();
    }

    private void openRegister() {
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, RegisterActivity.class);
        startActivity(intent);
    }

    private void showAgreementDialog() {
        MessageDialog.MessageDialogBuilder dialogBuilder = new MessageDialog.MessageDialogBuilder(this);
        dialogBuilder.setTitle("用户协议和隐私政策");
        dialogBuilder.setMessage("已阅读并同意《用户协议》和《隐私政策》？");
        dialogBuilder.setPositiveButton("同意", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ticking the box first is what lets the repeated doLogin pass its agreement check
                // instead of reopening this dialog.
                agreeCheckBox.setChecked(true);
                doLogin();
            }
        });
        dialogBuilder.setNegativeButton("不同意", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.create().show();
    }

    /**
     * 保存登录信息
     *
     * @param token            登录令牌
     * @param phoneNumber      手机号码
     * @param invitationCode   邀请码
     * @param userId           用户编号
     * @param organizationId   组织机构编号
     * @param bind_status      绑定状态
     */
    private void saveLoginPreferences(String token, String phoneNumber, String invitationCode, int userId, int organizationId, boolean bind_status) {
        // Writes to the private "login" preferences file; apply updates the in-memory values at
        // once and writes to disk in the background.
        SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("token", token);
        editor.putString("phoneNumber", phoneNumber);
        editor.putInt("userId", userId);
        editor.putString("invitationCode", invitationCode);
        editor.putBoolean("bindStatus", bind_status);
        editor.putBoolean("hasLogin", true); //是否已经登录
        editor.putInt("organizationId", organizationId);
        editor.apply();
    }

    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there and can touch dialogs and toasts; replies to both the login and the follow-up request
     * arrive here.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissal happens first for every message code, and any exception from it is
            // swallowed so the reply is still processed.
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
            }

            Bundle bundle = msg.getData();
            String result = bundle.getString("result");
            // The reply body is read from the bundle key "result" and parsed as JSON into a
            // ResultBean.
            ResultBean resultBean = JSON.parseObject(result, ResultBean.class);
            if (msg.what == 100) { //服务器返回登录结果
                // Only code 10000 leads to saving the session; any other code shows the server's
                // message and leaves the user on this screen to retry.
                if (resultBean.getCode() == 10000) {
                    Map<String, Object> map = resultBean.getResult();
                    final String token = (String) map.get("token");
                    final String phoneNumber = (String) map.get("phone_number");
                    // These casts rely on the parsed map holding Integer and Boolean objects for
                    // these keys.
                    int userId = (Integer) map.get("user_id");
                    int organizationId = (Integer) map.get("organization_id");
                    final String invitationCode = (String) map.get("invite_code");
                    boolean bind_status = (boolean) map.get("bind_status");
                    saveLoginPreferences(token, phoneNumber, invitationCode, userId, organizationId, bind_status);
                    JSONObject content = new JSONObject();
                    content.put("mac_address", DeviceUtils.getUmid(LoginActivity.this));
                    content.put("is_login", true);
                    content.put("user_id", userId);
                    content.put("organization_id", map.get("organization_id"));
                    // The follow-up request reuses this handler, so its reply comes back into this
                    // method under another message code; no loading dialog is shown while it runs.
                    ServerApi.getInstance().checkOrganizationValid(content.toJSONString(), handler, LoginActivity.this);

                } else {
                    ToastUtils.createErrorToast(LoginActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                }

            } else if (msg.what == 107) {
                // Copies the account status fields from the reply into LoginPrefs; the expiry date
                // is read from the key export_date.
                LoginPrefs.setHasExpire(LoginActivity.this, (boolean) resultBean.getResult().get("has_expire"));
                LoginPrefs.setExpireDate(LoginActivity.this, (String) resultBean.getResult().get("export_date"));
                LoginPrefs.setHasPay(LoginActivity.this, (boolean) resultBean.getResult().get("vip_is_bought"));
                LoginPrefs.setScore(LoginActivity.this, (Integer) resultBean.getResult().get("integral"));//积分
                LoginPrefs.setBindStatus(LoginActivity.this, (boolean) resultBean.getResult().get("bind_status"));
                // The activity closes only in this branch, after both replies have been handled,
                // and setDataChangedResult is called before finish.
                PhoneUtils.setDataChangedResult(LoginActivity.this);
                finish();
            } else if (msg.what == 999) { //连接失败
                // Connection failure and timeout only show a toast; the dialog is already
                // dismissed, so the user can tap login again.
                ToastUtils.createErrorToast(LoginActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) { //连接超时
                ToastUtils.createErrorToast(LoginActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            }
        }
    };

}
