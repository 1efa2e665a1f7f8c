/*
 * Builds ESC/POS commands as byte arrays that the caller writes to the printer one after another.
 * Each command method returns an empty array for an out-of-range argument, so sending it changes
 * nothing. The two text methods differ. One sets size with GS ! and bold with ESC E and leaves
 * alignment to POS_S_Align. The other sends alignment and an ESC ! mode with every line.
 */
package de.norlerex.dev.wfc.services.printer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * ESC/POS byte commands for the receipt printers (Munbyn/Bixolon and Woosim).
 */
public final class PrinterCommand {

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    private PrinterCommand() {
    }

    /**
     * ESC @: clears the print buffer and resets the printer to its power-on settings.
     */
    public static byte[] POS_Set_PrtInit() {
        return new byte[]{ESC, '@'};
    }

    /**
     * ESC a n: aligns the following lines; 0 left, 1 center, 2 right.
     */
    public static byte[] POS_S_Align(final int align) {
        // For example, 3 gives no bytes, so the printer keeps its previous alignment.
        if (align < 0 || align > 2) {
            return new byte[0];
        }
        return new byte[]{ESC, 'a', (byte) align};
    }

    /**
     * ESC J n: prints the buffer and feeds the paper by n dots (0 to 255).
     */
    public static byte[] POS_Set_PrtAndFeedPaper(final int feed) {
        if (feed < 0 || feed > 255) {
            return new byte[0];
        }
        return new byte[]{ESC, 'J', (byte) feed};
    }

    /**
     * GS V m: cuts the paper; 0 full cut, 1 partial cut.
     */
    public static byte[] POS_Set_Cut(final int cut) {
        if (cut < 0 || cut > 1) {
            return new byte[0];
        }
        return new byte[]{GS, 'V', (byte) cut};
    }

    /**
     * Character size (GS ! n), emphasis (ESC E n) and the text. The alignment is sent
     * separately with POS_S_Align.
     */
    public static byte[] prepareDataToTextPrint(final String text, final Options options) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // High nibble is width minus one, low nibble is height minus one. 2 by 2 gives 0x11, and
        // the default 1 by 1 gives 0x00.
        final int size = ((clampTimes(options.getWidthTimes()) - 1) << 4) | (clampTimes(options.getHeightTimes()) - 1);
        out.write(GS);
        out.write('!');
        out.write(size);
        out.write(ESC);
        out.write('E');
        // Sent as 0 as well, so bold left on from a previous line is switched off.
        out.write(options.isBold() ? 1 : 0);
        // Characters outside US-ASCII, such as ä, are sent as '?'. No line feed is added.
        final byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /**
     * Woosim printers take alignment and print mode with each line: ESC a n, then ESC ! n
     * (0x08 emphasized, 0x10 double height, 0x20 double width), then the text.
     */
    public static byte[] prepareDataToTextPrintWoosim(final String text, final Options options) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] align = POS_S_Align(options.getFormatAlign());
        out.write(align, 0, align.length);
        // Only double size exists here. Bold 2 by 2 gives 0x38, and a multiplier of 3 prints the
        // same as 2.
        int mode = 0;
        if (options.isBold()) mode |= 0x08;
        if (options.getHeightTimes() > 1) mode |= 0x10;
        if (options.getWidthTimes() > 1) mode |= 0x20;
        out.write(ESC);
        out.write('!');
        out.write(mode);
        final byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /**
     * For example, 0 becomes 1 and 12 becomes 8.
     */
    private static int clampTimes(final int times) {
        return Math.max(1, Math.min(8, times));
    }
}
