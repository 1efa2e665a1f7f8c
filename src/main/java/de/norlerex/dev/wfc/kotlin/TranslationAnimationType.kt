/*
 * Enumerates four fade animation kinds: fading in or out, each in RTL or LTR direction.
 */
package de.norlerex.dev.wfc.kotlin

enum class TranslationAnimationType {
    FadeInRTL,
    FadeOutRTL,
    FadeInLTR,
    FadeOutLTR
}
