/*
 * Encrypts and decrypts strings with a key derived from a pass phrase, and exchanges the
 * ciphertext as Base64 text. Both directions go through execute, which rebuilds the same key and
 * IV from the pass phrase and the fixed salt on every call. Text encrypted with a phrase therefore
 * decrypts only with that same phrase.
 */
package de.norlerex.dev.wfc.other;

import android.util.Base64;

import com.bugfender.sdk.Bugfender;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

public class Encryption {

    /**
     * The Base64 output has no line wrapping and no padding; decrypt reads it back with the same
     * flags.
     */
    private final static int BASE_64_FLAGS = Base64.NO_WRAP | Base64.NO_CLOSE | Base64.NO_PADDING;
    private static final byte[] SALT = "salt_placeholder".getBytes();
    private static final int ITERATION_COUNT = 4096;
    private static final int KEY_LENGTH = 256;
    private static final String ALGORITHM = "PBEWITHSHA256AND256BITAES-CBC-BC";

    public static String encrypt(String passPhrase, String text) {
        return execute(text, passPhrase, Cipher.ENCRYPT_MODE);
    }

    public static String decrypt(String passPhrase, String text) {
        return execute(text, passPhrase, Cipher.DECRYPT_MODE);
    }

    private static String execute(final String text, final String passPhrase, final int encryptMode) {
        try {
            final byte[] input = text.getBytes();
            final byte[] salt = SALT;
            final PBEKeySpec pbeKeySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH);

            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(ALGORITHM);
            final SecretKey sk = secretKeyFactory.generateSecret(pbeKeySpec);
            // The IV is built from the salt array instead of being stored with the ciphertext,
            // which lets decrypt recreate it from the same constants.
            final IvParameterSpec iv = new IvParameterSpec(salt);

            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(encryptMode, sk, iv);
            if (encryptMode == Cipher.DECRYPT_MODE) {
                return new String(cipher.doFinal(Base64.decode(input, BASE_64_FLAGS)));
            } else if (encryptMode == Cipher.ENCRYPT_MODE) {
                return new String(Base64.encode(cipher.doFinal(input), BASE_64_FLAGS));
            }
        } catch (Exception e) {
            // Any failure, such as a wrong pass phrase or malformed Base64, is logged and the
            // method returns null, so callers must check the result.
            Bugfender.e("Encryption", e.getMessage());
        }
        return null;
    }
}
