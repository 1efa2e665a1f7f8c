/*
 * Decrypts a received radio meter telegram by trying AES keys in turn and reports whether one of
 * them produced meter values.
 */
package de.norlerex.dev.wfc.plugin.funk

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.other.TAG
import de.quavatra.hydrometer.HydroMeterTelegram

/**
 * Keys tried after the meter's own password: the all-zero AES-128 key that unconfigured
 * wireless M-Bus meters use.
 */
private val defaultKeys: List<ByteArray> = listOf(ByteArray(16))

/**
 * Tries to decrypt the telegram with the password (the meter's AES-128 key as 32 hex digits,
 * blanks and dashes ignored) and then with the default keys. Succeeds when a key decrypts the
 * telegram and yields meter values.
 */
fun tryToDecryptWithDefaults(telegram: HydroMeterTelegram, password: String?): Boolean {
    // The password key comes first when it parses; a password that does not parse is dropped
    // silently, so only the default keys are tried.
    val keys = listOfNotNull(password?.let { hexKeyOrNull(it) }) + defaultKeys

    for (key in keys) {
        try {
            // A decrypt that returns true but yields no values counts as a miss, and the next key
            // is tried; a key that throws is logged and skipped.
            if (telegram.decrypt(key) && !telegram.meterValues.isNullOrEmpty()) {
                return true
            }
        } catch (e: Exception) {
            Bugfender.d(telegram.TAG, "Entschlüsselung fehlgeschlagen: ${e.message}")
        }
    }
    return false
}

/**
 * 16 key bytes from 32 hex digits, or null if the text is no such key.
 */
private fun hexKeyOrNull(text: String): ByteArray? {
    val hex = text.filterNot { it.isWhitespace() || it == '-' }
    // Spaces and dashes are removed first; any other length than 32, or a non-hex character such
    // as 'G', returns null.
    if (hex.length != 32 || hex.any { Character.digit(it, 16) < 0 }) return null
    // Each byte comes from two digits, e.g. "A7" gives 167, stored as the signed byte -89.
    return ByteArray(16) { i -> hex.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
}
