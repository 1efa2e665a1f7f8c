/*
 * Static helper that turns density-independent pixels into whole pixels for the current screen
 * density.
 */
package de.norlerex.dev.wfc.other;

import android.content.Context;
import android.util.TypedValue;

/**
 * Conversion between density-independent pixels and pixels.
 */
public final class PixelUtil {

    private PixelUtil() {
    }

    /**
     * @return the pixels of dp on this screen, rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, int dp) {
        // With a density of 2.625, 10 dp gives 26.25 px, which rounds to 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
