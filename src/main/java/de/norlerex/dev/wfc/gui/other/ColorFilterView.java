/*
 * Presents the order colours as a horizontally scrolling row of circles and tracks which of them
 * are selected. init builds one circle per distinct colour, update sets the selection from
 * outside, and a tap toggles one colour. Each change goes through draw, which restyles the circle
 * from selectedColors. getFilter then hands the selection, in the order the colours were picked,
 * to a new ColorFilter. Call init before update, because update and draw only act on colours that
 * have a circle.
 */
package de.norlerex.dev.wfc.gui.other;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import de.norlerex.dev.wfc.filters.ColorFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Row of round colour buttons for the filter dialog, one per order colour. Tapping a button selects
 * or deselects its colour; the selected colours make up the ColorFilter.
 */
public class ColorFilterView extends HorizontalScrollView {

    /**
     * Unselected circles are drawn at 35% opacity and selected ones fully opaque.
     */
    private static final float UNSELECTED_ALPHA = 0.35f;
    private static final int CIRCLE_SIZE_DP = 32;
    private static final int CIRCLE_MARGIN_DP = 4;
    private static final int SELECTED_STROKE_DP = 3;

    private final LinearLayout container;
    /**
     * Colour to its button, in the order the colours were given.
     */
    private final Map<Integer, View> colorViews = new LinkedHashMap<>();
    /**
     * The selected colours in the order they were picked; only colours that have a button ever
     * enter this list.
     */
    private final List<Integer> selectedColors = new ArrayList<>();

    public ColorFilterView(Context context) {
        this(context, null);
    }

    public ColorFilterView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // A HorizontalScrollView takes a single child, so all circles go into this row, which may
        // grow wider than the screen and then scrolls.
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows one button per colour (ARGB ints), none selected. Calling it again replaces the
     * buttons.
     */
    public void init(List<Integer> colors) {
        container.removeAllViews();
        colorViews.clear();
        selectedColors.clear();

        int size = dpToPx(CIRCLE_SIZE_DP);
        int margin = dpToPx(CIRCLE_MARGIN_DP);
        for (Integer color : colors) {
            // Null entries and repeats are skipped, so [red, red, blue] gives two circles.
            if (color == null || colorViews.containsKey(color)) continue;
            View circle = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            circle.setLayoutParams(params);
            circle.setOnClickListener(v -> toggle(color));
            colorViews.put(color, circle);
            container.addView(circle);
            draw(color);
        }
    }

    /**
     * Selects exactly the given colours (those without a button are ignored), e.g. to show a filter
     * that is already active.
     */
    public void update(List<Integer> colors) {
        selectedColors.clear();
        for (Integer color : colors) {
            // A duplicate in colors is added once, and a colour without a button is ignored.
            if (colorViews.containsKey(color) && !selectedColors.contains(color)) {
                selectedColors.add(color);
            }
        }
        // Every circle is redrawn, since any of them may have changed its state.
        for (Integer color : colorViews.keySet()) {
            draw(color);
        }
    }

    /**
     * A ColorFilter for the selected colours, or null when none is selected (no colour filter).
     */
    @Nullable
    public ColorFilter getFilter() {
        if (selectedColors.isEmpty()) return null;
        return new ColorFilter(selectedColors);
    }

    private void toggle(Integer color) {
        if (selectedColors.contains(color)) {
            // color is an Integer, so remove(Object) runs; with an int, List.remove would remove
            // by index instead.
            selectedColors.remove(color);
        } else {
            selectedColors.add(color);
        }
        draw(color);
    }

    private void draw(Integer color) {
        View circle = colorViews.get(color);
        if (circle == null) return;
        boolean selected = selectedColors.contains(color);

        // A new drawable on each draw, so a deselected circle keeps no stroke from before.
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(color);
        if (selected) {
            background.setStroke(dpToPx(SELECTED_STROKE_DP), Color.DKGRAY);
        }
        circle.setBackground(background);
        circle.setAlpha(selected ? 1f : UNSELECTED_ALPHA);
        // The selected state is also set on the view itself, so state-dependent drawables and
        // listeners can follow it.
        circle.setSelected(selected);
    }

    private int dpToPx(int dp) {
        // Converts dp to whole pixels; at density 2.0, 32 dp gives 64 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
