// Stand-in for com.shashank.sony.fancytoastlib.FancyToast (FancyToast-Android), written from the app's
// calls. Gives a plain android.widget.Toast with the message; the type and icon flag of the styled
// original are accepted and not drawn.
package com.shashank.sony.fancytoastlib;

import android.content.Context;
import android.widget.Toast;

public final class FancyToast {

    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    /**
     * Only the types the app uses are defined; the library also has WARNING, DEFAULT and CONFUSING
     * types.
     */
    public static final int SUCCESS = 1;
    public static final int ERROR = 3;
    public static final int INFO = 4;

    private FancyToast() {
    }

    public static Toast makeText(Context context, String message, int duration, int type, boolean androidIcon) {
        return Toast.makeText(context, message, duration);
    }
}
