/*
 * Collects a six-character invite code, asks the user to confirm it in a MessageDialog and submits
 * it through ServerApi, with mHandler as the reply target. mHandler parses every reply into a
 * ResultBean and branches on the message what value. A successful 112 shows a reward toast, marks
 * data changed and calls refreshMembership. A 107 reply stores membership fields in LoginPrefs and
 * closes the activity whether or not it succeeded. Server code 10000 means success; any other code
 * shows the server's message.
 */
package com.jalnevio.se;

import app.loading.MessageDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.se.requestBean.ResultBean;

import app.net.ServerApi;
import app.util2.DeviceUtils;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

public class BindCodeActivity extends AppCompatActivity {
    private EditText codeInput;
    private View okButton;
    private View cancelButton;
    /**
     * Opens ShowTipActivity, passing a mipmap resource id under the ImageSrcId extra.
     */
    private View tipButton;

    private void setupClickListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(BindCodeActivity.this, ShowTipActivity.class);
                intent.putExtra("ImageSrcId", R.mipmap.tip_share);
                startActivity(intent);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick())
                    showBindConfirmDialog();
            }
        });
    }

    private void initViews() {
        codeInput = (EditText)findViewById(R.id.etContent);
        okButton = findViewById(R.id.tvOk);
        cancelButton = findViewById(R.id.tvCancel);
        tipButton = findViewById(R.id.tvMark);
    }

    /**
     * Sends a JSON body with the single key invite_code. The result comes back later as a message
     * on mHandler, not as a return value.
     */
    private void bindInviteCode(String inviteCode, DialogInterface dialogInterface, int i) {
        JSONObject jsonData = new JSONObject();
        jsonData.put("invite_code", inviteCode);
        ServerApi.getInstance().submitInviteCode(jsonData.toJSONString(), mHandler, this);
    }

    /**
     * Sends the device id from DeviceUtils.getUmid along with the login flag, user id and
     * organization id stored in LoginPrefs, so the request reflects whatever LoginPrefs holds at
     * call time.
     */
    private void refreshMembership() {
        JSONObject jsonData = new JSONObject();
        jsonData.put("mac_address", DeviceUtils.getUmid(this));
        jsonData.put("is_login", LoginPrefs.getHasLogin(this));
        jsonData.put("user_id", LoginPrefs.getUserId(this));
        jsonData.put("organization_id", LoginPrefs.getOrganizationId(this));
        ServerApi.getInstance().checkOrganizationValid(jsonData.toJSONString(), mHandler, this);
    }

    private void showBindConfirmDialog() {
        // The checks run in order and stop at the first failure: empty, length not exactly 6, then
        // equal to the user's own invitation code. For example, " 12345 " trims to "12345", which
        // is not empty but has length 5, so the length warning shows and no dialog opens.
        final String code = codeInput.getText().toString().trim();
        if(code.isEmpty()) {
            ToastUtils.createWarningToast(this, "请输入邀请码！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        if(code.length() != 6) {
            ToastUtils.createWarningToast(this, "邀请码长度为6位！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        String inviteCode = LoginPrefs.getInvitationCode(this);
        if(inviteCode.equals(code)) {
            ToastUtils.createWarningToast(this, "您不能填写自己的邀请码！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("是否确认绑定邀请码“" + code + "”？");
        // The lambda captures the trimmed code, so the value sent is the one shown in the dialog
        // even if the field changes meanwhile.
        builder.setPositiveButton("确认", (dialogInterface, i) ->
                bindInviteCode(code, dialogInterface, i));

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        MessageDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Created during field initialization, so the no-argument Handler binds to the main thread's
     * Looper. handleMessage therefore runs on the UI thread, where it can show toasts and call
     * finish.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final Bundle b = msg.getData();
            final String strResult = b.getString("result");
            // Every what value is expected to carry its reply under the "result" key. The reply is
            // parsed before the switch, and a what value with no case is ignored after parsing.
            final ResultBean rb = JSON.parseObject(strResult, ResultBean.class);
            switch(msg.what) {
                case 107:
                    if(rb.getCode() == 10000) {
                        // Each field is cast straight to Boolean, Integer or String and unboxed,
                        // so a missing key or a value of another type throws instead of being
                        // skipped.
                        boolean hasExpire = ((Boolean) rb.getResult().get("has_expire")).booleanValue();
                        LoginPrefs.setHasExpire(BindCodeActivity.this, hasExpire);
                        LoginPrefs.setExpireDate(BindCodeActivity.this,
                                (String) rb.getResult().get("export_date"));
                        LoginPrefs.setHasPay(BindCodeActivity.this,
                                ((Boolean) rb.getResult().get("vip_is_bought")).booleanValue());
                        LoginPrefs.setScore(BindCodeActivity.this,
                                ((Integer)rb.getResult().get("integral")).intValue());
                        LoginPrefs.setBindStatus(BindCodeActivity.this,
                                ((Boolean)rb.getResult().get("bind_status")).booleanValue());
                    } else {
                        ToastUtils.createErrorToast(BindCodeActivity.this, rb.getMessage(),
                                Toast.LENGTH_SHORT, true).show();
                    }

                    // Runs after both branches, so the activity closes even when the refresh
                    // failed.
                    finish();
                    break;
                case 112:
                    if(rb.getCode() == 10000) {
                        ToastUtils.createSuccessToast(BindCodeActivity.this, "您已成功赚取1天会员时间！",
                                Toast.LENGTH_SHORT, true).show();
                        // Marks the data-changed result before refreshing, so it is set even if
                        // the refresh reply later fails.
                        PhoneUtils.setDataChangedResult(BindCodeActivity.this);
                        refreshMembership();
                    } else {
                        ToastUtils.createErrorToast(BindCodeActivity.this, rb.getMessage(),
                                Toast.LENGTH_SHORT, true).show();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_code);

        initViews();
        setupClickListeners();
    }
}
