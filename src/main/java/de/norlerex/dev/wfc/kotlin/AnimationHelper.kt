/*
 * Builds view animations: horizontal slides of one view width with createTranslateAnimation, and
 * opacity fades with createAlphaAnimation. Both functions pick their start and end values from the
 * requested constant and set the duration. When a callback is given, each attaches a listener
 * whose only action is to run that callback when the animation ends.
 */
package de.norlerex.dev.wfc.kotlin

import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

/**
 * X values are fractions of the view's own width, so 1.0f is one full width. Y stays at 0 in every
 * branch, which keeps the movement purely horizontal.
 */
fun createTranslateAnimation(animationType: TranslationAnimationType, time: Long = 100, onAnimationEnd: (() -> Unit)? = null): TranslateAnimation {
    val animation = when(animationType) {
        // Starts one width to the right and moves to the resting place, so the view enters from
        // the right.
        TranslationAnimationType.FadeInRTL -> TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f
        )
        // Moves from the resting place to one width to the left, so the view leaves to the left.
        TranslationAnimationType.FadeOutRTL -> TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f
        )
        TranslationAnimationType.FadeInLTR -> TranslateAnimation(
            Animation.RELATIVE_TO_SELF, -1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f
        )
        TranslationAnimationType.FadeOutLTR -> TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f
        )
    }
    animation.duration = time
    if (onAnimationEnd != null) {
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(anim: Animation?) { }
            override fun onAnimationEnd(anim: Animation?) { onAnimationEnd() }
            override fun onAnimationRepeat(anim: Animation?) { }
        })
    }
    return animation
}

fun createAlphaAnimation(animationType: AnimationType, time: Long = 150, onAnimationEnd: (() -> Unit)? = null): AlphaAnimation {
    val animation = when(animationType) {
        AnimationType.FadeIn -> AlphaAnimation(0f, 1f)
        AnimationType.FadeOut -> AlphaAnimation(1f, 0f)
    }
    animation.duration = time
    if (onAnimationEnd != null) {
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(anim: Animation?) { }
            override fun onAnimationEnd(anim: Animation?) { onAnimationEnd() }
            override fun onAnimationRepeat(anim: Animation?) { }
        })
    }
    return animation
}
