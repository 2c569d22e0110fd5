/*
 * Builds a ViewPager of five tab fragments and a matching row of text tabs made from
 * R.array.main_tabs, keeping the selected tab and the current page in step both ways. A path
 * passed as OpenFilePath is handed straight to the home fragment as a file-picker result. From the
 * first resume until the activity is destroyed, a runnable on a main-looper handler asks
 * AppointmentDao for a due reminder every minute. When one is due, it opens
 * AppointmentNoticeActivity with that reminder's id.
 */
package com.jalnevio.se;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import adapter.FragmentListAdapter;
import app.dao.AppointmentDao;
import app.database.DataPaths;
import app.home.HomeFragment;
import app.mine.MineFragment;
import app.track.TrackFragment;
import app.util3.PathConstants;
import app.willing.WillingFragment;
import velromex.VelroMexFragment;

/**
 * The main screen: a pager of the tab pages over a tab bar. A file shared into the app arrives
 * as "OpenFilePath". While it runs, a reminder that falls due opens its notice.
 */
public class MainActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private LinearLayout tabBar;
    private String openFilePath;
    /**
     * A tab's index selects its page, so the order of this list must match the order of
     * R.array.main_tabs.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final Handler noticeHandler = new Handler(Looper.getMainLooper());
    // A reminder is due from two minutes before its time to five after (AppointmentDao's window),
    // so it is looked for once a minute and whenever the main screen comes back to the front.
    private final Runnable noticeCheck = new Runnable() {
        @Override
        public void run() {
            // There is nothing to look in before the data is laid out (the DAO opens the file read-only).
            String appointmentId = new File(DataPaths.basePath + "se_data").exists()
                    ? new AppointmentDao(MainActivity.this).getDueAppointmentId() : "";
            // An empty id means nothing is due; any other id is passed on as appointmentId.
            if (!appointmentId.isEmpty()) {
                startActivity(new Intent(MainActivity.this, AppointmentNoticeActivity.class).putExtra("appointmentId", appointmentId));
            }
            // The runnable reschedules itself after every run, so removing it from noticeHandler
            // is the only way to stop the loop.
            noticeHandler.postDelayed(this, 60 * 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabBar = (LinearLayout) findViewById(R.id.tabBar);
        openFilePath = getIntent().getStringExtra("OpenFilePath");

        // One line per tab page, in the order of R.array.main_tabs (首页, 速拨, 我的线索, 我的客户,
        // 我的), e.g. fragments.add(HomeFragment.newInstance());
        fragments.add(HomeFragment.newInstance());
        fragments.add(VelroMexFragment.newInstance());
        fragments.add(TrackFragment.newInstance());
        fragments.add(WillingFragment.newInstance());
        fragments.add(MineFragment.newInstance());
        // The adapter is given this list, so pages appear in list order.
        viewPager.setAdapter(new FragmentListAdapter(getSupportFragmentManager(),
                FragmentListAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, fragments));
        // setOnPageChangeListener keeps a single listener. Only page selection is used, to move
        // the tab highlight when the user swipes.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                markTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        String[] names = getResources().getStringArray(R.array.main_tabs);
        for (int i = 0; i < names.length; i++) {
            TextView tab = new TextView(this);
            tab.setText(names[i]);
            tab.setGravity(Gravity.CENTER);
            // The colour state list lets the text colour follow the selected state that markTab
            // sets.
            tab.setTextColor(getResources().getColorStateList(R.color.main_tab_text, getTheme()));
            // The lambda needs a final copy because i keeps changing in the loop.
            final int index = i;
            tab.setOnClickListener(v -> selectTab(index));
            // Width 0 with weight 1 gives every tab an equal share of the bar.
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // onPageSelected is not called for the initial page, so the first tab is marked here.
        markTab(0);
        // A shared file goes to the home page's import as if picked in its file picker.
        if (openFilePath != null && !openFilePath.isEmpty()) {
            // Shows the home page before handing it the file.
            selectTab(0);
            // Request code 501 and the PATHS extra make this look like a file-picker result to the
            // home fragment; a shared file a.xlsx arrives as a one-element path list.
            fragments.get(0).onActivityResult(501, RESULT_OK, new Intent().putStringArrayListExtra(PathConstants.PATHS, new ArrayList<>(List.of(openFilePath))));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing before posting leaves a single pending check, so coming back to the screen
        // repeatedly does not start parallel loops. The post also runs a check right away.
        noticeHandler.removeCallbacks(noticeCheck);
        noticeHandler.post(noticeCheck);
    }

    @Override
    protected void onDestroy() {
        // Without this, the self-rescheduling runnable would keep the activity referenced and keep
        // opening notices after it is gone.
        noticeHandler.removeCallbacks(noticeCheck);
        super.onDestroy();
    }

    /**
     * setCurrentItem changes the page and onPageSelected then calls markTab, so tab clicks need no
     * marking of their own.
     */
    public void selectTab(int index) {
        viewPager.setCurrentItem(index);
    }

    /**
     * At most one tab is selected at a time; an index outside the bar clears every tab.
     */
    private void markTab(int index) {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setSelected(i == index);
        }
    }
}
