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
import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

@Composable
internal fun SearchNoMatchesText(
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
                "Keine Treffer im Tresor f\u00fcr \u201e${currentSearchQuery(searchQuery)}\u201c"
            } else {
                "No Vault matches for '${currentSearchQuery(searchQuery)}'"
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
internal fun entryKeyOf(pair: Pair<PersonalVaultEntry, AwardResponse>): Any {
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

// Price, condition and notes inputs and the save and cancel actions of the vault entry edit dialog.

// Keeps only the digits of the typed price.
private fun filterPriceDigits(priceText: MutableState<String>, input: String) {
    // Strips every non-digit as the user types, so "1.250 €" becomes "1250". The field can never
    // hold a sign, separator or decimal part.
    priceText.value = input.filter { it.isDigit() }
}

@Composable
private fun priceLabel(isGerman: Boolean) {
    Text(if (isGerman) "Dein bezahlter Kaufpreis (€)" else "Your Price Paid (€)", fontSize = 12.sp)
}

private fun selectConditionId(selectedCondition: MutableState<String>, id: String) {
    selectedCondition.value = id
}

@Composable
private fun conditionChip(isSel: Boolean, label: String) {
    Text(
        text = label,
        color = Color(
            if (isSel) {
                0xFFF3E5B5
            } else {
                0xFFBDC8BD
            }
        ),
        fontSize = 11.5.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        maxLines = 1,
        modifier = Modifier.padding(vertical = 8.dp, horizontal = 4.dp)
    )
}

private fun onNotesChanged(notesText: MutableState<String>, it: String) {
    notesText.value = it
}

@Composable
private fun provenanceLabel(isGerman: Boolean) {
    Text(if (isGerman) "Provenienz / Notiz (optional)" else "Provenance / Note (optional)", fontSize = 12.sp)
}

@Composable
private fun provenancePlaceholder(isGerman: Boolean) {
    Text(if (isGerman) "z. B. Messe Ciney 10/2026" else "e.g. Ciney Fair 10/2026")
}

@Composable
private fun SaveButton(
    priceText: MutableState<String>,
    context: Context,
    targetEntry: PersonalVaultEntry,
    selectedCondition: MutableState<String>,
    notesText: MutableState<String>,
    goldColor: Color,
    savedEntries: MutableState<List<PersonalVaultEntry>>,
    refreshRevision: MutableIntState,
    editingPair: MutableState<Pair<PersonalVaultEntry, AwardResponse>?>,
    isGerman: Boolean,
) {
    // The lambda is rebuilt only when these keys change. The state holders are read at click time,
    // not at composition.
    val onSave = remember(priceText, context, targetEntry, selectedCondition, notesText) {
        {
            saveEntry(
                context = context,
                targetEntry = targetEntry,
                priceText = priceText,
                selectedCondition = selectedCondition,
                notesText = notesText,
                savedEntries = savedEntries,
                refreshRevision = refreshRevision,
                editingPair = editingPair,
            )
        }
    }
    Button(
        onClick = onSave,
        colors = ButtonDefaults.buttonColors(containerColor = goldColor),
        content = { saveLabel(isGerman) },
    )
}

private fun saveEntry(
    context: Context,
    targetEntry: PersonalVaultEntry,
    priceText: MutableState<String>,
    selectedCondition: MutableState<String>,
    notesText: MutableState<String>,
    savedEntries: MutableState<List<PersonalVaultEntry>>,
    refreshRevision: MutableIntState,
    editingPair: MutableState<Pair<PersonalVaultEntry, AwardResponse>?>,
) {
    // toIntOrNull yields null for an empty field or a value above Int.MAX_VALUE, e.g.
    // "99999999999". Trimming and digit filtering let "0450" parse to 450.
    val parsedPrice = priceText.value.trim().toIntOrNull()
    // A price of zero is stored as null, the same as no price. Notes are trimmed but kept as an
    // empty string, not null. The returned list replaces the in-memory entries, so the screen
    // shows what the store now holds.
    savedEntries.value = PersonalVaultStore.saveEntryDetails(
        context,
        targetEntry.entryKey,
        if (parsedPrice != null && parsedPrice > 0) parsedPrice else null,
        selectedCondition.value,
        notesText.value.trim(),
        true,
    )
    // Bumped only after the store call returns, so anything keyed on the revision recomputes
    // against the saved data.
    refreshRevision.intValue += 1
    // Clearing the pair ends editing; it runs last so a failing save leaves the dialog open.
    editingPair.value = null
}

@Composable
private fun RowScope.saveLabel(isGerman: Boolean) {
    Text(
        text = if (isGerman) "Speichern" else "Save",
        color = Color(0xFF0A0B0E),
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun CancelButton(editingPair: MutableState<Pair<PersonalVaultEntry, AwardResponse>?>, isGerman: Boolean) {
    val onCancel = remember { { cancelEdit(editingPair) } }
    TextButton(onClick = onCancel, content = { cancelLabel(isGerman) })
}

private fun cancelEdit(editingPair: MutableState<Pair<PersonalVaultEntry, AwardResponse>?>) {
    editingPair.value = null
}

@Composable
private fun RowScope.cancelLabel(isGerman: Boolean) {
    Text(
        text = if (isGerman) "Abbrechen" else "Cancel",
        color = Color(0xFF9CA3AF),
    )
}
