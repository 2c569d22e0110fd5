package adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentListAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;


    /**
     * Pages through the given list of fragments.
     *
     * @param fm       fragment manager that will interact with this adapter
     * @param behavior behavior flag passed on to the base adapter
     */
    public FragmentListAdapter(@NonNull FragmentManager fm, int behavior, List<Fragment> fragmentList) {
        super(fm, behavior);
        // The list is kept by reference, so later changes to it show through on the next count.
        fragments = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        // Position must be in 0..size-1. This reads the list directly, even when it is null.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return fragments == null ? 0 : fragments.size();
    }

}
