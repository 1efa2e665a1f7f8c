/*
 * Decodes packed decimal and three-letter fields from byte lists and computes a 16-byte AES-CMAC
 * tag. The BCD readers take bytes from a List<Byte> in either order. computeCmac builds its
 * subkeys with shiftLeftBlock and calls aesCbcEncrypt twice: once on a zero block, then on the
 * padded message. All methods are static and share no state.
 */
package app.meter.codec;

import de.quavatra.hydrometer.ByteLists;

import java.io.ByteArrayInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MeterDataCodec {

    /**
     * Each byte holds two decimal digits, high nibble first, and each byte scales the total by
     * 100. With reverseEndianness true the byte at offset is most significant; otherwise the last
     * byte is. Example: bytes 0x34, 0x12 with false read 0x12, then 0x34, giving 1234.
     */
    public static long decodeBcdLong(List<Byte> data, int offset, int length, boolean reverseEndianness) {
        long value = 0;
        if (reverseEndianness) {
            for (int i = 0; i < length; i++) {
                int b = data.get(offset + i) & 0xff;
                value = (value * 100) + (b >>> 4) * 10 + (b & 0xf);
            }
        } else {
            for (int i = length - 1; i >= 0; i--) {
                int b = data.get(offset + i) & 0xff;
                value = (value * 100) + (b >>> 4) * 10 + (b & 0xf);
            }
        }
        return value;
    }

    public static String decodeManufacturer(List<Byte> data, int offset) {
        int manLInt = data.get(offset) & 0xff;
        int manHInt = data.get(offset + 1) & 0xff;
        // The second byte is the high half. Each 5-bit group plus 64 gives a letter, so 1 maps to
        // 'A'. Example: bytes 0x2D, 0x2C give 0x2C2D, which splits into 11, 1 and 13, giving
        // "KAM".
        final short manUint = (short) ((manHInt << 8) | manLInt);
        char c1 = (char) ((((manUint & 0x7C00) >> 10) + 64));
        char c2 = (char) ((((manUint & 0x3E0) >> 5) + 64));
        char c3 = (char) ((((manUint & 0x1F) >> 0) + 64));
        return new String(new char[]{c1, c2, c3});
    }


    /**
     * Reads the next length number of bytes from input into a new byte array.
     */
    public static byte[] readBytes(ByteArrayInputStream input, int length) {
        byte[] array = new byte[length];
        // If fewer than length bytes remain, the unread tail of the array stays zero.
        input.read(array, 0, length);
        return array;
    }

    /**
     * Shift of one bit to left.
     */
    public static byte[] shiftLeftBlock(byte[] input) {
        // Walks from the last byte to the first, carrying each byte's top bit into the next lower
        // index; the top bit of input[0] is dropped.
        byte[] output = new byte[input.length];
        byte overflow = 0;

        short nb = 0x0;
        short b = 0x0;
        for (int i = input.length - 1; i >= 0; i--) {
            nb = (short) (input[i] << 1);
            // A byte with its top bit set shifts to a negative short, so overflow becomes -1 and
            // subtracting it adds the carry. Example: {0x01, 0x80} gives {0x03, 0x00}.
            b = (short) ((nb & 0x00FF) - overflow);
            output[i] = (byte) b;
            overflow = (byte) ((nb & 0xFF00) >> 8);
        }

        return output;
    }

    // AES-CMAC over plainText: subkeys K1/K2 are derived from the encrypted zero block,
    // the last block is padded and masked, and the MAC is the last block of a zero-IV CBC encryption.
    public static byte[] computeCmac(byte[] aesKey, byte[] plainText) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final int dataLen = 16;
        byte[] ret = new byte[dataLen];
        byte[] basicIV = new byte[dataLen];

        // The full-block branch XORs bi in place, so the clone keeps the caller's array unchanged.
        byte[] bi = (byte[]) plainText.clone();

        // Encrypting one zero block under a zero IV gives L, the base for both subkeys.
        ret = aesCbcEncrypt(aesKey, basicIV, ret); // L

        byte[] l = ret;
        byte[] k1 = shiftLeftBlock(l); // K1
        // If the bit shifted out was set, the last byte is reduced with the constant 0x87.
        if ((l[0] & 0x80) == 0x80) { // & 10000000 > 128
            k1[k1.length - 1] = (byte) (k1[k1.length - 1] ^ 0x87);  //10000111
        }
        byte[] k2 = shiftLeftBlock(k1); // K2
        if ((k1[0] & 0x80) == 0x80) {
            k2[k2.length - 1] = (byte) (k2[k2.length - 1] ^ 0x87);
        }

        // An empty or partial last block gets 0x80 and then zeros up to a 16-byte multiple, and is
        // then masked with K2. Example: 20 bytes get 12 pad bytes, and bytes 16 to 31 are XORed.
        // An empty input becomes one full pad block.
        if ((bi.length == 0) || ((bi.length % dataLen) != 0)) { // XOR Last Block with K2
            int NbAddZero = dataLen - (bi.length % dataLen);
            byte[] lb = new byte[NbAddZero];
            lb[0] = (byte) 0x80; // не ноль
            bi = ByteLists.concatByteArrays(bi, lb);

            for (int i = 0; i < k2.length; i++) {
                int idx = (bi.length - dataLen) + i;
                bi[idx] = (byte) (bi[idx] ^ k2[i]);
            }
        } else { // XOR Last Block with K1
            for (int i = 0; i < k1.length; i++) {
                int idx = (bi.length - dataLen) + i;
                bi[idx] = (byte) (bi[idx] ^ k1[i]);
            }
        }

        // The buffer is now a multiple of 16 bytes, so NoPadding accepts it.
        ret = aesCbcEncrypt(aesKey, basicIV, bi);

        // last block is CBC-MAC
        byte[] mac = new byte[dataLen];
        int lastIdx = ret.length - dataLen;
        System.arraycopy(ret, lastIdx, mac, 0, dataLen);
        return mac;
    }

    // AES/CBC/NoPadding
    public static byte[] aesCbcEncrypt(final byte[] AESKey, byte[] IV, byte[] plaintext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // doFinal throws IllegalBlockSizeException unless plaintext is a multiple of 16 bytes; the
        // IV must be 16 bytes.
        SecretKeySpec skeySpec = new SecretKeySpec(AESKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

        IvParameterSpec iVParameterSpec = new IvParameterSpec(IV);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iVParameterSpec);
        byte[] cipherText = cipher.doFinal(plaintext);
        return cipherText;
    }


    public static int decodeBcdInt(List<Byte> data, int offset, int length, boolean reverseEndianness) {
        // An empty list returns 0 before any indexing, whatever length is.
        if (data.size() == 0) return 0;
        long value = 0;
        int b;
        if (reverseEndianness) {
            for (int i = 0; i < length; i++) {
                b = data.get(offset + i) & 0xff;
                value = (int) ((value * 100) + (b >>> 4) * 10 + (b & 0xf));
            }
        } else {
            for (int i = length - 1; i >= 0; i--) {
                b = data.get(offset + i) & 0xff;
                value = (int) ((value * 100) + (b >>> 4) * 10 + (b & 0xf));
            }
        }
        return (int) value;
    }


}
