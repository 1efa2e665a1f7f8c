/*
 * Stand-in for the device's Android keystore: the JCA provider "AndroidKeyStore" that Android installs in every app
 * process, whose keys live in the secure hardware (other/BiometricUtil.kt). It offers what the app asks
 * for: KeyStore "AndroidKeyStore" (load(null), getKey, deleteEntry, ...) and KeyGenerator "AES" initialised with a
 * KeyGenParameterSpec, which stores the new key under the spec's alias. The keys are ordinary software AES keys,
 * kept in memory for the life of the process (on a device they outlive the app's starts, as here its restarts in
 * one JVM do); the ciphers are those of the JVM's own providers. Register as the device does:
 * Security.addProvider(new device.AndroidKeyStoreProvider()).
 */
package device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The keys of the store by alias. */
    private static final Map<String, Entry> KEYS = new ConcurrentHashMap<>();

    private static final class Entry {
        final SecretKey key;
        final Date created = new Date();

        Entry(SecretKey key) { this.key = key; }
    }

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "stand-in for the device's Android keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
    }

    /** KeyStore "AndroidKeyStore": the keys of this process by alias; only secret keys, no certificates. */
    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("InputStream not supported");
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }

        @Override public Key engineGetKey(String alias, char[] password) {
            Entry e = KEYS.get(alias);
            // The stored key object itself comes back, and its bytes can be read with getEncoded.
            // A key from a device keystore gives null there.
            return e == null ? null : e.key;
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("only secret keys are kept: " + key);
            KEYS.put(alias, new Entry((SecretKey) key));
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Operation not supported because key encoding is unknown");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificates are not kept");
        }

        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        @Override public Date engineGetCreationDate(String alias) {
            Entry e = KEYS.get(alias);
            return e == null ? null : new Date(e.created.getTime());
        }

        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    }

    /** KeyGenerator "AES": a new key of the spec's size (128 bits unless given) under the spec's alias. */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("Cannot initialize without a KeyGenParameterSpec parameter");
        }

        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("Cannot initialize without a KeyGenParameterSpec parameter");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("Cannot initialize without a KeyGenParameterSpec parameter");
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            try {
                KeyGenerator software = KeyGenerator.getInstance("AES");
                // Only the alias and key size of the spec are used. The purposes, block modes,
                // paddings and user-authentication settings that the device keystore enforces on
                // each use of a key are ignored, so no use of this key ever fails because of them.
                int size = spec.getKeySize() == -1 ? 128 : spec.getKeySize();
                if (random != null) software.init(size, random); else software.init(size);
                SecretKey key = software.generateKey();
                KEYS.put(spec.getKeystoreAlias(), new Entry(key));
                return key;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
