/*
 * Lists the digest algorithms String.hash can apply; MD5 is the only one.
 */
package kotnexlib

/**
 * Digest algorithms for [hash]; [algorithmName] is the name java.security.MessageDigest knows.
 */
enum class HashAlgorithm(val algorithmName: String) {
    MD5("MD5")
}
