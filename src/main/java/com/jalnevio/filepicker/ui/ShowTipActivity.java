/*
 * Full-screen display of a single tip image whose drawable id arrives in the "ImageSrcId" extra,
 * with a close control that ends the screen.
 */
package com.jalnevio.filepicker.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import res.R;

public class ShowTipActivity extends Activity {

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_tip);

        // Falls back to the general help image when the caller passes no id.
        int srcId = getIntent().getIntExtra("ImageSrcId", R.drawable.tip_help);

        imageView = (ImageView) findViewById(R.id.tip_image);
        imageView.setImageResource(srcId);

        findViewById(R.id.tip_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
