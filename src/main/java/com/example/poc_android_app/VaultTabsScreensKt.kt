package com.example.poc_android_app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SearchNoMatchesText(
    isGerman: Boolean,
    textColor: Color,
    searchQuery: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Each language wraps the query in its own quote style: German low-high marks, English
        // single quotes.
        Text(
            if (isGerman) {
                "Keine Treffer im Tresor f\u00fcr \u201e${searchQueryText(searchQuery)}\u201c"
            } else {
                "No Vault matches for '${searchQueryText(searchQuery)}'"
            },
            color = textColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun PurchaseHeader(
    isGerman: Boolean,
    accentGold: Color,
    targetAward: AwardResponse,
    targetEntry: PersonalVaultEntry
) {
    Column {
        Text(
            if (isGerman) "KAUFPREIS & ZUSTAND" else "PURCHASE PRICE & CONDITION",
            color = accentGold,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(2.dp))
        Text(getDisplayName(targetAward, isGerman), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // A blank or whitespace-only variant name skips the whole line, so no empty gold row is
        // left under the title.
        if (targetEntry.variantName.isNotBlank()) {
            Text(targetEntry.variantName, color = accentGold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * The key depends only on the entry's entryKey and ignores the award, so two pairs that share an
 * entry key count as the same item.
 */
private fun entryKeyOf(pair: Pair<PersonalVaultEntry, AwardResponse>): Any {
    val (entry, _) = pair
    return entry.entryKey
}

/**
 * Writing through these MutableState helpers recomposes every composable that reads the same
 * state.
 */
private fun priceTextOf(priceText: MutableState<String>): String = priceText.value

private fun setPriceText(priceText: MutableState<String>, value: String) {
    priceText.value = value
}

private fun selectedConditionOf(selectedCondition: MutableState<String>): String = selectedCondition.value

private fun setSelectedCondition(selectedCondition: MutableState<String>, value: String) {
    selectedCondition.value = value
}

private fun notesTextOf(notesText: MutableState<String>): String = notesText.value

private fun setNotesText(notesText: MutableState<String>, value: String) {
    notesText.value = value
}

/**
 * Null means no pair is being edited.
 */
private fun closeEditingPair(editingPair: MutableState<Pair<PersonalVaultEntry, AwardResponse>?>) {
    editingPair.value = null
}
