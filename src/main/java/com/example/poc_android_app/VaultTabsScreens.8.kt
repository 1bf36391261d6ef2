package com.example.poc_android_app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Community submissions screen: lists the collector's own submissions with
 * approved and pending counts. Follows light/dark theme via LocalIsDarkTheme
 * and the active language for German or English labels.
 */
@Composable
fun CommunitySubmissionsScreen(onStartScanner: () -> Unit, onAwardClick: (Int) -> Unit = {}, onHomeClick: () -> Unit = {}) {
    val context = LocalContext.current
    // System back goes home rather than popping the back stack.
    BackHandler { onHomeClick() }

    val isDark = LocalIsDarkTheme.current
    val isGerman = LanguageHelper.getActiveLanguageCode() == "de"
    // Falls back to a default collector id when none is stored
    val collectorId = remember { CatalogPreferences.getCollectorId(context).ifBlank { "M/26-0001" } }
    val scope = rememberCoroutineScope()

    // State
    val mySubmissions = remember { mutableStateOf<List<MySubmissionResponse>>(emptyList()) }
    val isLoading     = remember { mutableStateOf(true) }

    // Load submissions
    LaunchedEffect(collectorId) {
        // Keyed on collectorId, which is remembered once, so this runs once each time the screen
        // enters composition. It gets the screen-level scope, not the effect's own.
        loadSubmissions(scope, isLoading, collectorId, mySubmissions)
    }

    // Theme colors
    val cardBg     = if(isDark) Color(0xFF10131A) else Color.White
    val borderCol = if(isDark) Color(0xFF2B2F3C) else Color(0xFFDADADA)
    // Gold accent is the same in both themes.
    val goldColor = Color(0xFFD4AF37)
    val textColor = if(isDark) Color.White else Color.Black
    val subColor  = if(isDark) Color(0xFF9CA3AF) else Color.DarkGray

    // Status is uppercased first, so server casing does not matter. MERGED counts as approved;
    // other statuses such as rejected fall in neither count, so approved plus pending can be less
    // than the total.
    val approvedCount = mySubmissions.value.count { it.status.uppercase() in listOf("APPROVED", "MERGED") }
    // IN_REVIEW counts as pending alongside PENDING.
    val pendingCount   = mySubmissions.value.count { it.status.uppercase() in listOf("PENDING", "IN_REVIEW") }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        communitySubmissionsListContent(
            onHomeClick      = onHomeClick,
            isGerman          = isGerman,
            goldColor         = goldColor,
            subColor          = subColor,
            onStartScanner    = onStartScanner,
            cardBg             = cardBg,
            borderCol         = borderCol,
            collectorId        = collectorId,
            textColor          = textColor,
            scope              = scope,
            isLoading          = isLoading,
            mySubmissions      = mySubmissions,
            approvedCount      = approvedCount,
            pendingCount        = pendingCount,
            onAwardClick       = onAwardClick,
            context            = context,
            listScope          = this
        )
    }
}
