/*
 * Holds the fields of an extended header, but parseHeader fills only ciField and configField. It
 * reads the CI byte, skips one byte, builds a ConfigField from the next two, and for Mode7 or
 * Mode13 skips one more. The two static predicates test a byte against fixed sets of codes.
 */
package app.telegram.layer;

import app.meter.model.Medium;

import java.io.ByteArrayInputStream;

public class ExtendedHeader {

    public byte[] mac;
    public byte ciField;
    public boolean hasExtension;
    public byte[] payload;
    public byte flags;
    public int sequence;
    public Medium cipherType = Medium.values()[0];
    //-- instance properties --//

    public ConfigField configField;


    //-- methods --//

    public static boolean isEncryptedCode(byte mfield) {
        // Codes of 0x80 and above are cast to byte because byte is signed; without the cast, 0x8B
        // is the int 139 and never equals any byte.
        return (mfield == (byte) 0x8B || mfield == (byte) 0x9F ||
                mfield == 0x68 || mfield == 0x6F || mfield == 0x72 ||
                mfield == 0x75 || mfield == 0x7C || mfield == 0x7E);
    }

    public static boolean isDecryptedCode(byte testByte) {
        return testByte == (byte) 0x8A || testByte == (byte) 0x9E || testByte == 0x67
                || testByte == 0x6E || testByte == 0x74 || testByte == 0x7A || testByte == 0x7D
                || testByte == 0x7F;
    }

    public final void parseHeader(ByteArrayInputStream stream) {

        // At end of stream read returns -1, which the cast turns into 0xFF instead of an error.
        this.ciField = (byte) stream.read();

        // skipped, not evaluated
        stream.read();

        // Arguments are evaluated left to right, so the first byte read becomes the low byte of
        // the config.
        this.configField = new ConfigField((byte) stream.read(), (byte) stream.read());

        int encMode = this.configField.getEncryptionMode() == null ? -1 : this.configField.getEncryptionMode().ordinal();
        // Mode7 and Mode13 are followed by one more byte
        if (encMode == 3 || encMode == 4) {
            stream.read();
        }
    }

}
