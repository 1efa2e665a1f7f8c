/*
 * Immutable description of how one line of text is printed: alignment, width and height
 * multipliers, and bold. PrinterCommand reads it through the getters when it builds the bytes for
 * a line.
 */
package de.norlerex.dev.wfc.services.printer;

/**
 * Text format of a printed line for the ESC/POS printers (Munbyn/Bixolon, Woosim).
 */
public class Options {

    /**
     * These values are the argument byte of ESC a n, sent unchanged by PrinterCommand.POS_S_Align.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    /**
     * ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT, as ESC/POS "ESC a n" expects it.
     */
    private final int formatAlign;
    /**
     * Character width and height multiplier, 1 to 8.
     */
    private final int widthTimes;
    private final int heightTimes;
    private final boolean bold;

    /**
     * No range is checked here. PrinterCommand clamps the multipliers to 1 to 8 and sends nothing
     * for an alignment outside 0 to 2.
     */
    public Options(final int formatAlign, final int widthTimes, final int heightTimes, final boolean bold) {
        this.formatAlign = formatAlign;
        this.widthTimes = widthTimes;
        this.heightTimes = heightTimes;
        this.bold = bold;
    }

    /**
     * Left aligned normal text.
     */
    public static Options getDefaultOptions() {
        return new Options(ALIGN_LEFT, 1, 1, false);
    }

    /**
     * Left aligned bold text of double width and height, for meter numbers and values.
     */
    public static Options getLargeTextOptions() {
        return new Options(ALIGN_LEFT, 2, 2, true);
    }

    public int getFormatAlign() {
        return formatAlign;
    }

    public int getWidthTimes() {
        return widthTimes;
    }

    public int getHeightTimes() {
        return heightTimes;
    }

    public boolean isBold() {
        return bold;
    }
}
