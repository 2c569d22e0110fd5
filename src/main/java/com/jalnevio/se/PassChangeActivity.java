/*
 * Collects the old, new and repeated passwords, checks them locally and sends a change request on
 * a worker thread through ServerApi, which reports back by sending a Message to messageHandler.
 * The loading dialog is created before the thread starts and is dismissed first in the handler for
 * every message. Message code 101 carries a JSON result parsed into ResultBean; codes 999 and 998
 * show error toasts, and 997 sends the user back to login.
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;
import app.net.ServerApi;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.se.requestBean.ResultBean;

public class PassChangeActivity extends AppCompatActivity {

    private EditText oldPassInput;
    private EditText newPassInput;
    private EditText repeatPassInput;
    private TextView submitButton;

    private LoadingDialog progressDialog;

    /**
     * Handler() with no looper binds to the thread that constructs the activity, the main thread,
     * so the toasts and finish() here run on the UI thread.
     */
    private final Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            // For code 101, a result code of 10000 shows the server message as success and closes
            // the screen; any other code shows the same message as an error and keeps the form
            // open.
            if (msg.what == 101) {
                ResultBean resultBean = JSON.parseObject(msg.getData().getString("result"), ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    ToastUtils.createSuccessToast(PassChangeActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                    finish();
                    return;
                }
                ToastUtils.createErrorToast(PassChangeActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
            } else if (msg.what == 999) {
                ToastUtils.createErrorToast(PassChangeActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) {
                ToastUtils.createErrorToast(PassChangeActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 997) {
                // Code 997 clears the login flag, copies the mac expire date into the expire date
                // and opens LoginActivity without finishing this screen.
                LoginPrefs.setHasLogin(PassChangeActivity.this, Boolean.FALSE);
                LoginPrefs.setExpireDate(PassChangeActivity.this, LoginPrefs.getMacExpireDate(PassChangeActivity.this));
                ToastUtils.createErrorToast(PassChangeActivity.this, "请重新登录！", 1, true).show();
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    private void submitPasswordChange() {
        // Every space is removed, not only at the ends, so "ab c" becomes "abc"; checks then run
        // in order: old empty, new empty, repeat empty, then new and repeat must match exactly.
        final String oldPassword = oldPassInput.getText().toString().replaceAll(" ", "");
        final String newPassword = newPassInput.getText().toString().replaceAll(" ", "");
        final String confirmPassword = repeatPassInput.getText().toString().replaceAll(" ", "");
        if (oldPassword.isEmpty()) {
            ToastUtils.createWarningToast(this, "请输入原登录密码！", Toast.LENGTH_SHORT, true).show();
        } else if (newPassword.isEmpty()) {
            ToastUtils.createWarningToast(this, "请输入需要设置的新密码！", Toast.LENGTH_SHORT, true).show();
        } else if (confirmPassword.isEmpty()) {
            ToastUtils.createWarningToast(this, "请再次输入需要设置的新密码！", Toast.LENGTH_SHORT, true).show();
        } else if (confirmPassword.equals(newPassword)) {
            LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(this);
            loadBuilder.setMessage("正在修改密码");
            // progressDialog is assigned before the request starts because messageHandler
            // dismisses it on every reply.
            progressDialog = loadBuilder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
            new Thread() {
                @Override
                public void run() {
                    // The request body carries old_password, new_password and confirm_password and
                    // is sent as a JSON string.
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("old_password", oldPassword);
                    jSONObject.put("new_password", newPassword);
                    jSONObject.put("confirm_password", confirmPassword);
                    ServerApi.getInstance().modifyPassword(jSONObject.toJSONString(), messageHandler, PassChangeActivity.this);
                }
            }.start();
        } else {
            ToastUtils.createWarningToast(this, "两次输入的新密码需要一致！", Toast.LENGTH_SHORT, true).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_change);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.mine_pass);
        oldPassInput = (EditText) findViewById(R.id.etPassOld);
        newPassInput = (EditText) findViewById(R.id.etPassNew);
        repeatPassInput = (EditText) findViewById(R.id.etPassRepeat);
        submitButton = (TextView) findViewById(R.id.btnOk);
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden on every tap, before the fast-click check decides whether
                // to submit.
                PhoneUtils.hideSoftInput(PassChangeActivity.this);
                if (PhoneUtils.isNotFastClick()) {
                    submitPasswordChange();
                }
            }
        });
    }
}
