package com.example.poc_android_app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** The backdrop of the trading-card collection; dark in both themes, as its texts are light. */
@Composable
fun PokecardsBackground(isDarkTheme: Boolean, content: @Composable () -> Unit) {
    val colors = if (isDarkTheme) listOf(Color(0xFF0A0B0E), Color(0xFF1A1A2E)) else listOf(Color(0xFF1A1A2E), Color(0xFF2B2F3C))
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(colors))) {
        content()
    }
}
