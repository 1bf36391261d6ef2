package com.example.poc_android_app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header navigation: back and forward icons and the maker-selection actions they trigger.

@Composable
fun RowScope.makerCountButtonContent(
    oliveAccent: Color,
    isGerman: Boolean,
    allMakerGroups: List<MakerGroupResponse>
) {
    // No content description, since the label beside it names the button; AutoMirrored flips the
    // arrow in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, null, modifier = Modifier.size(16.dp), tint = oliveAccent)
    Spacer(modifier = Modifier.width(6.dp))
    // The count is the full list size, e.g. 12 groups shows "All Makers (12)".
    Text(
        text = if (isGerman) "Alle Hersteller (${allMakerGroups.size})" else "All Makers (${allMakerGroups.size})",
        color = oliveAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold
    )
}

@Composable
fun prevMakerIcon(textColor: Color) {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Prev", tint = textColor)
}

@Composable
fun nextMakerIcon(textColor: Color) {
    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Next", tint = textColor)
}

/**
 * Backward stepping has no access check, so choosing the previous maker always calls
 * onSelectMaker.
 */
fun selectMakerAction(onSelectMaker: (MakerGroupResponse) -> Unit, prevMaker: MakerGroupResponse) { onSelectMaker(prevMaker) }

// Without forensic access the paywall opens instead of switching to the next maker.
fun nextMakerAction(
    hasForensicAccess: Boolean,
    isGerman: Boolean,
    onSelectMaker: (MakerGroupResponse) -> Unit,
    nextMaker: MakerGroupResponse
) {
    // Only forward stepping is gated; without access, onSelectMaker is never called and the
    // paywall title follows the isGerman flag.
    if (!hasForensicAccess) CatalogPreferences.openPaywallModal(if (isGerman) "Weitere Hersteller-Dossiers freischalten" else "Unlock all Maker Dossiers")
    else onSelectMaker(nextMaker)
}
