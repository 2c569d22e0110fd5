/*
 * Runs the About screen: it shows the app version and links to an app-store page, the phone
 * dialer, several web documents opened in WebActivity, and an update check. Each click handler is
 * gated by PhoneUtils.isNotFastClick. checkUpdate shows a blocking loading dialog and starts a
 * worker thread that calls ServerApi.updateAppVersion with updateHandler. The handler then closes
 * the dialog and acts on the message code. The dialog field is shared between checkUpdate, which
 * creates it, and the handler, which dismisses it.
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.jalnevio.se.requestBean.ResultBean;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.net.ServerApi;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;
import app.util2.UpdateChecker;

public class AboutActivity extends AppCompatActivity {

    private FloatingActionButton supportFab;

    private LoadingDialog loadingDialog;

    /**
     * Created while the activity is being constructed, so this Handler is bound to the main
     * thread's Looper, and handleMessage runs on the UI thread even though the request is made
     * from a worker thread. The dialog is dismissed before the code is inspected, so any message,
     * including an unknown code, closes it.
     */
    private final Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (loadingDialog != null)
                loadingDialog.dismiss();
            Bundle bundle = msg.getData();
            // Code 101 carries a JSON reply under "result". A ResultBean code of 10000 means
            // success, and its "app_version" entry is passed on to UpdateChecker. Any other code
            // shows the server message. Codes 999 and 998 are connection failure and timeout.
            if(msg.what == 101){
                String result = bundle.getString("result");
                ResultBean resultBean = JSON.parseObject(result, ResultBean.class);
                int code = resultBean.getCode();
                if(code == 10000){
                    // The cast requires "app_version" to be stored as a String in the result map;
                    // a different type throws ClassCastException here.
                    String version = (String) resultBean.getResult().get("app_version") ;
                    UpdateChecker.checkVersion(AboutActivity.this, version, true);
                }
                else{
                    ToastUtils.createErrorToast(AboutActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            }
            else if(msg.what == 999){
                ToastUtils.createErrorToast(AboutActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            }
            else if (msg.what == 998) {
                ToastUtils.createErrorToast(AboutActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.mine_about);

        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        tvVersion.setText(PhoneUtils.getAppVersionName(this));

        supportFab = (FloatingActionButton) findViewById(R.id.fabSupport);

        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick())
                    finish();
            }
        });

        supportFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    // A market: URI needs an installed store app to handle it; without one,
                    // ActivityNotFoundException is caught and the click does nothing.
                    try {
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {

                    }
                }
            }
        });

        findViewById(R.id.layPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // ACTION_DIAL only opens the dialer with the number filled in and does not
                    // place the call, so no call permission is needed.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:010-12345678"));
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.layOtherApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // The brand is lowercased so "HUAWEI" and "huawei" both match, but the channel
                    // check is case-sensitive. Only a channel containing "Other" on a Huawei
                    // device gets the web download page; every other case gets the store link.
                    String sChannel = PhoneUtils.getMetaDataString(AboutActivity.this,"UMENG_CHANNEL");
                    String deviceBrand = Build.BRAND.toLowerCase();
                    if (sChannel.contains("Other") && deviceBrand.equals("huawei")) {
                        Uri uri = Uri.parse("https://m.company.example/app_download.html");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.example.mvc"));
                            startActivity(intent);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });

        findViewById(R.id.layPrivacySimple).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // WebActivity reads the page from the "Url" extra and its heading from
                    // "Title". All four document links use request code 104.
                    Intent intent = new Intent(AboutActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://m.company.example/privacy_simple_se.html");
                    intent.putExtra("Title", AboutActivity.this.getResources().getString(R.string.about_privacy_simple));
                    startActivityForResult(intent, 104);
                }
            }
        });

        findViewById(R.id.layPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(AboutActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://cc.company.example/static/html/privacy_se.html");
                    intent.putExtra("Title", AboutActivity.this.getResources().getString(R.string.about_privacy));
                    startActivityForResult(intent, 104);
                }
            }
        });

        findViewById(R.id.layInfoSDK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(AboutActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://m.company.example/privacy_se_sdk.html");
                    intent.putExtra("Title", AboutActivity.this.getResources().getString(R.string.about_privacy_sdk));
                    startActivityForResult(intent, 104);
                }
            }
        });

        findViewById(R.id.layInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(AboutActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://m.company.example/info_se.html");
                    intent.putExtra("Title", AboutActivity.this.getResources().getString(R.string.about_privacy_info));
                    startActivityForResult(intent, 104);
                }
            }
        });

        findViewById(R.id.layService).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(AboutActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://cc.company.example/static/html/service_se.html");
                    intent.putExtra("Title", AboutActivity.this.getResources().getString(R.string.about_service));
                    startActivityForResult(intent, 104);
                }
            }
        });

        findViewById(R.id.layUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    checkUpdate();
                }
            }
        });

    }

    /**
     * The dialog is not cancelable, so it stays up until updateHandler receives a message. Each
     * call creates a new dialog and overwrites the field.
     */
    private void checkUpdate() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setMessage("正在获取新版本");
        loadingDialog = builder.create();
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // The server call runs on a new thread so it does not block the UI thread; its outcome
        // comes back only as a Message posted to updateHandler.
        new Thread() {
            public void run() {
                ServerApi.getInstance().updateAppVersion(updateHandler, AboutActivity.this);
            }
        }.start();
    }

}
