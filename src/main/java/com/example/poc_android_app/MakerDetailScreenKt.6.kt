package com.example.poc_android_app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.MatchResult

// Text helpers for the maker specifications card and the composables that lay out its
// encyclopedia rows and feature notes.

/** First capture group with external references removed, trimmed. */
private fun trimmedMatchGroup(it: MatchResult): String = stripExternalReferences(it.groupValues[1]).trim()

/** Keeps only entries that are not blank. */
private fun isNonBlankEntry(it: String): Boolean = !it.isBlank()

/**
 * Lays out the specification key/value rows, choosing German or English labels from isGerman.
 */
@Composable
private fun ColumnScope.specificationRows(
    isGerman: Boolean,
    dim: String,
    textColor: Color,
    wt: String,
    mat: String,
    award: AwardResponse,
    pin: String,
    isHingeDup: Boolean,
    hingeStr: String,
    catchStr: String,
    marksClean: List<String>,
    rarityStr: String,
) {
    // The first four rows are always drawn, even when their values are blank.
    EncyclopediaKeyValueRow(if (isGerman) "Maße" else "Dimensions", dim, textColor)
    EncyclopediaKeyValueRow(if (isGerman) "Soll-Gewicht" else "Target Weight", wt, textColor, true)
    EncyclopediaKeyValueRow("Material", mat, textColor)
    EncyclopediaKeyValueRow(getHardwareSpecLabelAndroid(award, isGerman), pin, textColor)
    // The hinge row is dropped whenever the caller marks it as a duplicate, whatever hingeStr
    // holds.
    if (!isHingeDup) EncyclopediaKeyValueRow(if (isGerman) "Scharnier" else "Hinge", hingeStr, textColor)
    // Catch row appears only when it has text and differs from the hardware value ignoring case,
    // so "C-Hook" is not shown twice when the hardware value is "c-hook".
    if (catchStr.isNotBlank() && !catchStr.equals(pin, ignoreCase = true)) {
        EncyclopediaKeyValueRow(if (isGerman) "Nadelhaken" else "Catch", catchStr, textColor)
    }
    // The row is skipped for an empty list; ["A", "B"] renders as "A, B".
    if (marksClean.isNotEmpty()) {
        EncyclopediaKeyValueRow(if (isGerman) "Herstellerpunze" else "Hallmark", marksClean.joinToString(", "), textColor)
    }
    if (rarityStr.isNotBlank()) {
        EncyclopediaKeyValueRow(if (isGerman) "Einordnung" else "Classification", rarityStr, textColor)
    }
}

@Composable
private fun ColumnScope.featuresAndNote(
    featuresClean: List<String>,
    variantNote: String,
    isAuth: Boolean,
    featAccent: Color,
    oliveAccent: Color,
    textColor: Color,
    isGerman: Boolean,
) {
    featuresClean.forEach { feat ->
        Row(
            modifier = Modifier.padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text("•", color = oliveAccent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(feat, color = textColor.copy(alpha = 0.92f), fontSize = 12.5.sp, lineHeight = 18.sp)
        }
    }
    if (variantNote.isNotBlank()) {
        // The gap is added only when bullets sit above, so a note with no features starts flush.
        if (featuresClean.isNotEmpty()) Spacer(Modifier.height(8.dp))
        // Background tint follows isAuth; the border reuses the heading accent at 35% alpha.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = if (isAuth) Color(0x18D4AF37) else Color(0x28EF5350),
            border = BorderStroke(1.dp, featAccent.copy(0.35f)),
        ) {
            Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = when {
                        isAuth && isGerman -> "WORAUF BEI DIESEM HERSTELLER ZU ACHTEN IST"
                        isAuth -> "WHAT TO WATCH FOR ON THIS MAKER"
                        isGerman -> "FÄLSCHUNGS- / NACHKRIEGSHINWEIS"
                        else -> "COUNTERFEIT / POST-WAR NOTICE"
                    },
                    color = featAccent,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(3.dp))
                Text(variantNote, color = textColor.copy(alpha = 0.9f), fontSize = 12.sp, lineHeight = 17.sp)
            }
        }
    }
}
