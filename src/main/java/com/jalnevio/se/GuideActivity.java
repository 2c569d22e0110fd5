/*
 * First-run guide of five full-screen pages in a ViewPager, with a row of dots that tracks the
 * current page and can select one, plus an enter button on the last page. Page swipes reach
 * selectDot through PageChangeListener, and dot clicks go through onClick to goToPage. Leaving the
 * screen, by the button or by any pause, records that the guide was shown and finishes the
 * activity.
 */
package com.jalnevio.se;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.util2.FirstRunPrefs;

import app.resources.WindowUtils;

import adapter.ViewPagerAdapter;

public class GuideActivity extends AppCompatActivity implements View.OnClickListener {

    // 引导页布局ID
    private final static int[] layoutIds = {
            R.layout.guid_view1, R.layout.guid_view2,
            R.layout.guid_view3, R.layout.guid_view4,
            R.layout.guid_view5};

    // 底部小点图片
    private ImageView[] dots;

    // 记录当前选中位置
    private int currentPage;

    // 由layoutIds生成的页面
    private List<View> views;

    private ViewPager viewPager;
    private ViewPagerAdapter pagerAdapter;
    private Button enterButton;

    private void enterApp() {
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);

        markGuideShown();

        finish();
    }

    /**
     * Expects the layDot container to hold at least one child per layout id, in page order. Each
     * dot's Integer tag is its page index, which onClick reads back.
     */
    private void initDots() {
        ViewGroup viewGroup = (LinearLayout) findViewById(R.id.layDot);

        dots = new ImageView[layoutIds.length];

        // 循环取得小点图片
        for (int i = 0; i < layoutIds.length; i++) {
            dots[i] = (ImageView) viewGroup.getChildAt(i);
            dots[i].setEnabled(false);// 都设为未选中
            dots[i].setOnClickListener(this);// 设置点击监听
            dots[i].setTag(i);// 用于点击时找位置
        }

        currentPage = 0;
        dots[currentPage].setEnabled(true);// 设置为选中状态
    }

    private void markGuideShown() {
        FirstRunPrefs.setFirstRun(this, "needShowGuide", false);
    }

    /**
     * 页面切换监听
     */
    private class PageChangeListener implements
            ViewPager.OnPageChangeListener {
        public void onPageScrollStateChanged(int arg0) {
        }

        // 当前页面被滑动时调用
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        // 当新的页面被选中时调用
        public void onPageSelected(int position) {
            // 设置底部小点选中状态
            selectDot(position);
        }
    }

    /**
     * Keeps one dot enabled by turning on the new one and turning off the previously current one.
     * A repeat of the current page returns early.
     */
    private void selectDot(int position) {
        if (position < 0 || position > layoutIds.length
                || currentPage == position) {
            return;
        }

        dots[position].setEnabled(true);
        dots[currentPage].setEnabled(false);

        currentPage = position;
    }

    // 移动到position指定的页面
    private void goToPage(int position) {
        if (position < 0 || position >= layoutIds.length) {
            return;
        }

        viewPager.setCurrentItem(position);
    }

    public void onClick(View v) {
        // The enter button's tag is the String "enter" while dot tags are Integers, so this equals
        // check separates them before the Integer cast below.
        if (v.getTag().equals("enter")) {
            enterApp();
            return;
        }

        int position = (Integer) v.getTag();
        // setCurrentItem may already have updated the dots through onPageSelected. In that case
        // the selectDot call returns early, because currentPage already equals position.
        goToPage(position); // 移动到position指定的页面

        selectDot(position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //去掉标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The title feature is removed above, before this call, because requestWindowFeature must
        // come before setContentView.
        setContentView(R.layout.activity_guide);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();

            // On Android P and later the window may lay out into a short-edge display cutout, so
            // the full-screen pages also cover that area.
            WindowUtils.setCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(lp);

        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        views = new ArrayList<View>();

        for (int i = 0; i < layoutIds.length; i++) {
            View view = LayoutInflater.from(this).inflate(layoutIds[i], null);

            // Only the last page gets the enter button wired to onClick.
            if (i == layoutIds.length - 1) {
                enterButton = (Button) view.findViewById(R.id.btnLogin);

                enterButton.setTag("enter");
                enterButton.setOnClickListener(this);
            }

            views.add(view);
        }

        viewPager = (ViewPager) findViewById(R.id.vpGuide);

        pagerAdapter = new ViewPagerAdapter(views);
        viewPager.setAdapter(pagerAdapter);

        // 设置滑动监听器
        viewPager.setOnPageChangeListener(new PageChangeListener());
        // 初始化底部小点
        initDots();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Any pause, including pressing Home, records the guide as shown and ends the activity, so
        // the guide is not shown again once the user leaves it.
        markGuideShown();
        finish();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
