/*
 * Provides the app's Material 3 theme: a fixed dark or light color scheme, picked by darkTheme,
 * which follows the system setting unless the caller passes a value.
 */
package com.example.poc_android_app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Gold = Color(0xFFD4AF37)
private val Olive = Color(0xFF556B2F)

/**
 * Only these five roles are set; every other color role keeps Material's dark defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Gold,
    onPrimary = Color(0xFF121212),
    secondary = Olive,
    background = Color(0xFF121212),
    surface = Color(0xFF1E1E1E)
)

/**
 * Primary is a darker gold than in the dark scheme, while secondary stays the same olive.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF8A6D1E),
    onPrimary = Color.White,
    secondary = Olive,
    background = Color(0xFFF7F4EC),
    surface = Color.White
)

@Composable
fun Poc_android_appTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only the color scheme is replaced, so typography and shapes keep MaterialTheme's defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
