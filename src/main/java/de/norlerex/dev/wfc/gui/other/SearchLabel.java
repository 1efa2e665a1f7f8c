/*
 * Tree of search result headings, each holding child labels and result items. getTextViews
 * flattens the tree into a list of TextViews in display order and indents each level 8dp deeper
 * than its parent. The root label is indented 0, because only a parent sets a child's padding.
 */
package de.norlerex.dev.wfc.gui.other;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.StringRes;

import de.norlerex.dev.wfc.other.PixelUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchLabel {
    private final String value;
    private final Context context;
    private final int defaultPadding;
    private final List<SearchItem> searchItems;
    private final List<SearchLabel> searchLabels;
    private int padding;
    /**
     * False by default; only labels with bold(true) get a bold heading.
     */
    private boolean bold;
    
    public SearchLabel(String value, Context context) {
        this.value = value;
        this.context = context;
        this.defaultPadding = PixelUtil.dpToPx(context, 4);
        this.searchItems = new ArrayList<>();
        this.searchLabels = new ArrayList<>();
    }
    
    public SearchLabel(@StringRes int resId, Context context) {
        this.value = context.getString(resId);
        this.context = context;
        this.defaultPadding = PixelUtil.dpToPx(context, 4);
        this.searchItems = new ArrayList<>();
        this.searchLabels = new ArrayList<>();
    }
    
    public void addItem(SearchItem item) {
        searchItems.add(item);
    }
    
    public void addLabel(SearchLabel label) {
        searchLabels.add(label);
    }
    
    public void bold(boolean bold) {
        this.bold = bold;
    }
    
    private void setPadding(int padding) {
        this.padding = padding;
    }
    
    /**
     * Order is this heading, then every child label's views recursively, then this label's items.
     * Example: the root at 0, a child label at 8dp, and that child's items at 16dp.
     */
    public List<TextView> getTextViews() {
        List<TextView> views = new ArrayList<>();
        TextView label = new TextView(context);
        label.setText(value);
        label.setTextColor(Color.BLACK);
        label.setPadding(padding, defaultPadding, defaultPadding, defaultPadding);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        if (bold) {
            label.setTypeface(null, Typeface.BOLD);
        }
        views.add(label);
        for (SearchLabel sl : searchLabels) {
            // The child's indent is set before its views are built, so its own heading and its
            // children pick it up.
            sl.setPadding(padding + 2 * defaultPadding);
            views.addAll(sl.getTextViews());
        }
        for (SearchItem si : searchItems) {
            si.setPadding(padding + 2 * defaultPadding);
            views.add(si.getTextView());
        }
        return views;
    }
}
