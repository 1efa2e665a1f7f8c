/*
 * Builds a 16sp TextView for one search result line, whose left padding is set by the owning
 * SearchLabel to indent it under that label.
 */
package de.norlerex.dev.wfc.gui.other;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import de.norlerex.dev.wfc.other.PixelUtil;

public class SearchItem {
    private final String value;
    private final Context context;
    private final int defaultPadding;
    private int padding;
    
    public SearchItem(String value, Context context) {
        this.value = value;
        this.context = context;
        this.defaultPadding = PixelUtil.dpToPx(context, 4);
    }
    
    public void setPadding(int padding) {
        this.padding = padding;
    }
    
    public TextView getTextView() {
        TextView tv = new TextView(context);
        tv.setText(value);
        // The left indent is 0 until setPadding is called; the other sides use 4dp, with 8dp at
        // the bottom.
        tv.setPadding(padding, defaultPadding, defaultPadding, 2 * defaultPadding);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return tv;
    }
}
