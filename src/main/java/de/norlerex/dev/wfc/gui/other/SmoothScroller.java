/*
 * Smooth scroller for a RecyclerView that scrolls to a target position and then aligns the target
 * using one fixed snap preference set at construction. Both axis overrides return that same value,
 * so vertical and horizontal layouts align alike.
 */
package de.norlerex.dev.wfc.gui.other;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * Smooth scroller whose target item ends up where the given snap preference puts it, e.g.
 * {@link LinearSmoothScroller#SNAP_TO_START} scrolls the target to the top of the list.
 */
public class SmoothScroller extends LinearSmoothScroller {

    /**
     * One of LinearSmoothScroller's SNAP_TO_START (-1), SNAP_TO_END (1) or SNAP_TO_ANY (0).
     */
    private final int snapPreference;

    public SmoothScroller(int snapPreference, Context context) {
        super(context);
        this.snapPreference = snapPreference;
    }

    @Override
    protected int getVerticalSnapPreference() {
        return snapPreference;
    }

    @Override
    protected int getHorizontalSnapPreference() {
        return snapPreference;
    }
}
