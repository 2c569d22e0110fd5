/*
 * Keeps a per-day notice counter in the private ShowNotice preferences and shows a notice image
 * loaded from an intent URL, with a close button. recordShown stamps today's date string under
 * Date and sets ShowCount. getShowCount returns that count only while Date still equals today, so
 * on a new day it falls back to 0.
 */
package com.jalnevio.se;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.util2.PhoneUtils;

public class ShowNoticeActivity extends AppCompatActivity {

    private ImageView contentImage;

    /**
     * 获取今日显示通知的次数
     *
     * @param context 上下文
     * @return int
     */
    public static int getShowCount(Context context) {
        // A missing or different Date means nothing has been recorded today, so 0 is returned
        // without reading ShowCount.
        SharedPreferences settingsPreferences = context.getSharedPreferences("ShowNotice", Activity.MODE_PRIVATE);
        String showDate = settingsPreferences.getString("Date", "");
        if (!showDate.isEmpty()) {
            if (showDate.equals(PhoneUtils.getCurrentDateString())) {
                return settingsPreferences.getInt("ShowCount", 0);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * 记录今日已显示通知
     *
     * @param context 上下文
     */
    public static void recordShown(Context context) {
        try {
            SharedPreferences settingsPreferences = context.getSharedPreferences("ShowNotice", Activity.MODE_PRIVATE);
            SharedPreferences.Editor edit = settingsPreferences.edit();

            String showDate = settingsPreferences.getString("Date", "");
            if (showDate.isEmpty() || !showDate.equals(PhoneUtils.getCurrentDateString())) {
                edit.putString("Date", PhoneUtils.getCurrentDateString());
            }
            // Always writes 1 rather than adding to the stored count, so after any number of calls
            // today getShowCount returns 1.
            edit.putInt("ShowCount", 1);

            // apply writes in the background; any exception in this block is swallowed, and then
            // nothing is recorded.
            edit.apply();
        } catch (Exception ex) {
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_notice);

        //从上一级别界面来的参数
        Intent intent = getIntent();
        String imageUrl = intent.getStringExtra("ImageUrl");
        this.contentImage = (ImageView) this.findViewById(R.id.ivContent);

        //显示图片
        if (imageUrl != null && imageUrl.length() > 0) {
            // Both caches are skipped, so the image is fetched from the URL each time the screen
            // opens; a null or empty ImageUrl leaves the layout's image in place.
            Glide.with(this).load(imageUrl).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(this.contentImage);
        }

        //点击关闭
        this.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
