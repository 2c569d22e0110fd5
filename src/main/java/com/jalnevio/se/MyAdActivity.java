/*
 * Shows a promotional screen with a title and a remote image, plus a button that sends the user to
 * download another app. The download target depends on the install channel read from manifest
 * metadata and on the device brand.
 */
package com.jalnevio.se;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.util2.PhoneUtils;

/**
 * 广告宣传
 */
public class MyAdActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_ad);
        initViews();
        setupListeners();
    }

    @SuppressWarnings("ConstantConditions")
    private void setupListeners() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tvDownloadOther).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    String channel = PhoneUtils.getMetaDataString(MyAdActivity.this, "UMENG_CHANNEL");
                    String brand = android.os.Build.BRAND;
                    // Lower-casing lets "HUAWEI" or "Huawei" match; the channel test is a
                    // case-sensitive substring check, so "OtherStore" matches but "other" does
                    // not.
                    brand = brand.toLowerCase();
                    if (channel.contains("Other") && brand.equals("huawei")) {//其他渠道的华为设备
                        Uri uri = Uri.parse("https://m.app.example/app_download.html");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else {
                        // If no installed app handles the market: link, startActivity throws and
                        // the exception is ignored, so the tap does nothing.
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
    }

    @SuppressWarnings("ConstantConditions")
    private void initViews() {
        ((TextView) findViewById(R.id.tvTitle)).setText("如何稳定电销外呼");
        ImageView ivProtect = findViewById(R.id.ivProtect);
        // Memory and disk caches are both bypassed, so the image is downloaded again each time
        // this screen opens.
        Glide.with(this).load("https://cc.app.example/static/activity/ic_show_protect.png")
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(ivProtect);
    }
}
