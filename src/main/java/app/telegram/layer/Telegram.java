/*
 * parseHeader reads four header bytes as a little-endian int into accessValue, takes the top three
 * bits of that int as the cipher code, and stores all remaining stream bytes as content.
 */
package app.telegram.layer;

import app.meter.codec.MeterDataCodec;
import app.meter.model.Medium;

import java.io.ByteArrayInputStream;

public class Telegram {

    public byte flags;
    public AccessType accessType = AccessType.values()[0];
    public CipherType cipher = CipherType.values()[0];
    /**
     * Content encrypted or plain content
     */
    public byte[] content;
    /**
     * Raw 4-byte header value, little-endian
     */
    public int accessValue;

    public Telegram() {
        Medium medium = Medium.values()[0];
    }

    public final void parseHeader(ByteArrayInputStream input) {
        byte[] header = MeterDataCodec.readBytes(input, 4);

        // header[3] needs no mask because shifting it by 24 pushes its sign bits out of the int.
        int value = (header[3] << 24)
                | ((header[2] & 0xFF) << 16)
                | ((header[1] & 0xFF) << 8)
                | (header[0] & 0xFF);

        accessValue = value;
        // The unsigned shift keeps the result between 0 and 7; for example, 0x20000000 gives 1,
        // which is Aes128Ctr, while 2 to 7 leave cipher null.
        int anotherOne = (value & 0xE0000000) >>> 29;

        cipher = CipherType.getByCode().get(anotherOne);

        // For a ByteArrayInputStream, available() is the exact count of unread bytes, so the whole
        // rest of the stream is copied.
        int avail = input.available();
        byte[] remaining = new byte[avail];
        input.read(remaining, 0, remaining.length);
        content = remaining;
    }
}
