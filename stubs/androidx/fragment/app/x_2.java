// Stand-in for AndroidX FragmentPagerAdapter (minified x_2; u = getItem, e = getCount): one fragment per ViewPager page, its view shown while the page is current.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class x_2 extends PagerAdapter {

    /** The ViewPager stand-in holds only the current page, so that page is the one fragment resumed. */
    public static final int BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT = 1;

    private final FragmentManager fragmentManager;

    public x_2(FragmentManager fm, int behavior) {
        fragmentManager = fm;
    }

    public abstract Fragment u(int position);

    public abstract int e();

    @Override
    public int getCount() {
        return e();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = u(position);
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
