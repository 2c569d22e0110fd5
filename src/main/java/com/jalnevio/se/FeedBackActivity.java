/*
 * Collects a feedback message plus a contact phone number and posts them as JSON through
 * ServerApi, whose reply arrives at messageHandler. For a logged-in user the stored number is used
 * and the phone field hidden; otherwise a typed number is required. The title bar's right-hand
 * button is repurposed to open past feedback and replies, and a share icon offers to pass the
 * local data file to FileOpener. A successful reply sets the new-feedback flag and closes the
 * screen.
 */
package com.jalnevio.se;

import app.database.DataPaths;
import app.loading.MessageDialog;
import app.net.ServerApi;
import util.FileOpener;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.se.requestBean.ResultBean;

import java.io.File;

/**
 * 用户反馈页面
 */
public class FeedBackActivity extends AppCompatActivity {
    //region UI
    private EditText contentEdit;
    /**
     * Read only when nobody is logged in; for a logged-in user it is filled in but its row is
     * hidden.
     */
    private EditText phoneEdit;
    private View listLayout;
    private ImageView shareImage;
    private TextView otherText;

    //endregion
    private String phoneNumber;

    private void initViews() {
        TextView textView;
        textView = findViewById(R.id.tvTitle);
        textView.setText(R.string.feedback_title);

        phoneEdit = findViewById(R.id.etPhoneNumber);
        contentEdit = findViewById(R.id.etContent);

        // Login state decides the phone source both here and in submitFeedback, which then reads
        // LoginPrefs instead of this field.
        if (LoginPrefs.getHasLogin(this)) {
            String phoneNumber = LoginPrefs.getPhoneNumber(this);
            phoneEdit.setText(phoneNumber);
            findViewById(R.id.layPhone).setVisibility(View.GONE);
        }

        // The title bar's right-side slot is made visible and relabelled so it acts as the button
        // for the feedback history.
        listLayout = findViewById(R.id.layRight);
        //查看历史反馈按钮
        listLayout.setVisibility(View.VISIBLE);

        shareImage = (ImageView) findViewById(R.id.ivRight);
        otherText = (TextView) findViewById(R.id.tvOther);
        otherText.setVisibility(View.VISIBLE);
        //设置查看历史反馈按钮样式及文字
        shareImage.setImageResource(R.mipmap.ic_feedback);
        otherText.setText("历史反馈及回复");
    }

    private void bindClickListeners() {

        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //退出当前窗口
                FeedBackActivity.this.finish();
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    submitFeedback();
                }
            }
        });
        //导出
        findViewById(R.id.ivShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    //本地数据文件
                    File file = new File(DataPaths.basePath + "se_data");
                    //询问是否发送
                    MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(FeedBackActivity.this);
                    builder.setMessage("是否发送本地数据文件给客服人员？");
                    // The send button passes the data file under DataPaths.basePath to
                    // FileOpener.openFile, with this activity as the context.
                    builder.setPositiveButton("发送微信", (dialog, which) -> shareFile(file, dialog, which));
                    builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }

            private void shareFile(File file, DialogInterface dialog, int which) {
                FileOpener.openFile(FeedBackActivity.this, file);
            }
        });

        listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent();
                    intent.setClass(FeedBackActivity.this, FeedBackReplyActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);

        initViews();
        bindClickListeners();
    }

    //region 反馈相关方法

    /**
     * 反馈提交
     */
    private void submitFeedback() {
        //获取手机号
        if (!LoginPrefs.getHasLogin(this)) {
            // Only emptiness is checked, so any non-empty text is sent as the phone number.
            if (phoneEdit.getText().toString().isEmpty()) {
                ToastUtils.createWarningToast(this, "请输入手机号码！", Toast.LENGTH_SHORT, true).show();
                return;
            } else {
                phoneNumber = phoneEdit.getText().toString();
            }
        } else {
            phoneNumber = LoginPrefs.getPhoneNumber(this);
        }

        //内容
        if (contentEdit.getText().toString().isEmpty()) {
            ToastUtils.createWarningToast(this, "请输入反馈内容！", Toast.LENGTH_SHORT, true).show();
            return;
        } else {
            // The payload keys are phone_number, user_id, organization_id and content, and the
            // content is sent exactly as typed, without trimming.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("phone_number", phoneNumber);
            jsonObj.put("user_id", LoginPrefs.getUserId(this));
            jsonObj.put("organization_id", LoginPrefs.getOrganizationId(this));
            jsonObj.put("content", contentEdit.getText().toString());
            String data = jsonObj.toJSONString();
            // The outcome comes back later as a Message on messageHandler rather than as a return
            // value, so nothing after this call sees the reply.
            ServerApi.getInstance().submitFeedback(data, messageHandler, this);
        }
    }

    /**
     * 访问服务器的后续操作
     */
    private final Handler messageHandler = new Handler() {
        // Dispatches on msg.what: 999 (connection failure) and 998 (timeout) show an error and
        // stop, 114 carries the server's JSON under the "result" key, and any other code is
        // ignored.
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            //网络连接错误
            if (msg.what == 999) {
                ToastUtils.createErrorToast(FeedBackActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
                return;
            } else if (msg.what == 998) {
                ToastUtils.createErrorToast(FeedBackActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
                return;
            }
            if (msg.what == 114) {
                String result = bundle.getString("result");
                ResultBean resultBean = JSON.parseObject(result, ResultBean.class);
                // Code 10000 means success, so the server's message is shown, the new-feedback
                // flag is set and the screen closes; any other code shows the server message and
                // leaves the form open for another try.
                if (resultBean.getCode() == 10000) {
                    ToastUtils.createSuccessToast(FeedBackActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    //将反馈提示修改为有回复
                    LoginPrefs.setFeedBackNew(FeedBackActivity.this, true);
                    //返回
                    FeedBackActivity.this.finish();
                } else {
                    ToastUtils.createErrorToast(FeedBackActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            }
        }
    };
    //endregion

}
