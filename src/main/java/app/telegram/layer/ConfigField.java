/*
 * Packs two bytes into a 16-bit little-endian config word, then reads the encryption mode from
 * bits 8 to 11 and a counter whose position depends on that mode.
 */
package app.telegram.layer;

public class ConfigField {

    public short config;

    public ConfigField(byte ciRawBytes0, byte ciRawBytes1) {
        // ciRawBytes1 is not masked, but its sign extension only reaches bits above 15, which the
        // short cast drops. Example: bytes 0x10 and 0x05 give 0x0510, mode code 5, so Mode5 with
        // counter 1.
        int configField = (ciRawBytes0 & 0xFF) | (ciRawBytes1 << 8);
        config = (short) configField;
    }

    public final EncryptionMode getEncryptionMode() {

        int what = (config & 0x0F00) >> 8;
        return EncryptionMode.getByCode().get(what);
    }

    public final int getCounter() {
        EncryptionMode mode = getEncryptionMode();

        // A nibble with no mode entry makes mode null, and this switch then throws a
        // NullPointerException; Mode4 yields 0.
        switch (mode) {

            case NoEncryption:
            case Mode5:
            case Mode7:
                return (config & 0xF0) >> 4;
            case Mode13:
                return config & 0xFF;
            case Mode4:
                break;
        }

        return 0;
    }
}
