/*
 * Decides what the app shows at the top level: the lock screen until a saveable unlocked flag
 * turns true, then the main part, with the paywall modal drawn over either one while
 * CatalogPreferences asks for it. The main part keeps its own back stack as a state list of
 * AppRoute values. Tabs replace the whole stack with one route, while award details and the card
 * collection are pushed on top. Back pops one entry through NavigationDispatcher, falling back to
 * the catalogue. The dark flag and accent colours reach the screens through composition locals.
 */
package com.example.poc_android_app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import com.example.poc_android_app.ui.theme.Poc_android_appTheme

/** True while the app is drawn in its dark colours; read by the vault and community screens. */
val LocalIsDarkTheme = staticCompositionLocalOf { false }

/**
 * Used as the catalogue's gold for badges, chips and icons, and as the default lockGold of
 * LocalCustomColors.
 */
val GoldAccent = Color(0xFFD4AF37)
val DividerColor = Color(0x33808080)
val OnPrimary = Color(0xFF121212)

/**
 * Holds the one extra colour that LocalCustomColors hands down the tree.
 */
data class CustomColors(val lockGold: Color)

/**
 * A composable with no provider above it reads this default, which is built from GoldAccent.
 */
val LocalCustomColors = staticCompositionLocalOf { CustomColors(lockGold = GoldAccent) }

/** The places of the main part: the five tabs, then the routes reached from them. */
sealed class AppRoute {
    /**
     * Start route of every fresh back stack and the target of every home action.
     */
    object Catalog : AppRoute()
    object Vault : AppRoute()
    object Scanner : AppRoute()
    object Community : AppRoute()
    object Settings : AppRoute()
    /**
     * A data class, so two detail entries for the same award id compare equal.
     */
    data class AwardDetail(val awardId: Int) : AppRoute()
    /**
     * Reached only through the button on the vault tab, never from the navigation bar.
     */
    object CardCollection : AppRoute()
}

/**
 * Reads the system dark setting and passes the same value to the theme and to LocalIsDarkTheme, so
 * both always agree.
 */
@Composable
fun App() {
    val isDark = isSystemInDarkTheme()
    Poc_android_appTheme(darkTheme = isDark) {
        CompositionLocalProvider(LocalIsDarkTheme provides isDark) {
            // rememberSaveable keeps the unlocked state across activity recreation, and the lock
            // action sets it back to false.
            var unlocked by rememberSaveable { mutableStateOf(false) }
            Box(Modifier.fillMaxSize()) {
                if (unlocked) {
                    MainPart(onLock = { unlocked = false })
                } else {
                    LoginVaultScreen(onUnlockSuccess = { unlocked = true })
                }
                // Drawn last in the Box, so the modal covers whichever of the two screens is
                // showing.
                if (CatalogPreferences.showPaywallModalState) {
                    PaywallModal()
                }
            }
        }
    }
}

@Composable
private fun MainPart(onLock: () -> Unit) {
    // A plain remember, so the stack is rebuilt with only Catalog whenever MainPart leaves
    // composition, for example after locking and unlocking.
    val backStack = remember { mutableStateListOf<AppRoute>(AppRoute.Catalog) }
    // last() cannot throw here, because every change below leaves at least one entry on the stack.
    val route = backStack.last()
    fun go(to: AppRoute) { backStack.add(to) }
    // Clearing before adding means a tab always starts a one-entry stack, even when that tab is
    // already showing.
    fun tab(to: AppRoute) { backStack.clear(); backStack.add(to) }
    val goHome = { tab(AppRoute.Catalog) }
    val openAward = { id: Int -> go(AppRoute.AwardDetail(id)) }
    val startScanner = { tab(AppRoute.Scanner) }
    // The pop lambda removes the top entry only while more than one remains and reports whether it
    // did. For example, [Vault, CardCollection] pops to Vault, while [Scanner] returns false. The
    // trailing Unit gives the lambda the () -> Unit type the screens expect.
    val back = {
        NavigationDispatcher.navigateBackOrHome(
            popBackStack = { if (backStack.size > 1) { backStack.removeAt(backStack.lastIndex); true } else false },
            navigateHome = goHome
        )
        Unit
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // A tab is highlighted only while its route is on top, so no tab is highlighted on
                // AwardDetail or CardCollection.
                TabItem(route, AppRoute.Catalog, Icons.Filled.Home, stringResource(R.string.catalog_title)) { tab(it) }
                TabItem(route, AppRoute.Vault, Icons.Filled.Lock, stringResource(R.string.settings_vault_title)) { tab(it) }
                TabItem(route, AppRoute.Scanner, Icons.Filled.CameraAlt, stringResource(R.string.nav_scanner)) { tab(it) }
                TabItem(route, AppRoute.Community, Icons.Filled.Groups, "Community") { tab(it) }
                TabItem(route, AppRoute.Settings, Icons.Filled.Settings, stringResource(R.string.nav_settings)) { tab(it) }
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The when over the sealed class must stay exhaustive, so every new AppRoute needs a
            // branch here. AwardDetail is matched by type so that its awardId can be read.
            when (route) {
                // ROUTE catalog
                AppRoute.Catalog -> CatalogScreen(onAwardClick = openAward, onHomeClick = goHome)
                // ROUTE vault
                AppRoute.Vault -> Column {
                    // The way into the trading-card collection, named as that screen names itself.
                    TextButton(onClick = { go(AppRoute.CardCollection) }) {
                        // The German label is used only for the exact code "de". Every other
                        // language gets the English label.
                        Text(if (LanguageHelper.getActiveLanguageCode() == "de") "Meine Sammlung" else "My Collection")
                    }
                    VaultCollectionScreen(onAwardClick = openAward, onStartScanner = startScanner, onHomeClick = goHome)
                }
                // ROUTE scanner
                AppRoute.Scanner -> ScannerScreen(onAwardClick = openAward, onHomeClick = goHome, onBack = back)
                // ROUTE community
                AppRoute.Community -> CommunitySubmissionsScreen(onStartScanner = startScanner, onAwardClick = openAward, onHomeClick = goHome)
                // ROUTE settings
                AppRoute.Settings -> SettingsScreen(onLock = onLock)
                // ROUTE award detail
                is AppRoute.AwardDetail -> AwardDetailScreen(route.awardId, onBack = back)
                // ROUTE card collection
                AppRoute.CardCollection -> {
                    // System back on this route pops back to the previous entry, which is normally
                    // Vault.
                    BackHandler(onBack = back)
                    CardCollectionRoute(onNavigateHome = goHome)
                }
            }
        }
    }
}

/**
 * Declared on RowScope so it can be placed inside the NavigationBar's row. The label doubles as
 * the icon's content description.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.TabItem(
    current: AppRoute,
    target: AppRoute,
    icon: ImageVector,
    label: String,
    onSelect: (AppRoute) -> Unit
) {
    NavigationBarItem(
        selected = current == target,
        onClick = { onSelect(target) },
        icon = { Icon(icon, contentDescription = label) },
        label = { Text(label) }
    )
}
