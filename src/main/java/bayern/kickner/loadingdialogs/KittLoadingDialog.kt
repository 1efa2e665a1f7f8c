/*
 * Draws two horizontal scanner-style rows of lights in Compose, each driven by an infinite
 * transition that sweeps a position back and forth across the row. KittLoadingLight turns an
 * animated float into one integer index and colours each cell by its distance from that index,
 * flipping direction through its own state. KittLoadingLightAnimated animates a continuous
 * position from 0 to lightCount in reverse-repeat mode and hands each cell an on/off flag. Each
 * lit cell in the second row is drawn by SingleLightElement, which fades a colour layer in or out.
 */
package bayern.kickner.loadingdialogs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Lights one cell at a time and shades up to two cells behind it, with the direction held in
 * composable state rather than by the transition's repeat mode.
 */
@Composable
fun KittLoadingLight(
    activeColor: Color = Color(0xFFE30000),
    nearColor: Color = Color(0xFFDA2727),
    farColor: Color = Color(0xFFDC5151),
    inactiveColor: Color = Color(0xFFE89A9A),
    lightCount: Int = 9,
    spacing: Dp = 3.dp,
    durationMillis: Int = 2500,
) {
    // Recomputed from progress on every recomposition; values outside 0 until lightCount light no
    // cell, which lets the sweep run off either edge.
    var currentLight by remember { mutableIntStateOf(0) }
    // Decides both which way progress runs and on which side of the lit cell the trailing colours
    // fall.
    var runForwards by remember { mutableStateOf(true) }

    val transition = rememberInfiniteTransition(label = "")
    // Flipping runForwards swaps the initial and target values and the keyframe order passed here
    // on the next recomposition.
    val progress =
        transition.animateFloat(
            initialValue = if (runForwards) Start else End,
            targetValue = if (runForwards) End else Start,
            animationSpec =
                infiniteRepeatable(
                    animation =
                        keyframes {
                            this.durationMillis = durationMillis
                            if (runForwards) {
                                Start at 0 with CubicBezierEasing(0.2f, 0f, 0.8f, 1f)
                                End at durationMillis
                            } else {
                                End at 0 with CubicBezierEasing(0.2f, 0f, 0.8f, 1f)
                                Start at durationMillis
                            }
                        },
                ),
            label = "Kitt",
        ).value
    // Scaling by 10 maps Start..End (-0.2..1.2) to indices -2..12, for example progress 0.47
    // becomes 5.
    currentLight = (progress * 10).roundToInt()

    // With the default lightCount 9, reaching index 11 turns the sweep back and reaching -2 turns
    // it forward again.
    if (currentLight == lightCount + 2) runForwards = false
    if (currentLight == -2) runForwards = true

    Row(
        modifier =
            Modifier
                .background(color = Color.Black)
                .padding(top = spacing, bottom = spacing),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Spacer(modifier = Modifier.width(spacing))
        // Each cell is followed by a spacer, so together with the leading one there is a gap at
        // both ends and between all cells.
        repeat(lightCount) { index ->
            val nearer = if (runForwards) index + 1 else index - 1
            // Forwards with currentLight 5, cell 5 is active, cell 4 matches nearer and cell 3
            // matches farther; backwards, cells 6 and 7 take those colours instead.
            val farther = if (runForwards) index + 2 else index - 2
            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .background(
                            color =
                                // the lights trailing the current one get fading colors
                                when (currentLight) {
                                    index -> activeColor
                                    nearer -> nearColor
                                    farther -> farColor
                                    else -> inactiveColor
                                },
                        ).height(10.dp),
                contentAlignment = Alignment.TopStart,
            ) {}
            Spacer(modifier = Modifier.width(spacing))
        }
    }
}

/**
 * Start and End overshoot 0..1 so that the scaled index passes beyond the first and last cell.
 */
private const val Start = -0.2f
private const val End = 1.2f
private const val START_NEW_LIGHT = 0f
private const val END_NEW_LIGHT = 1f

@Composable
fun KittLoadingLightAnimated(
    lightCount: Int = 8, // 3 ... 30
    durationMillis: Int = 1_000, // 250 ... Int.MAX_VALUE
    activeColor: Color = Color(0xFFFF0000),
    cellColor: Color = Color(0xC9940D0D),
    spacing: Dp = 2.dp,
    backgroundColor: Color = Color.Black,
    height: Dp = 15.dp,
    padding: Dp = spacing,
    durationIn: DurationIn = DurationIn.NORMAL,
    durationOut: DurationOut = DurationOut.NORMAL,
) {
    // check throws IllegalStateException, so a lightCount outside 3..30 or a durationMillis under
    // 250 fails at composition time.
    check(lightCount in 3..30)
    check(durationMillis in 250..Int.MAX_VALUE)

    val transition =
        rememberInfiniteTransition(label = "Kitt")
    // Runs from 0 up to lightCount and, in Reverse mode, back down, taking durationMillis for each
    // pass.
    val position =
        transition.animateFloat(
            initialValue = START_NEW_LIGHT,
            targetValue = END_NEW_LIGHT * lightCount,
            animationSpec =
                infiniteRepeatable(
                    animation =
                        keyframes {
                            this.durationMillis = durationMillis
                        },
                    repeatMode = RepeatMode.Reverse,
                ),
            label = "Kitt",
        )

    Row(
        modifier =
            Modifier
                .height(height)
                .fillMaxWidth()
                .background(backgroundColor)
                .padding(padding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Spacer(modifier = Modifier.width(spacing))
        repeat(lightCount) { index ->
            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                // A cell is on while position lies in [index, index + 1], so position 2.5 lights
                // only cell 2, while exactly 3.0 lights cells 2 and 3. Fade times are
                // durationMillis divided by the enum's num using integer division, so a larger num
                // gives a shorter fade.
                SingleLightElement(
                    isOn = (index * END_NEW_LIGHT) <= position.value && position.value <= (index + END_NEW_LIGHT),
                    color = activeColor,
                    cellColor = cellColor,
                    fadeInMillis = durationMillis / durationIn.num,
                    fadeOutMillis = durationMillis / durationOut.num,
                )
            }
            Spacer(modifier = Modifier.width(spacing))
        }
    }
}

/**
 * Always paints cellColor as the unlit base and stacks the active colour on top only while isOn is
 * true.
 */
@Composable
private fun SingleLightElement(
    isOn: Boolean,
    color: Color = Color(0xFFFF0000),
    cellColor: Color = Color(0xC9940D0D),
    fadeInMillis: Int,
    fadeOutMillis: Int,
) {
    Box(
        modifier = Modifier.fillMaxSize().background(cellColor),
        contentAlignment = Alignment.TopStart,
    ) {
        // Fades linearly, so when isOn flips before a fade finishes, the light can still be partly
        // visible as the position moves on.
        AnimatedVisibility(
            visible = isOn,
            enter = fadeIn(animationSpec = tween(durationMillis = fadeInMillis, easing = LinearEasing)),
            exit = fadeOut(animationSpec = tween(durationMillis = fadeOutMillis, easing = LinearEasing)),
        ) {
            Box(
                modifier =
                    Modifier
                        .background(color = color)
                        .fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {}
        }
    }
}
