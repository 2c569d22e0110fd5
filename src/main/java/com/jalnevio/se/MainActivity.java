package com.jalnevio.se;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

/**
 * The main screen: a pager of the tab pages over a tab bar. A file shared into the app arrives
 * as "OpenFilePath".
 */
public class MainActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private String openFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        openFilePath = getIntent().getStringExtra("OpenFilePath");
    }

    public void selectTab(int index) {
        viewPager.setCurrentItem(index);
    }
}
