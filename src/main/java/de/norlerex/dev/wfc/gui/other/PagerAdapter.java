/*
 * Supplies the fragments for the tabbed orders screen. getItem creates a new fragment for a
 * position, and getCount reports the tab count given to the constructor. As a state pager adapter,
 * it may drop off-screen fragments and create them again through getItem.
 */
package de.norlerex.dev.wfc.gui.other;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.norlerex.dev.wfc.gui.fragments.DoneOrdersFragment;
import de.norlerex.dev.wfc.gui.fragments.GroupingFragment;
import de.norlerex.dev.wfc.gui.fragments.MapFragment;
import de.norlerex.dev.wfc.gui.fragments.OrdersFragment;

/**
 * Pages of the orders screen, in tab order: orders, map, grouping, done orders
 * (ViewPagerOnTabChangedListener relies on this order).
 */
public class PagerAdapter extends FragmentStatePagerAdapter {

    private final int numOfTabs;

    @SuppressWarnings("deprecation")
    public PagerAdapter(FragmentManager fm, int numOfTabs) {
        // Every page is resumed like the visible one, so the pages kept off screen keep working.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.numOfTabs = numOfTabs;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return new MapFragment();
            case 2:
                return new GroupingFragment();
            case 3:
                return new DoneOrdersFragment();
            case 0:
            // Position 0 and every other position fall back to the orders list, so a numOfTabs
            // above 4 would show that list again on the extra pages.
            default:
                return new OrdersFragment();
        }
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }
}
