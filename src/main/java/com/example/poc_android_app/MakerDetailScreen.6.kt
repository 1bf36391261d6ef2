package com.example.poc_android_app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Tap on a variant chip: a locked variant opens the paywall, any other one gets selected.
private fun onVariantChipClick(isLocked: Boolean, isGerman: Boolean, onSelectVariantIdx: (Int) -> Unit, idx: Int) {
    // A locked variant is never passed to onSelectVariantIdx.
    if (isLocked) {
        CatalogPreferences.openPaywallModal(
            if (isGerman) "Alle Präge-Varianten & Rückseiten freischalten" else "Unlock all die variants & reverse details"
        )
    } else {
        onSelectVariantIdx(idx)
    }
}

// A single variant chip title; locked variants get a lock prefix, the selected one a dark text color.
@Composable
private fun VariantTitleText(v: VariantResponse, idx: Int, isGerman: Boolean, isLocked: Boolean, isSel: Boolean, textColor: Color) {
    val title = getVariantShortTitleAndroid(v, idx, isGerman)
    Text(
        text = if (isLocked) "\uD83D\uDD12 $title" else title,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (isSel) Color(0xFF0A0B0E) else textColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Picks the hardware spec label from the award's category and name: blades, head gear and
 * equipment, or pinned awards.
 */
fun getHardwareSpecLabelAndroid(award: AwardResponse, isGerman: Boolean): String {
    // Category, German category and name are searched together, so a keyword in any of them
    // counts. A null German category adds nothing. Locale.ROOT keeps lowercasing independent of
    // the device locale.
    val hay = "${award.category} ${award.categoryDe.orEmpty()} ${award.name}".lowercase(Locale.ROOT)
    // The first matching group wins, so an award that matches both blade and head-gear terms gets
    // the blade label.
    return if (hay.contains("blankwaffe") || hay.contains("dolch") || hay.contains("messer") || hay.contains("hauer") || hay.contains("bajonett") || hay.contains("seitengewehr") || hay.contains("degen") || hay.contains("säbel")) {
        if (isGerman) "Klinge & Beschläge" else "Blade & Fittings"
    } else if (hay.contains("kopfbedeckung") || hay.contains("helm") || hay.contains("mütze") || hay.contains("ärmelband") || hay.contains("ärmelbänder") || hay.contains("koppelschl") || hay.contains("ausrüstung") || hay.contains("dokument") || hay.contains("ringkragen")) {
        if (isGerman) "Aufbau & Montage" else "Construction & Mount"
    } else if (isGerman) "Nadelsystem" else "Pin System"
}
