// Stand-in for AndroidX FragmentPagerAdapter: one fragment per ViewPager page, its view shown while the page is current.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class FragmentPagerAdapter extends PagerAdapter {

    /** The ViewPager stand-in holds only the current page, so that page is the one fragment resumed. */
    public static final int BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT = 1;

    private final FragmentManager fragmentManager;

    public FragmentPagerAdapter(FragmentManager fm, int behavior) {
        // The behavior is ignored, unlike AndroidX.
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // getItem runs on every instantiate; AndroidX reuses the page's tagged fragment.
        Fragment fragment = getItem(position);
        fragmentManager.attach(fragment, container);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentManager.detach((Fragment) object, container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).view == view;
    }
}
