/*
 * Defines the app's fixed palette as top-level Compose colors. Theme.kt feeds colorPrimary,
 * colorAccent and colorPrimaryDark into both static Material color schemes, and WfcButton uses
 * colorAccent and dashGrey directly. Each literal is a 32-bit ARGB value whose first byte is
 * alpha, so the 0xFF entries are fully opaque.
 */
package de.norlerex.dev.wfc.theme

import androidx.compose.ui.graphics.Color

val colorPrimary = Color(0xFF35424F)
val colorPrimaryDark = Color(0xFF465769)
val colorPrimaryChatReceive = Color(0xFF647485)
val colorAccent = Color(0xFFB82335)

//COMPOSE
val redButton = colorAccent
val cardGrey = Color(0xFFFAFAFA)
val dashGrey = Color(0xFF7B7C7C)
val processTextGrey = Color(0xFF9AA0A7)
val processTextWhite = Color(0xFFFFFFFF)
/**
 * Same RGB as dashGrey, but the 0x64 alpha makes it partly transparent, so it tints whatever is
 * drawn beneath it.
 */
val disabledGrey = Color(0x647B7C7C)
/**
 * Alias of colorPrimaryDark, so changing that color also changes this one.
 */
val swipeBack = colorPrimaryDark
val swipeBack1 = Color(0xFF4CAE50)
val swipeBack2 = Color(0xFFF34336)
val statusbar = Color(0xFF2B3540)
val cardCheckGreen = Color(0xFFC7E5C8)
val checkGreen = Color(0xFF4CAE50)
/**
 * A 0x40 alpha tint of the checkGreen RGB; cancelRed does the same with the colorAccent RGB.
 */
val activeOrder = Color(0x404CAE50)
val pickerRed = Color(0xFFBD303E)
val pickerYellow = Color(0xFFFFF700)
val pickerGreen = Color(0xFF319406)
val pickerBlue = Color(0xFF030D5C)
val pickerPurple = Color(0xFF53377A)
val pickerPink = Color(0xFFFF0084)
val pickerOrange = Color(0xFFFF9640)
val pickerLightGreen = Color(0xFF9FF19C)
val successGreen = Color(0xFF4CAE50)
val dividerGrey = Color(0xFFD8D8D8)
val cardExpandedGroup = Color(0x26B82335)
val cardExpandedGrey = Color(0xFFDADADA)
val groupingGrey = Color(0xFFF3F3F3)
val groupingWhite = Color(0xFFFFFFFF)
val orderWhite = Color(0xFFFFFFFF)
val cancelRed = Color(0x40B82335)
val galleryBackground = Color(0xD8000000)
val lightGrey = Color(0xFFD3D3D3)
val darkGrey = Color(0xFF505050)
val settingsGrey = Color(0xFFFFFFFF)
val picker1 = Color(0xFFEE4035)
val picker2 = Color(0xFFF37736)
val picker3 = Color(0xFF9FF19C)
val picker4 = Color(0xFF7BC043)
val picker5 = Color(0xFF0392CF)
val picker6 = Color(0xFF53377A)
val picker7 = Color(0xFF851E3E)
val picker8 = Color(0xFFF6CD61)
val itemSelectedBlue = Color(0xFF57A8E8)



/**
 * The alpha is 0x00, so the RGB part has no visible effect.
 */
val transparent = Color(0x00FFFFFF)
