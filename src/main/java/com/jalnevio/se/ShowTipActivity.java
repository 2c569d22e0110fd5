/*
 * Shows a tip image with up to two action buttons, all configured from intent extras. ImageSrcId
 * picks the image, Event picks the primary button's label and action, and Event2 can reveal and
 * configure the secondary button. A missing or empty Event hides the primary button, while an
 * unrecognised Event leaves it with the layout's own text and no listener. Event2 is handled after
 * Event, so it can hide the primary button or replace the secondary button that EventShare sets
 * up.
 */
package com.jalnevio.se;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.callpopup.CallRecordStore;
import app.util2.BitmapUtil;
import app.util2.CallRecordFinder;
import util.FileOpener;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.WxShare;

/**
 * <h2>显示提示信息界面</h2>
 */
public class ShowTipActivity extends AppCompatActivity {

    /**
     * Its image comes from ImageSrcId, or from the device brand for EventBackground.
     */
    private ImageView contentImage;
    private TextView primaryButton;
    /**
     * Shown only for EventShare or when Event2 is present.
     */
    private TextView secondaryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置视图
        this.setContentView(R.layout.activity_show_tip);

        //从上一级别界面来的参数
        Intent intent = getIntent();
        // The default applies when the extra is absent; an explicit 0 skips setImageResource below
        // and keeps the layout's image.
        final int imageSrcId = intent.getIntExtra("ImageSrcId", R.mipmap.about_sologan);
        final String event = intent.getStringExtra("Event");
        final String WebUrl = intent.getStringExtra("WebUrl");
        final String WebTitle = intent.getStringExtra("WebTitle");
        // Read independently of Event and applied after all the Event branches.
        final String secondEvent = intent.getStringExtra("Event2");

        this.contentImage = (ImageView) this.findViewById(R.id.ivContent);
        this.primaryButton = (TextView) this.findViewById(R.id.tvDoEvent);
        this.secondaryButton = (TextView) this.findViewById(R.id.tvDoEvent2);

        //显示图片
        if (imageSrcId != 0)
            this.contentImage.setImageResource(imageSrcId);

        //点击关闭
        this.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //设置事件
        if (event != null && !event.isEmpty()) {
            //开启手机通话录音
            if (event.equals("EventSound")) {
                // Hands off to CallRecordFinder and then closes the tip.
                this.primaryButton.setText("开启手机通话录音");
                this.primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PhoneUtils.isNotFastClick()) {
                            CallRecordFinder.openCallRecordSettings(ShowTipActivity.this);
                            finish();
                        }
                    }
                });
            }
            //开启无障碍服务
            else if (event.equals("EventAccessibility")) {
                this.primaryButton.setText("开启无障碍服务");
                this.primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PhoneUtils.isNotFastClick()) {
                            // Opens the system accessibility settings in a new task and closes the
                            // tip.
                            Intent intentAccessiblity = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            intentAccessiblity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentAccessiblity);
                            finish();
                        }
                    }
                });
            }
            //浏览网页
            else if (event.equals("EventWeb")) {
                // WebTitle serves as both the button label and the page title passed to
                // WebActivity; the tip closes right after the page is started.
                this.primaryButton.setText(WebTitle);
                this.primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PhoneUtils.isNotFastClick()) {
                            Intent intent = new Intent(ShowTipActivity.this, WebActivity.class);
                            intent.putExtra("Url", WebUrl);
                            intent.putExtra("Title", WebTitle);
                            startActivityForResult(intent, 104);
                            finish();
                        }
                    }
                });
            }
            //添加客服微信
            else if (event.equals("EventCallError")) {
                // Written as soon as the screen is created with this event, before any tap and
                // whether or not one ever comes.
                CallRecordStore.setStringPref(ShowTipActivity.this, "Status", "Error");
                this.primaryButton.setText("添加客服微信");
                this.primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PhoneUtils.isNotFastClick()) {
                            PhoneUtils.copyWeChatAndOpen(ShowTipActivity.this);
                        }
                    }
                });
            }
            //推荐给朋友界面
            else if (event.equals("EventShare")) {
                // The invitation code is placed in this view so that it can later be rendered into
                // the shared image.
                TextView invitationCodeView = this.findViewById(R.id.tvInvitationCode);
                invitationCodeView.setText(LoginPrefs.getInvitationCode(this));
                this.primaryButton.setText("推荐给朋友");
                this.primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PhoneUtils.isNotFastClick()) {
                            //生成Bitmap
                            Bitmap src = BitmapFactory.decodeResource(getResources(), R.mipmap.share_template);
                            Bitmap img = BitmapUtil.fromView(invitationCodeView);
                            Bitmap newBitmap = BitmapUtil.drawOverlay(src, img, 136, 20);

                            WxShare.shareImageToWeChat(ShowTipActivity.this, newBitmap);
                        }
                    }
                });
                // The points-rules button opens a fixed page in WebActivity; an Event2 value
                // handled further down can replace its text and action.
                this.secondaryButton.setVisibility(View.VISIBLE);
                this.secondaryButton.setText("查看积分规则");
                this.secondaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PhoneUtils.isNotFastClick()) {
                            Intent intent = new Intent(ShowTipActivity.this, WebActivity.class);
                            intent.putExtra("Url", "https://m.company.example/h-nd-170.html");
                            intent.putExtra("Title", "积分活动规则");
                            ShowTipActivity.this.startActivity(intent);
                        }
                    }
                });
            }
            //立即登录
            else if (event.equals("EventLogin")) {
                primaryButton.setText("马上拥有您的特殊邀请码");
                this.primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PhoneUtils.isNotFastClick()) {
                            final Intent intent = new Intent();
                            intent.setClass(ShowTipActivity.this, LoginActivity.class);
                            // Opens LoginActivity for result with code 101 and leaves the tip open
                            // underneath.
                            ShowTipActivity.this.startActivityForResult(intent, 101);
                        }
                    }
                });
            }
            //允许后台运行
            else if (event.equals("EventBackground")) {
                //获取手机的品牌
                String brand = (android.os.Build.BRAND).toLowerCase();
                //设置手机提示图标
                if (brand.equals("huawei") || brand.equals("honor"))
                    this.contentImage.setImageResource(R.mipmap.tip_background_huawei);
                else if (brand.equals("xiaomi") || brand.equals("redmi"))
                    this.contentImage.setImageResource(R.mipmap.tip_background_xiaomi);
                else if (brand.equals("oppo"))
                    this.contentImage.setImageResource(R.mipmap.tip_background_oppo);
                else if (brand.equals("vivo"))
                    this.contentImage.setImageResource(R.mipmap.tip_background_vivo);
                else
                    this.contentImage.setImageResource(R.mipmap.tip_background_other);

                // The brand check above replaces any ImageSrcId image with a brand-specific guide,
                // and unmatched brands get the generic one. The button opens this app's details
                // page in system settings through a package: URI and closes the tip.
                primaryButton.setText("进入应用设置");
                this.primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PhoneUtils.isNotFastClick()) {
                            //进入应用详情设置
                            Uri packageURI = Uri.parse("package:com.jalnevio.se");
                            Intent intentSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            intentSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentSettings);
                            finish();
                        }
                    }
                });
            }
            //跳转到微信
            else if (event.equals("EventWechat")) {
                primaryButton.setText("跳转到微信操作");
                // Styled apart from the other events, with white text and the btn_file_green
                // background.
                primaryButton.setTextColor(this.getResources().getColor(R.color.white));
                primaryButton.setBackgroundResource(R.drawable.btn_file_green);
                this.primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the other buttons, this one has no fast-click gate; when the
                        // target package is not installed the tap does nothing, otherwise its
                        // launcher component starts in a new task and the tip stays open.
                        if (FileOpener.isAppInstalled(ShowTipActivity.this, "com.tencent.mm")) {
                            //打开微信APP
                            PackageManager packageManager = getPackageManager();
                            Intent packageIntent = packageManager.getLaunchIntentForPackage("com.tencent.mm");
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ComponentName componentName = packageIntent.getComponent();  // 获取打开wechat的activity
                            intent.setComponent(componentName);
                            startActivity(intent);
                        }
                    }
                });
            }
        } else {
            //没有事件，不显示按钮
            primaryButton.setVisibility(View.GONE);
        }

        // Any non-null Event2 shows the secondary button, even a value that neither branch
        // matches, which then keeps its layout or EventShare text and action.
        if (secondEvent != null) {
            this.secondaryButton.setVisibility(View.VISIBLE);
            // Hides the primary button whatever Event set, leaving only the settings shortcut;
            // unlike EventBackground, this does not close the tip.
            if (secondEvent.equals("Event2AppSetting")) {
                // 隐藏主按钮
                primaryButton.setVisibility(View.GONE);
                // 启用二级按钮
                this.secondaryButton.setText("查看APP的权限");
                this.secondaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PhoneUtils.isNotFastClick()) {
                            //进入应用详情设置
                            Uri packageURI = Uri.parse("package:com.jalnevio.se");
                            Intent intentSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            intentSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentSettings);
                        }
                    }
                });
            } else if (secondEvent.equals("Event2SoundHelp")) {
                // Opens a fixed help page in WebActivity and keeps the tip open.
                this.secondaryButton.setText("通话录音常见问题");
                this.secondaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (PhoneUtils.isNotFastClick()) {
                            Intent intent = new Intent(ShowTipActivity.this, WebActivity.class);
                            intent.putExtra("Url", "https://m.company.example/h-nd-80.html");
                            intent.putExtra("Title", "通话录音常见问题");
                            ShowTipActivity.this.startActivity(intent);
                        }
                    }
                });
            }
        }
    }
}
