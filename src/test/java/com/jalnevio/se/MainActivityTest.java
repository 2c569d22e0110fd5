/*
 * Drives MainActivity under Robolectric with five counting PageFragment pages, then checks tab
 * switching, result routing and a shared FlagViewModel. launch() adds the pages to the activity's
 * private fragment list before setup() runs creation, so the activity finds them there. The pages
 * list keeps the same objects in tab order, so each test reads hook counts and results back by tab
 * index. Each test builds its own activity, and JUnit makes a new test instance per test, so pages
 * always starts empty.
 */
package com.jalnevio.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.dialog.BaseDialogFragment;
import app.dialog.FlagViewModel;

/** The tab host: pages from MainActivity's fragment list, tab switching, results and the shared flag. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A tab page as the app's tab fragments are: a BaseDialogFragment counting its hooks and results. */
    public static class PageFragment extends BaseDialogFragment {
        /**
         * Counts onFirstResume calls. The first test expects a page whose view was built again
         * after leaving the pager to count a second time.
         */
        int firstResumes;
        /**
         * Each result is kept as requestCode:resultCode:DataChanged, so request 206, RESULT_OK
         * (-1) and extra "Y" give "206:-1:Y".
         */
        final List<String> results = new ArrayList<>();

        @Override
        protected int getLayoutId() {
            return R.layout.item_home_grid;
        }

        @Override
        protected void onFirstResume() {
            firstResumes++;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            results.add(requestCode + ":" + resultCode + ":" + data.getStringExtra("DataChanged"));
        }
    }

    /**
     * Filled by launch() so that index i is the page of tab i.
     */
    private final List<PageFragment> pages = new ArrayList<>();

    /** MainActivity with five test pages put in its fragment list, as the tab fragments will be. */
    @SuppressWarnings("unchecked")
    private MainActivity launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Reflection reaches the private list on the activity before it is created. If the field
        // is missing or renamed, getDeclaredField throws NoSuchFieldException and every test
        // fails.
        Field field = MainActivity.class.getDeclaredField("fragments");
        field.setAccessible(true);
        List<Fragment> fragments = (List<Fragment>) field.get(controller.get());
        for (int i = 0; i < 5; i++) {
            pages.add(new PageFragment());
            fragments.add(pages.get(i));
        }
        // setup() runs create, start, resume and visible, so the tab bar and pager exist and the
        // first page has resumed when launch returns.
        return controller.setup().get();
    }

    private static ViewGroup pager(Activity activity) {
        // The cast checks that the view is a ViewPager; it is returned as ViewGroup because tests
        // only count its children.
        return (ViewPager) activity.findViewById(R.id.viewPager);
    }

    @Test
    public void tabsShowOnePageAtATimeAndRerunTheFirstResumeOfARecreatedPage() throws Exception {
        MainActivity main = launch();
        ViewGroup tabBar = main.findViewById(R.id.tabBar);
        assertEquals(5, tabBar.getChildCount());
        assertEquals("我的线索", ((TextView) tabBar.getChildAt(2)).getText().toString());
        // A single child shows the pager holds only the current page's view, with no neighbouring
        // pages kept.
        assertEquals(1, pager(main).getChildCount());
        assertSame(pages.get(0).getActivity(), main);
        assertEquals(1, pages.get(0).firstResumes);
        assertTrue(tabBar.getChildAt(0).isSelected());

        // Clicking the tab view itself, rather than calling selectTab, covers the tab bar's own
        // click handling and selection state.
        tabBar.getChildAt(2).performClick();
        assertEquals(1, pager(main).getChildCount());
        assertEquals(1, pages.get(2).firstResumes);
        assertTrue(tabBar.getChildAt(2).isSelected());
        assertFalse(tabBar.getChildAt(0).isSelected());

        main.selectTab(0);
        // Returning to tab 0 counts a second first-resume, so the page's view was built again; tab
        // 1 was skipped over and never resumed.
        assertEquals(2, pages.get(0).firstResumes);
        assertTrue(tabBar.getChildAt(0).isSelected());
        assertEquals(0, pages.get(1).firstResumes);
    }

    @Test
    public void aPageResultComesBackToThePageThatAskedOnly() throws Exception {
        MainActivity main = launch();
        main.selectTab(3);
        Intent request = new Intent(main, AboutActivity.class);
        // Started from the fragment, so the result must come back to this page and to no other
        // page.
        pages.get(3).startActivityForResult(request, 206);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AboutActivity.class.getName(), started.intent.getComponent().getClassName());

        // receiveResult matches by the intent instance that was started, so the same request
        // object is passed back.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("DataChanged", "Y"));
        assertEquals(List.of("206:-1:Y"), pages.get(3).results);
        assertTrue(pages.get(0).results.isEmpty());

        Intent own = new Intent(main, AboutActivity.class);
        // The activity's own request uses the same code 206, but its result must reach no page, so
        // page 3 still holds one result.
        main.startActivityForResult(own, 206);
        shadowOf(main).receiveResult(own, Activity.RESULT_OK, new Intent().putExtra("DataChanged", "N"));
        assertEquals(1, pages.get(3).results.size());
    }

    @Test
    public void pagesShareOneFlagModelThroughTheActivity() throws Exception {
        MainActivity main = launch();
        // The model is scoped to the hosting activity, obtained here through the page's
        // getActivity().
        FlagViewModel home = new ViewModelProvider(pages.get(0).getActivity()).get(FlagViewModel.class);
        // The flag starts as FALSE, not null.
        assertEquals(Boolean.FALSE, home.getFlag().getValue());
        home.setFlag(Boolean.TRUE);
        main.selectTab(2);
        FlagViewModel track = new ViewModelProvider(pages.get(2).getActivity()).get(FlagViewModel.class);
        assertSame(home, track);
        assertEquals(Boolean.TRUE, track.getFlag().getValue());
        // Null is stored as given and seen through the other handle, so both handles share one
        // model and one LiveData.
        track.setFlag(null);
        assertNull(home.getFlag().getValue());
    }
}
