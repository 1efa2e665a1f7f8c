/*
 * Speed presets for the animated Kitt light: a larger num gives a shorter fade, so FAST at 20
 * fades over a twentieth of the sweep.
 */
package bayern.kickner.loadingdialogs

/**
 * How fast a light of KittLoadingLightAnimated fades in: the fade takes the sweep duration divided by num.
 */
enum class DurationIn(val num: Int) {
    FAST(20),
    NORMAL(10),
    SLOW(5),
}

/**
 * How fast a light of KittLoadingLightAnimated fades out behind the moving head: the sweep duration
 * divided by num. Slower fading leaves a longer trail.
 */
enum class DurationOut(val num: Int) {
    FAST(8),
    NORMAL(4),
    SLOW(2),
}
