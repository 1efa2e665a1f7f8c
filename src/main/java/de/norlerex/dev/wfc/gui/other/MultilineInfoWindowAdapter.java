/*
 * Supplies the contents of Google Maps marker info windows as a bold, centered black title above a
 * gray snippet, stacked in a new vertical layout built on each call.
 */
package de.norlerex.dev.wfc.gui.other;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MultilineInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final Context context;

    public MultilineInfoWindowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default frame and makes the map call getInfoContents for
        // the inner content instead.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        LinearLayout info = new LinearLayout(context);
        info.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        title.setText(marker.getTitle());

        // A plain TextView shows line breaks in the snippet, so snippets with several lines appear
        // in full.
        TextView snippet = new TextView(context);
        snippet.setTextColor(Color.GRAY);
        snippet.setText(marker.getSnippet());

        info.addView(title);
        info.addView(snippet);

        return info;

    }

}
