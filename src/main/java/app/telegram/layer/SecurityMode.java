/*
 * Registers security modes by byte code through a map created lazily, as in AccessType.
 */
package app.telegram.layer;

import java.util.HashMap;

public enum SecurityMode {

    None((byte) 0x00),

    CmacAes128Mac4((byte) 0x04),
    CmacAes128Mac8((byte) 0x05),
    CmacAes128Mac12((byte) 0x06),
    CmacAes128Mac16((byte) 0x07);

    private SecurityMode(byte num) {
        getByCode().put(num, this);
    }

    /**
     * Keys are boxed Byte values, so a lookup must pass a byte; calling get with an int such as
     * 0x04 boxes it to an Integer and returns null.
     */
    public static HashMap<Byte, SecurityMode> byCode;

    public static HashMap<Byte, SecurityMode> getByCode() {
        if (byCode == null) {
            synchronized (SecurityMode.class) {
                if (byCode == null)
                    byCode = new HashMap<Byte, SecurityMode>();
            }
        }
        return byCode;
    }
}
