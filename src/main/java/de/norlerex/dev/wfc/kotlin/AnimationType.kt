/*
 * Chooses whether createAlphaAnimation fades a view in or out.
 */
package de.norlerex.dev.wfc.kotlin

enum class AnimationType {
    FadeIn, FadeOut
}
