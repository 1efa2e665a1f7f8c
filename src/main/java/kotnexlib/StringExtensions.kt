/*
 * String helpers for compression, hashing, substring tests, a null-or-blank test and the IEC
 * 62056-21 block check. Two of them also have plain static wrappers for Java callers.
 */
package kotnexlib

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.GZIPOutputStream
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * GZIP-compresses the UTF-8 bytes of this string and returns them Base64-encoded, or null if
 * compressing fails.
 */
fun String.compress(): String? = try {
    val bos = ByteArrayOutputStream()
    // use closes the GZIP stream, which writes its trailer, so bos is read only once the data is
    // complete.
    GZIPOutputStream(bos).use { it.write(this.toByteArray(Charsets.UTF_8)) }
    Base64.getEncoder().encodeToString(bos.toByteArray())
} catch (e: Exception) {
    // Any failure gives null rather than an exception.
    null
}

/** Digest of the UTF-8 bytes of this string as lower-case hex, e.g. MD5 gives 32 characters. */
fun String.hash(algorithm: HashAlgorithm): String =
    MessageDigest.getInstance(algorithm.algorithmName)
        .digest(this.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/** True when this string contains at least one of [candidates]. */
fun String.containsOneOf(candidates: List<String>, ignoreCase: Boolean = false): Boolean =
    candidates.any { this.contains(it, ignoreCase) }

/** True when either string contains the other, e.g. "00001234" and "1234". */
fun String.crossContains(other: String, ignoreCase: Boolean = false): Boolean =
    this.contains(other, ignoreCase) || other.contains(this, ignoreCase)

@OptIn(ExperimentalContracts::class)
fun String?.isNotNullOrBlank(): Boolean {
    // Lets the compiler treat the string as non-null wherever this returned true.
    contract { returns(true) implies (this@isNotNullOrBlank != null) }
    return !this.isNullOrBlank()
}

/**
 * The extension also compiles to a static isNotNullOrBlank(String), so this wrapper needs another
 * JVM name.
 */
@JvmName("isNotNullOrBlankOf")
fun isNotNullOrBlank(value: String?): Boolean = value.isNotNullOrBlank()

/**
 * Block check character of IEC 62056-21 (IEC 1107): the XOR of all characters of this string
 * (the caller passes the part after SOH/STX up to and including ETX). Returned as a one-character
 * string so it can be appended to the frame; with [printSeperate] the value is also printed as hex.
 */
fun String.calcBcc(printSeperate: Boolean = true): String {
    var bcc = 0
    // For example, "AB" gives 0x41 xor 0x42 = 0x03. The mask keeps only the low byte of each
    // character.
    for (c in this) bcc = bcc xor (c.code and 0xFF)
    val bccChar = bcc.toChar()
    if (printSeperate) println("BCC: 0x%02X".format(bcc))
    return bccChar.toString()
}

@JvmName("calcBccOf")
fun calcBcc(value: String, printSeperate: Boolean = true): String = value.calcBcc(printSeperate)
