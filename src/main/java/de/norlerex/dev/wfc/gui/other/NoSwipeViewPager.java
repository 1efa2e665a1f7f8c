/*
 * Turns swipe paging off by default. While swipeEnabled is false, both touch hooks return false
 * before any ViewPager logic runs, so the pager never claims a drag and touches go to the pages.
 * setSwipeEnabled(true) brings back the normal behaviour.
 */
package de.norlerex.dev.wfc.gui.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that does not change pages by swiping (pages are switched through the tabs), so
 * horizontal gestures stay with the page content, e.g. the map. Swiping can be switched on again.
 */
public class NoSwipeViewPager extends ViewPager {

    private boolean swipeEnabled = false;

    public NoSwipeViewPager(Context context) {
        super(context);
    }

    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so ViewPager's drag tracking only runs while swiping is on.
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }
}
