/*
 * Builds the Material 3 theme that wraps app content. WfcTheme picks a color scheme from the
 * dark-mode flag and the Android version. It then passes that scheme and the shared Typography to
 * MaterialTheme. The two static schemes share primary, secondary and tertiary from Color.kt and
 * differ only in background, surface variant and on-colors.
 */
package de.norlerex.dev.wfc.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

private val DarkColorScheme = darkColorScheme(
    primary = colorPrimary,
    secondary = colorAccent,
    tertiary = colorPrimaryDark,
    background = Color(0xFF1C1B1F),
    onBackground = Color.White,
    onSurface = Color.White,
    surfaceVariant = Color(0xFF303030)
)

private val LightColorScheme = lightColorScheme(
    primary = colorPrimary,
    secondary = colorAccent,
    tertiary = colorPrimaryDark,
    background = Color(0xFFF5F5F5),
    onBackground = Color.Black,
    onSurface = Color.Black,
    surfaceVariant = Color.White
)

@Composable
fun WfcTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // On API 31 (S) and later, the system's dynamic scheme replaces both static schemes, so
        // the Color.kt brand colors do not reach MaterialTheme there. On older devices
        // dynamicColor has no effect.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        // Reached when dynamic color is off or the device is below API 31.
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
