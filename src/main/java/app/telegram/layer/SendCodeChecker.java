/*
 * isSendCode reports whether a byte equals one of four fixed codes, all below 0x80, so no cast is
 * needed.
 */
package app.telegram.layer;

public class SendCodeChecker {

    public byte[] rawBytes;

    public static boolean isSendCode(byte mfield) {
        return (mfield == 0x66 || mfield == 0x78 || mfield == 0x70 || mfield == 0x71);
    }
}
