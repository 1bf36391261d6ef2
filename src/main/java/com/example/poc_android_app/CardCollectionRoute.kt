package com.example.poc_android_app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.flow.drop

/**
 * The trading-card collection as a route of the main part: the collection is read from the device,
 * every change to it is written back, and the card data kept on the device feeds the manual search.
 */
@Composable
fun CardCollectionRoute(onNavigateHome: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    val collected = remember { mutableStateListOf<CollectedCard>().apply { addAll(LocalCardCache.load(context)) } }
    LaunchedEffect(collected) {
        snapshotFlow { collected.toList() }.drop(1).collect { LocalCardCache.save(context, it) }
    }
    DisposableEffect(view) {
        HapticManager.view = view
        onDispose { HapticManager.view = null }
    }
    CardCollectionScreen(
        username = CatalogPreferences.getCollectorEmail(context),
        tcgData = remember { LocalDataManager.load(context) },
        collected = collected,
        onNavigateHome = onNavigateHome,
        onCardClick = {},
        isDarkTheme = LocalIsDarkTheme.current,
        lang = if (LanguageHelper.getActiveLanguageCode() == LanguageHelper.LANGUAGE_DE) Lang.DE else Lang.EN,
        authToken = CatalogPreferences.activeAccessToken,
    )
}
