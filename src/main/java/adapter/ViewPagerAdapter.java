/*
 * Pages a ViewPager through a fixed list of already built views. instantiateItem adds the view at
 * a position to the container and returns that same view as the page key. isViewFromObject can
 * therefore match by identity, and destroyItem removes the view again.
 */
package adapter;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private List<android.view.View> pages;

    public ViewPagerAdapter(List<android.view.View> pages) {
        this.pages = pages;
    }

    // 销毁position位置的界面
    @Override
    public void destroyItem(android.view.ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView(pages.get(position));
    }

    // 获得当前界面数
    @Override
    public int getCount() {
        // A null page list is treated as empty, giving zero pages.
        if (pages != null) {
            return pages.size();
        }
        return 0;
    }

    // 初始化position位置的界面
    @Override
    public Object instantiateItem(android.view.ViewGroup container, int position) {
        ((ViewPager) container).addView(pages.get(position), 0);

        // The view itself is the key that isViewFromObject receives as arg1.
        return pages.get(position);
    }

    // 判断是否由对象生成界面
    @Override
    public boolean isViewFromObject(android.view.View arg0, Object arg1) {
        // Reference comparison: a page matches only its own view instance.
        return arg0 == ((android.view.View) arg1);
    }

}
