/*
 * Registers encryption modes by integer code through a lazily created map; ConfigField looks up
 * bits 8 to 11 here. ExtendedHeader tests ordinals 3 and 4, which are Mode7 and Mode13, so
 * reordering the constants changes how it parses.
 */
package app.telegram.layer;

import java.util.HashMap;

public enum EncryptionMode {

    NoEncryption(0x00),

    Mode4(0x04),
    Mode5(0x05),
    Mode7(0x07),
    Mode13(0x08);

    private EncryptionMode(int number) {
        getByCode().put(number, this);
    }

    public static HashMap<Integer, EncryptionMode> byCode;

    public static HashMap<Integer, EncryptionMode> getByCode() {
        if (byCode == null) {
            synchronized (EncryptionMode.class) {
                if (byCode == null)
                    byCode = new HashMap<Integer, EncryptionMode>();
            }
        }
        return byCode;
    }
}
