/*
 * Keeps the orders screen's pager and toolbar menu in step with the tab bar. Selecting a tab moves
 * the pager to the same position and shows the menu actions that fit that tab. On tab 3 only
 * delete is shown. Every other tab shows sort, filter and search, and tab 2 also shows grouping.
 */
package de.norlerex.dev.wfc.gui.listeners.other;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.norlerex.R;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;

public class ViewPagerOnTabChangedListener implements TabLayout.OnTabSelectedListener {

    private final OrdersActivity parent;
    private final ViewPager viewPager;

    public ViewPagerOnTabChangedListener(OrdersActivity parent, ViewPager viewPager) {
        this.parent = parent;
        this.viewPager = viewPager;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        //Wenn der Tab gewechselt wird, wird die View im ViewPager aktualisiert
        viewPager.setCurrentItem(tab.getPosition());
        // Each branch sets the visibility of all five items, so the result never depends on which
        // tab was selected before. For example, moving from tab 3 to tab 0 hides delete and
        // grouping again and restores sort, filter and search.
        if (tab.getPosition() == 3) {
            parent.getMenu().findItem(R.id.action_sort).setVisible(false);
            parent.getMenu().findItem(R.id.action_filter).setVisible(false);
            parent.getMenu().findItem(R.id.action_search).setVisible(false);
            parent.getMenu().findItem(R.id.action_grouping).setVisible(false);
            parent.getMenu().findItem(R.id.action_delete).setVisible(true);
        } else {
            if (tab.getPosition() == 2) {
                parent.getMenu().findItem(R.id.action_grouping).setVisible(true);
            } else {
                parent.getMenu().findItem(R.id.action_grouping).setVisible(false);
            }
            parent.getMenu().findItem(R.id.action_sort).setVisible(true);
            parent.getMenu().findItem(R.id.action_filter).setVisible(true);
            parent.getMenu().findItem(R.id.action_search).setVisible(true);
            parent.getMenu().findItem(R.id.action_delete).setVisible(false);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        //Nothing to do here
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        //Nothing to do here
    }
}
