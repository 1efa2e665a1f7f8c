/*
 * Fixed palette of colours, each paired with a priority from 1 to 9 and an Android colour int,
 * with a lookup from an int back to its entry.
 */
package de.norlerex.dev.wfc.other;

import android.graphics.Color;

public enum Colors {

    RED(1, Color.parseColor("#EE4035")),
    YELLOW(2, Color.parseColor("#F6CD61")),
    GREEN(3, Color.parseColor("#7BC043")),
    BLUE(4, Color.parseColor("#0392CF")),
    PURPLE(5, Color.parseColor("#53377A")),
    WINE_RED(6, Color.parseColor("#851E3E")),
    ORANGE(7, Color.parseColor("#F37736")),
    LIGHT_GREEN(8, Color.parseColor("#9FF19C")),
    TRANSPARENT(9, Color.TRANSPARENT);

    private final int prio;
    private final int intColor;

    Colors(int prio, int intColor) {
        this.prio = prio;
        this.intColor = intColor;
    }

    public int getPrio() {
        return prio;
    }

    public int getIntColor() {
        return this.intColor;
    }

    /**
     * Linear scan over values(). An int that matches no entry falls back to TRANSPARENT, so
     * callers never get null.
     */
    public static Colors getColorByColorInt(int intColor) {
        for (Colors color : Colors.values()) {
            if (color.intColor == intColor) {
                return color;
            }
        }
        return TRANSPARENT;
    }
}
