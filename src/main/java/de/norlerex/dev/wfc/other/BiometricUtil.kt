/*
 * Keeps a secret string, here the PIN from the PIN-login dialog, so that it can be read back only
 * after a biometric prompt succeeds. It also offers a plain fingerprint check and an availability
 * test. encryptData creates an AES key in the Android Keystore that requires user authentication
 * and readies a cipher for it. It hands that cipher to a BiometricPrompt, and only after the
 * prompt succeeds does the unlocked cipher encrypt; the Base64 ciphertext and IV then go into a
 * private SharedPreferences file. decryptData reads the IV back, prepares the cipher for
 * decryption and runs it through a prompt again, while deleteBiometrics removes the key and both
 * stored values.
 */
package de.norlerex.dev.wfc.other

import android.app.Activity
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.gui.activities.PinActivity
import de.norlerex.dev.wfc.kotlin.showToast
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.services.showDialog
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

object BiometricUtil {
    /**
     * Used both as the keystore provider and type name and as the name of the SharedPreferences
     * file that holds the ciphertext and IV.
     */
    private const val ANDROID_KEY_STORE = "AndroidKeyStore"
    /**
     * Serves as the keystore alias of the key and as the preferences key under which the Base64
     * ciphertext is stored.
     */
    private const val KEY_NAME = "WFM_IDESIA"
    /**
     * Preferences key for the Base64 IV; decryption needs exactly the IV that encryption produced.
     */
    private const val KEY_IV = "iv"

    /**
     * Return codes of isBiometricsAvailable: 1 usable, 0 hardware present but nothing enrolled, -1
     * any other state.
     */
    const val FINGERPRINT_AVAILABLE = 1
    const val FINGERPRINT_AVAILABLE_NONE_ENROLLED = 0
    const val FINGERPRINT_NOT_AVAILABLE = -1

    /***
     * Speichert den Ciphertext (Base64)
     */
    private fun Context.storeEncryptedString(value: String) =
        getSharedPreferences(ANDROID_KEY_STORE, Context.MODE_PRIVATE).edit()
            .putString(KEY_NAME, value)
            .apply()

    /***
     * Läd den Ciphertext (Base64)
     */
    private fun Context.loadEncryptedString() =
        getSharedPreferences(ANDROID_KEY_STORE, Context.MODE_PRIVATE).getString(KEY_NAME, null)

    /**
     * Speichert den IV (Base64), welcher zum entschlüsseln des Strings gebraucht wird
     */
    private fun Context.storeIV(value: String) =
        getSharedPreferences(ANDROID_KEY_STORE, Context.MODE_PRIVATE).edit()
            .putString(KEY_IV, value)
            .apply()

    /**
     * Läd den IV (Base64), welcher zum entschlüsseln des Strings gebraucht wird
     */
    private fun Context.loadIV() =
        getSharedPreferences(ANDROID_KEY_STORE, Context.MODE_PRIVATE).getString(KEY_IV, null)

    /**
     * Erstellt einen neuen SecretKey im AndroidKeyStore
     * - Mit User-Authentifizierung und optionaler Fingerprint invalidation
     */
    private fun generateSecretKey(invalidatedByBiometricEnrollment: Boolean = true) =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE).apply {
            // The key allows only CBC with PKCS7 padding, matching getCipher. Authentication is
            // required and no validity time is set, so each encrypt or decrypt must be unlocked by
            // a BiometricPrompt that carries the cipher in a CryptoObject.
            init(
                KeyGenParameterSpec.Builder(
                    KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment)
                    .build()
            )
        }.generateKey()

    /***
     * Ruft den SecretKey aus dem AndroidKeyStore ab
     * Null = Key existiert nicht
     */
    private fun getSecretKey(): SecretKey? {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE)

        // Before the keystore can be accessed, it must be loaded.
        keyStore.load(null)
        // A missing alias, or an entry that is not a secret key, yields null; encryptData and
        // decryptData turn that into an IllegalStateException.
        return keyStore.getKey(KEY_NAME, null) as? SecretKey
    }

    /**
     * Builds "AES/CBC/PKCS7Padding", the transformation the generated key permits; each call
     * returns a fresh instance, so every operation has its own state.
     */
    private fun getCipher(): Cipher {
        return Cipher.getInstance(
            KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7
        )
    }

    /**
     * Deletes the key and clears the whole preferences file, ciphertext and IV alike; a later
     * decryptData then fails in getSecretKey and reports this through its callback.
     */
    fun deleteBiometrics(context: Context) {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE)
        keyStore.load(null)
        keyStore.deleteEntry(KEY_NAME)
        context.getSharedPreferences(ANDROID_KEY_STORE, Context.MODE_PRIVATE).edit().clear()
            .apply()
    }

    /**
     * 1. Authentifizierung via Fingerabdruck
     * 2. Cipher wird mit der Fingerabdruck verknüpft
     * 3. Verschlüsselung von $dataToEncrypt via SecretKey durch den Cipher
     * 4. Ciphertext und nonce/IV (Initialization Vector) werden im sharedPrefs der App gespeichert
     */
    private fun showFingerprintPromptForEncryption(
        activity: AppCompatActivity,
        promptInfo: BiometricPrompt.PromptInfo? = null,
        cipher: Cipher,
        dataToEncrypt: String,
        callback: (success: Boolean, errorMsg: String?) -> Unit
    ) {
        // A caller-supplied PromptInfo replaces this default; the negative button text is
        // mandatory when no device-credential fallback is allowed.
        val promptInfo2 = promptInfo ?: BiometricPrompt.PromptInfo.Builder()
            .setTitle("Fingerabdruck")
            .setSubtitle("Bitte authentifizieren Sie sich mit Ihrem Fingerabdruck, um sich zukünftig mit diesem anmelden zu können")
            .setNegativeButtonText("Abbrechen")
            .build()

        // The callbacks arrive after this method has returned, so results reach the caller only
        // through callback.
        BiometricPrompt(activity, object :
            BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)

                // The cipher in the result is the one passed in the CryptoObject, now unlocked.
                // Its IV is read back because the keystore chose it during init.
                try {
                    //Erstellt den ciphertext (wird später als input zur Dekodierung verwendet)
                    val ciphertext = result.cryptoObject?.cipher?.doFinal(
                        dataToEncrypt.toByteArray(Charsets.UTF_8)
                    )

                    //Speichert den ciphertext (in Base64)
                    activity.storeEncryptedString(Base64.encodeToString(ciphertext, Base64.DEFAULT))

                    //Speichert den IV (wird zur Berechnung benötigt)
                    activity.storeIV(
                        Base64.encodeToString(
                            result.cryptoObject?.cipher?.iv, Base64.DEFAULT
                        )
                    )

                    // Any exception from encrypting or storing is reported as callback(false,
                    // message) rather than escaping the prompt callback.
                    callback(true, null)
                    Bugfender.d(getTAG(this), "BiometricUtil#showFingerprintPrompt - Verschlüsselung erfolgreich")
                } catch (e: Exception) {
                    callback(false, e.message)
                    Bugfender.e(getTAG(this), e.message)
                }
            }

            override fun onAuthenticationError(
                errorCode: Int, errString: CharSequence
            ) {
                super.onAuthenticationError(errorCode, errString)
                Bugfender.e(
                    getTAG(this),
                    "BiometricUtil#showFingerprintPrompt#onAuthenticationError - errorCode=$errorCode, errString=$errString"
                )

                // Cancel, the negative button and lockouts end here; for a permanent lockout, a
                // hint to unlock the device with PIN, password or pattern is appended to the
                // system text.
                callback(
                    false,
                    errString.toString() + if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) "\nBitte sperren Sie Ihr Gerät und geben Sie Ihre Pin, Passwort oder Muster ein, um den Fingerabdrucksensor erneut verwenden zu könnne." else ""
                )
            }

            // An unrecognized finger only logs; the prompt stays open for another try, so the
            // callback is not called.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Bugfender.i(
                    getTAG(this),
                    "Fingerabdruck nicht erkannt. Erneut versuchen. (Verschlüsseln)"
                )
            }
        }).authenticate(promptInfo2, BiometricPrompt.CryptoObject(cipher))
    }

    /**
     * 1. Authentifizierung via Fingerabdruck
     * 2. Cipher wird mit der Fingerabdruck und nonce/IV verknüpft
     * 3. Entschlüsselung des gespeicherten Ciphertexts via SecretKey durch den Cipher
     */
    private fun showFingerprintPromptForDecryption(
        activity: AppCompatActivity,
        promptInfo: BiometricPrompt.PromptInfo? = null,
        cipher: Cipher,
        callback: (result: String?, errorMsg: String?) -> Unit
    ) {
        val promptInfo2 = promptInfo ?: BiometricPrompt.PromptInfo.Builder()
            .setTitle("Fingerabdruck")
            .setSubtitle("Bitte authentifizieren Sie sich mit Ihrem Fingerabdruck.")
            .setNegativeButtonText("Abbrechen")
            .build()

        BiometricPrompt(activity, object
            : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                // Decrypts the stored Base64 ciphertext with the cipher that decryptData prepared
                // using the stored IV.
                val bytes = result.cryptoObject?.cipher?.doFinal(
                    Base64.decode(
                        activity.loadEncryptedString(), Base64.DEFAULT
                    )
                )

                // A null cryptoObject or cipher gives callback(null, null); otherwise the bytes
                // become UTF-8 text, the charset used when encrypting.
                callback(if (bytes != null) String(bytes, Charsets.UTF_8) else null, null)
                Bugfender.d(getTAG(this), "BiometricUtil#showFingerprintPrompt - Entschlüsselung erfolgreich")
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                Bugfender.e(
                    getTAG(this),
                    "BiometricUtil#showFingerprintPrompt#onAuthenticationError - errorCode=$errorCode, errString=$errString"
                )

                // Same mapping as in the encryption prompt: a null result plus the system text,
                // with the unlock hint for a permanent lockout.
                callback(
                    null,
                    errString.toString() + if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT
                    ) "\nBitte sperren Sie Ihr Gerät und geben Sie Ihre Pin, Passwort oder Muster ein, um den Fingerabdrucksensor erneut verwenden zu könnne."
                    else ""
                )
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Bugfender.i(
                    getTAG(this),
                    "Fingerabdruck nicht erkannt. Erneut versuchen. (Entschlüsseln)"
                )
            }
        }).authenticate(promptInfo2, BiometricPrompt.CryptoObject(cipher))
    }

    /**
     * Plain identity check without a CryptoObject, so no key is used; the callback gets true on
     * success or false with the system error text.
     */
    fun showFingerprintPrompt(
        activity: AppCompatActivity,
        promptInfo: BiometricPrompt.PromptInfo? = null,
        callback: (result: Boolean, error: String?) -> Unit
    ) {
        val promptInfo2 = promptInfo ?: BiometricPrompt.PromptInfo.Builder()
            .setTitle("Fingerabdruck")
            .setSubtitle("Bitte authentifizieren Sie sich mit Ihrem Fingerabdruck")
            .setNegativeButtonText("Abbrechen")
            .build()

        BiometricPrompt(activity, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                Bugfender.e(
                    getTAG(this),
                    "BiometricUtil#showFingerprintPrompt#onAuthenticationError - errorCode=$errorCode, errString=$errString"
                )
                // Unlike the crypto prompts, no lockout hint is added here.
                callback(false, errString.toString())
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                callback(true, null)
            }

            // Failed attempts only log and keep the prompt open.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Bugfender.i(
                    getTAG(this),
                    "Fingerabdruck nicht erkannt. Erneut versuchen."
                )
            }
        }).authenticate(promptInfo2)
    }

    /**
     * Checks the BIOMETRIC_WEAK class: BIOMETRIC_SUCCESS maps to 1, BIOMETRIC_ERROR_NONE_ENROLLED
     * to 0, and a code such as missing hardware is logged and maps to -1.
     */
    fun isBiometricsAvailable(activity: Activity) =
        when (val code = BiometricManager.from(activity).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        )) {
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BiometricUtil.FINGERPRINT_AVAILABLE_NONE_ENROLLED
            BiometricManager.BIOMETRIC_SUCCESS -> BiometricUtil.FINGERPRINT_AVAILABLE
            else -> BiometricUtil.FINGERPRINT_NOT_AVAILABLE.also {
                //Mögliche Fehler Codes siehe BiometricManager#canAuthenticate()

                Bugfender.i(
                    getTAG(BiometricUtil),
                    "BiometricUtil#isBiometricAvailable - Not Available - Code=$code"
                )
            }
        }

    /**
     * The result arrives through the callback: at once on a setup error, otherwise later from the
     * prompt.
     */
    fun encryptData(
        activity: AppCompatActivity,
        dataToEncrypt: String,
        callback: (success: Boolean, errorMsg: String?) -> Unit
    ) {
        try {
            // A key is generated on every call, with invalidation by enrollment turned off, so
            // enrolling another fingerprint later leaves the stored ciphertext readable.
            generateSecretKey(false)
            val cipher: Cipher = getCipher()
            val secretKey: SecretKey =
                getSecretKey() ?: throw IllegalStateException("SecretKey konnte nicht erzeugt werden. (The given alias does not exist or does not identify a key-related entry)")
            // No IV is passed; the keystore picks one, and the success handler stores it next to
            // the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)

            showFingerprintPromptForEncryption(
                activity,
                cipher = cipher,
                dataToEncrypt = dataToEncrypt,
                callback = callback
            )

        } catch (e: Exception) {
            // Errors from key generation, cipher setup or the keystore end here, and in that case
            // the prompt is never shown.
            Bugfender.e(getTAG(BiometricUtil), "BiometricUtil#encryptData, ex=${e}")
            callback(false, e.message)
        }
    }

    /**
     * Requires the key and IV left by an earlier successful encryptData.
     */
    fun decryptData(
        activity: AppCompatActivity,
        callback: (result: String?, errorMsg: String?) -> Unit
    ) {
        try {
            val cipher: Cipher = getCipher()
            val secretKey: SecretKey =
                getSecretKey() ?: throw IllegalStateException("SecretKey konnte nicht erzeugt werden. (The given alias does not exist or does not identify a key-related entry) (2)")

            // If no IV was stored, decoding the null string throws, and the catch below reports
            // this as callback(null, message).
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey,
                IvParameterSpec(Base64.decode(activity.loadIV(), Base64.DEFAULT))
            )
            showFingerprintPromptForDecryption(activity, cipher = cipher, callback = callback)
        } catch (e: Exception) {
            Bugfender.e(getTAG(BiometricUtil), "BiometricUtil#decryptData, ex=${e}")
            callback(null, e.message)
        }
    }

    /**
     * Zeigt die "Dialog" Nachricht an sobald der Login via Pin erfolgreich war
     */
    fun showFingerprintDialogForPinLogin(activity: PinActivity, pin: String, continueFun: () -> Unit){
        // Shown after a successful PIN login: "yes" encrypts the PIN under the fingerprint key,
        // the other button switches off the fingerprint hint, and both paths end in continueFun.
        AlertDialog.Builder(activity)
            .setTitle(R.string.biometric_authentication)
            .setMessage(activity.getString(R.string.futre_usage_of_fingerprint_msg))
            .setPositiveButton(R.string.yes) { di, _ ->
                BiometricUtil.encryptData(
                    activity,
                    pin
                ) { success, errorMsg ->
                    if (success) {
                        // The fingerprint setting is persisted only after the PIN has been
                        // encrypted and stored.
                        SettingsService.settings.fingerprint = true
                        SettingsService.save()
                        showToast(
                            activity,
                            activity.getString(R.string.success_fingerprint_login)
                        )
                        continueFun()
                    } else {
                        // A failed setup shows its error but still continues the login, so the
                        // user is not blocked.
                        BiometricUtil.showDialog(
                            activity,
                            R.string.error,
                            errorMsg ?: ""
                        )
                        continueFun()
                    }
                }
                // Closes the dialog right away; encryption and the prompt continue asynchronously,
                // and continueFun runs later from the callback.
                di.dismiss()
            }.setNegativeButton(activity.getString(R.string.continue_without_fingerprint)) { di, _ ->
                SettingsService.settings.apply {
                    // Hint, dass man den Fingerabdruck Sensor zum anmelden verwenden kann ist deaktiviert
                    fingerprintHint = false
                }
                // Persists the disabled hint before the login continues.
                SettingsService.save()
                continueFun()
                di.dismiss()
            }.show()
    }

}
