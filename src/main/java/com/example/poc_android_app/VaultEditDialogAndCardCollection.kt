/*
 * Provides the Compose pieces of a vault entry edit dialog and a full card collection screen, both
 * driven by state holders that their callers own and pass in. The edit dialog's inputs live in
 * MutableState values. Saving goes from SaveButton through saveEntry, which stores the vault list
 * returned by PersonalVaultStore.saveEntryDetails, bumps a revision counter and clears editingPair
 * to close the dialog. CardCollectionScreen rebuilds its filter options and its filtered, sorted
 * list from the caller's collected list on every recomposition. Its manual search dialog sets
 * selectedCard, which opens an add dialog; confirming that dialog appends a CollectedCard, reports
 * it through onSaveCard and, with a non-blank token, uploads it in a coroutine.
 */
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
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows a centred bold message that repeats the text currentSearchQuery returns for searchQuery.
 * The German text uses low and high typographic quotes, and the English text uses single quotes.
 * For example, a query of mew gives "No Vault matches for 'mew'".
 */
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

/**
 * Builds the header of the edit dialog: a small gold section label, the award's name from
 * getDisplayName, then an optional variant line. It reads only its arguments and holds no state.
 */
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
        // isNotBlank also hides variant names made only of spaces, so no empty gold line takes up
        // room under the title.
        if (targetEntry.variantName.isNotBlank()) {
            Text(targetEntry.variantName, color = accentGold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Returns only the entry's entryKey and ignores the award. Two pairs with the same entry but
 * different awards therefore give equal keys.
 */
internal fun entryKeyOf(pair: Pair<PersonalVaultEntry, AwardResponse>): Any {
    val (entry, _) = pair
    return entry.entryKey
}

/**
 * These getter and setter pairs read or write .value directly. A write to a MutableState makes
 * every composable that reads that state recompose.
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
 * Clearing editingPair has the same effect as cancelEdit and as the last step of saveEntry: any
 * dialog shown while the pair is non-null goes away.
 */
private fun closeEditingPair(editingPair: MutableState<Pair<PersonalVaultEntry, AwardResponse>?>) {
    editingPair.value = null
}

// Price, condition and notes inputs and the save and cancel actions of the vault entry edit dialog.

// Keeps only the digits of the typed price.
private fun filterPriceDigits(priceText: MutableState<String>, input: String) {
    // A typed "12,50" becomes "1250", and input with no digits becomes an empty string. The
    // separator is dropped, not refused.
    priceText.value = input.filter { it.isDigit() }
}

@Composable
private fun priceLabel(isGerman: Boolean) {
    // Both language variants name the euro as the currency of the paid price.
    Text(if (isGerman) "Dein bezahlter Kaufpreis (€)" else "Your Price Paid (€)", fontSize = 12.sp)
}

/**
 * Stores the id as given. Nothing here checks it against a list of known condition ids.
 */
private fun selectConditionId(selectedCondition: MutableState<String>, id: String) {
    selectedCondition.value = id
}

/**
 * Draws only the chip's text. The selection state changes nothing but the text colour, and
 * maxLines = 1 keeps every chip one line high, whatever the label length.
 */
@Composable
private fun conditionChip(isSel: Boolean, label: String) {
    Text(
        text = label,
        color = Color(
            if (isSel) {
                // The colour literals here are the only difference between a selected and an
                // unselected chip label.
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

/**
 * Stores the notes exactly as typed. Trimming happens only when saveEntry runs, so spaces stay
 * visible while the user edits.
 */
private fun onNotesChanged(notesText: MutableState<String>, value: String) {
    notesText.value = value
}

@Composable
private fun provenanceLabel(isGerman: Boolean) {
    // Field label for the optional free-text note, given in both languages.
    Text(if (isGerman) "Provenienz / Notiz (optional)" else "Provenance / Note (optional)", fontSize = 12.sp)
}

@Composable
private fun provenancePlaceholder(isGerman: Boolean) {
    // A placeholder shows only while the field is empty and is never written into the notes value.
    Text(if (isGerman) "z. B. Messe Ciney 10/2026" else "e.g. Ciney Fair 10/2026")
}

/**
 * Save button of the edit dialog. It wraps saveEntry in a remembered lambda and draws saveLabel on
 * a gold container.
 */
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
    // The lambda is rebuilt only when one of these five keys changes. Until then it keeps the
    // savedEntries, refreshRevision and editingPair it captured when it was first made.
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

/**
 * Persists the edited details and closes the dialog. It parses the price, stores the list returned
 * by PersonalVaultStore.saveEntryDetails into savedEntries, increments refreshRevision, then
 * clears editingPair. Closing comes last, so the new list is already in state when the dialog
 * disappears.
 */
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
    // trim comes first because toIntOrNull rejects surrounding spaces. For example, " 250 " gives
    // 250, while "", "abc" and a value too large for Int, such as "99999999999", all give null.
    val parsedPrice = priceText.value.trim().toIntOrNull()
    // A price that is null, zero or negative is passed as null, so "0" saves as no price. Notes
    // are trimmed, and the condition id is passed unchanged with the entry's key.
    savedEntries.value = PersonalVaultStore.saveEntryDetails(
        context,
        targetEntry.entryKey,
        if (parsedPrice != null && parsedPrice > 0) parsedPrice else null,
        selectedCondition.value,
        notesText.value.trim(),
        true,
    )
    // The increment is the only change to this counter here. Any composable reading
    // refreshRevision recomposes after a save, even when savedEntries equals its old value.
    refreshRevision.intValue += 1
    // The inputs held in priceText, selectedCondition and notesText are not reset here; only the
    // dialog's pair is cleared.
    editingPair.value = null
}

/**
 * Declared on RowScope because a Button's content lambda runs in RowScope. The label is drawn in a
 * dark colour to stand out on the gold container.
 */
@Composable
private fun RowScope.saveLabel(isGerman: Boolean) {
    Text(
        text = if (isGerman) "Speichern" else "Save",
        color = Color(0xFF0A0B0E),
        fontWeight = FontWeight.Bold,
    )
}

/**
 * The click lambda is remembered without keys, so it keeps the editingPair passed on first
 * composition.
 */
@Composable
private fun CancelButton(editingPair: MutableState<Pair<PersonalVaultEntry, AwardResponse>?>, isGerman: Boolean) {
    val onCancel = remember { { cancelEdit(editingPair) } }
    TextButton(onClick = onCancel, content = { cancelLabel(isGerman) })
}

/**
 * Clears only editingPair. The price, condition and notes holders keep whatever was typed.
 */
private fun cancelEdit(editingPair: MutableState<Pair<PersonalVaultEntry, AwardResponse>?>) {
    editingPair.value = null
}

@Composable
private fun RowScope.cancelLabel(isGerman: Boolean) {
    // Grey text marks Cancel as the secondary action next to the gold Save button.
    Text(
        text = if (isGerman) "Abbrechen" else "Cancel",
        color = Color(0xFF9CA3AF),
    )
}


/**
 * Collection screen: a top bar with a count, a search field, four dropdown filters, a sort toggle,
 * rarity chips, then either an empty state or the filtered list. Two dialogs sit on top of the
 * screen. The manual search dialog lists matches from a card JSONArray, and a tap on a match opens
 * the add dialog. The opt-in covers the experimental Material 3 APIs it uses, such as TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CardCollectionScreen(
    username: String,
    tcgData: JSONArray?,
    collected: MutableList<CollectedCard>,
    onNavigateHome: () -> Unit,
    onCardClick: (String) -> Unit,
    isDarkTheme: Boolean = true,
    onSaveCard: (CollectedCard) -> Unit = {},
    lang: Lang = Lang.EN,
    authToken: String? = null,   // <-- Login-Token für Server-Upload
    isTablet: Boolean = false,
) {
    val goldColor = GoldAccent
    val silverColor = Color(0xFFC0C0C0)
    val bronzeColor = Color(0xFFCD7F32)
    val scope = rememberCoroutineScope()
    // Any lang other than Lang.DE shows English text.
    val isGerman = lang == Lang.DE

    // Filter state
    var filterSet by remember { mutableStateOf<String?>(null) }
    // For each filter, null means no filter on that field. sortDesc starts true, so the newest
    // cards come first.
    var filterRarity by remember { mutableStateOf<String?>(null) }
    var filterVariant by remember { mutableStateOf<String?>(null) }
    var filterLanguage by remember { mutableStateOf<String?>(null) }
    var sortDesc by remember { mutableStateOf(true) }
    var collectSearch by remember { mutableStateOf("") }

    // True when any dropdown filter is set or the search holds non-blank text. A search made only
    // of spaces does not count.
    val filtersActive = filterSet != null || filterRarity != null ||
        filterVariant != null || filterLanguage != null || collectSearch.isNotBlank()

    // All state from here on is remembered inside the background's content lambda, together with
    // the dialog flags and the inputs of the add dialog.
    PokecardsBackground(isDarkTheme) {
        var showCollectManual by remember { mutableStateOf(false) }
        var manualSearch      by remember { mutableStateOf("") }
        var selectedCard      by remember { mutableStateOf<JSONObject?>(null) }
        var priceText         by remember { mutableStateOf("") }
        // The add dialog starts with condition "nm" and keeps the last chosen condition between
        // cards, because nothing below resets it.
        var selectedCondition by remember { mutableStateOf("nm") }
        var notesText         by remember { mutableStateOf("") }

        // Extract collect data
        val setCodes = remember { mutableListOf<String>() }
        val rarities = remember { mutableListOf<String>() }
        val variants = remember { mutableListOf<String>() }
        val languages = remember { mutableListOf<String>() }
        // The set code is the text before the first space; for example, "SV1 Scarlet" gives "SV1".
        // A set name with no space is used whole.
        collected.forEach { card ->
            val sc = card.set.substringBefore(" ")
            if (sc !in setCodes) setCodes.add(sc)
            if (card.rarity !in rarities) rarities.add(card.rarity)
            // Variants are grouped by their abbreviation from CollectedCard.variantAbbr. The
            // variant filter compares the same abbreviation, so the options and the matching
            // agree.
            val v = CollectedCard.variantAbbr(card.variant)
            if (v !in variants) variants.add(v)
            if (card.language !in languages) languages.add(card.language)
        }
        // Sorts in place with natural string order on every recomposition, so the dropdowns list
        // options alphabetically.
        setCodes.sort(); rarities.sort(); variants.sort(); languages.sort()

        // toList takes a new list, so the filtering and sorting below never change collected
        // itself.
        var filteredCollect = collected.toList()
        // The filters apply one after another and all must match. Inside each lambda the filter
        // state is read again with !!, after the null check on the same line.
        if (filterSet != null) filteredCollect = filteredCollect.filter { it.set.substringBefore(" ") == filterSet!! }
        if (filterRarity != null) filteredCollect = filteredCollect.filter { it.rarity == filterRarity!! }
        if (filterVariant != null) filteredCollect = filteredCollect.filter { CollectedCard.variantAbbr(it.variant) == filterVariant!! }
        if (filterLanguage != null) filteredCollect = filteredCollect.filter { it.language == filterLanguage!! }
        // Search ignores case and matches either the card name or the full set string. For
        // example, "pika" matches a card named "Pikachu".
        if (collectSearch.isNotBlank()) filteredCollect = filteredCollect.filter {
            it.cardName.contains(collectSearch, true) || it.set.contains(collectSearch, true)
        }
        // Orders by timestamp: the largest timestamp comes first when sortDesc is true, the
        // smallest when it is false.
        filteredCollect = if (sortDesc) filteredCollect.sortedByDescending { it.timestamp }
            else filteredCollect.sortedBy { it.timestamp }

        // Holds the top bar, the search field, both filter rows, and the empty state or the list,
        // stacked from top to bottom.
        Column(modifier = Modifier.fillMaxSize()) {

            // ── TOP BAR ──
            TopAppBar(
                title = {
                    Text(if (isGerman) "Meine Sammlung" else "My Collection", color = goldColor, fontWeight = FontWeight.Bold, fontSize = if (isTablet) 22.sp else 18.sp)
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateHome) {
                        Icon(Icons.Default.Home, if (isGerman) "Home" else "Home", tint = goldColor)
                    }
                },
                actions = {
                    Text("${collected.size}", color = Color.White, fontSize = if (isTablet) 16.sp else 13.sp,
                        modifier = Modifier.padding(end = if (isTablet) 12.dp else 8.dp))
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = goldColor.copy(alpha = 0.12f))
            )

            // ── SEARCH FIELD ──
            OutlinedTextField(
                value = collectSearch,
                onValueChange = { collectSearch = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = if (isTablet) 24.dp else 12.dp, vertical = if (isTablet) 8.dp else 2.dp),
                placeholder = { Text(if (isGerman) "🔍 Name, Set, Sprache…" else "🔍 Name, set, language…", fontSize = 12.sp) },
                singleLine = true,
                leadingIcon = { Icon(Icons.Default.Search, null, tint = goldColor, modifier = Modifier.size(18.dp)) },
                trailingIcon = if (collectSearch.isNotBlank()) {
                    { IconButton(onClick = { collectSearch = "" }) { Icon(Icons.Default.Clear, null, tint = Color.White, modifier = Modifier.size(16.dp)) } }
                } else null,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                    unfocusedBorderColor = Color(0xFF333344),
                    focusedBorderColor = goldColor,
                    cursorColor = goldColor
                )
            )

            // ── FILTER ROW 1: dropdown-style filters with clear buttons ──
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = if (isTablet) 24.dp else 12.dp, vertical = if (isTablet) 4.dp else 1.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each dropdown writes its choice straight into its filter state. The weights 1,
                // 0.7, 0.7 and 0.6 add up to 3.0, so the set dropdown gets a third of the width
                // left after the sort toggle is measured.
                SmallDropdownFilter(
                    value = filterSet,
                    placeholder = if (isGerman) "Set…" else "Set…",
                    options = setCodes,
                    goldColor = goldColor, silverColor = silverColor, bronzeColor = bronzeColor,
                    modifier = Modifier.weight(1f),
                    onSelect = { filterSet = it }
                )
                // The rarity dropdown and the rarity chips below share filterRarity, so a choice
                // made in one shows in the other.
                SmallDropdownFilter(
                    value = filterRarity,
                    placeholder = "★",
                    options = rarities,
                    goldColor = goldColor, silverColor = silverColor, bronzeColor = bronzeColor,
                    modifier = Modifier.weight(0.7f),
                    onSelect = { filterRarity = it }
                )
                SmallDropdownFilter(
                    value = filterVariant,
                    placeholder = if (isGerman) "Variante" else "Variant",
                    options = variants,
                    goldColor = goldColor, silverColor = silverColor, bronzeColor = bronzeColor,
                    modifier = Modifier.weight(0.7f),
                    onSelect = { filterVariant = it }
                )
                SmallDropdownFilter(
                    value = filterLanguage,
                    placeholder = if (isGerman) "Sprache" else "Lang",
                    options = languages,
                    goldColor = goldColor, silverColor = silverColor, bronzeColor = bronzeColor,
                    modifier = Modifier.weight(0.6f),
                    onSelect = { filterLanguage = it }
                )
                // Sort toggle
                Text(
                    if (sortDesc) (if (isGerman) "↓ Neueste" else "↓ Newest") else (if (isGerman) "↑ Älteste" else "↑ Oldest"),
                    color = Color.White,
                    fontSize = 11.sp,
                    modifier = Modifier.clickable { sortDesc = !sortDesc; HapticManager.tick() }.padding(4.dp)
                )
            }

            // ── FILTER ROW 2: rarity chips ──
            if (rarities.isNotEmpty()) {
                // Scrolls sideways so that any number of rarity chips fits on one row.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = if (isTablet) 24.dp else 12.dp, vertical = 1.dp).horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    // Shows as selected whenever no rarity filter is set, and tapping it clears
                    // the filter.
                    FilterChip(
                        selected = filterRarity == null,
                        onClick = { filterRarity = null },
                        label = { Text(if (isGerman) "Alle Seltenheiten" else "All rarities", fontSize = 9.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = goldColor.copy(alpha = 0.25f),
                            selectedLabelColor = goldColor
                        )
                    )
                    // Remembered once, so goldColor is captured on first composition. Keys are
                    // lowercase rarity ids, and any rarity not listed falls back to goldColor.
                    val rarityColors = remember { mutableMapOf<String, Color>().apply {
                        put("common",      Color(0xFF9E9E9E))
                        put("uncommon",    Color(0xFF4CAF50))
                        put("rare",        Color(0xFF42A5F5))
                        put("rare_holo",   Color(0xFFAB47BC))
                        put("rare_ultra",  Color(0xFFEF5350))
                        put("legendary",   Color(0xFFFFB300))
                        put("promo",       goldColor)
                        put("full_art",    Color(0xFF00BCD4))
                        put("secret",      Color(0xFFFF7043))
                        put("amazing",     Color(0xFFE040FB))
                        put("broken",      Color(0xFF26C6DA))
                        put("trainer_gallery", Color(0xFF66BB6A))
                    } }
                    // Each chip toggles the filter: tapping the selected "rare" chip sets
                    // filterRarity to null, and tapping another chip selects that rarity instead.
                    rarities.forEach { rarity ->
                        val color = rarityColors[rarity.lowercase()] ?: goldColor
                        val isSelected = filterRarity == rarity
                        FilterChip(
                            selected = isSelected,
                            onClick = { filterRarity = if (isSelected) null else rarity },
                            label = { Text("★ ${CollectedCard.rarityDisplayName(rarity, if(isGerman) Localization.Lang.DE else Localization.Lang.EN)}", fontSize = 9.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = color.copy(alpha = 0.25f),
                                selectedLabelColor = color
                            )
                        )
                    }
                }
            }

            // ── EMPTY STATE ──
            if (collected.isEmpty()) {
                // Empty state, shown only while collected has no cards.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(if (isGerman) "Noch keine Karten gesammelt" else "No cards collected yet",
                        color = silverColor)
                    Spacer(Modifier.height(8.dp))
                    // Opens manual search and clears any earlier query, so the search starts
                    // empty.
                    Button(
                        onClick = { showCollectManual = true; manualSearch = "" },
                        colors = ButtonDefaults.buttonColors(containerColor = goldColor)
                    ) { Text(if (isGerman) "Karte hinzufügen" else "Add card", color = Color.Black) }
                }
                // With an empty collection, this inline search bar sits below the empty state.
                if (showCollectManual) {
                    // Inline search header and field. They share manualSearch with the dialog
                    // below, so text typed in either appears in both.
                    Column(modifier = Modifier.fillMaxSize()) {
                        TopAppBar(
                            title = { Text(if (isGerman) "Karte suchen" else "Search Card", color = goldColor) },
                            navigationIcon = { IconButton(onClick = { showCollectManual = false }) { Icon(Icons.Default.ArrowBack, null, tint = goldColor) } },
                            colors = TopAppBarDefaults.topAppBarColors(containerColor = goldColor.copy(alpha = 0.12f))
                        )
                        OutlinedTextField(
                            value = manualSearch, onValueChange = { manualSearch = it },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                            placeholder = { Text(if (isGerman) "Name oder Set-Code" else "Name or set code") },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                unfocusedTextColor = Color.White, unfocusedBorderColor = Color(0xFF444444),
                                focusedBorderColor = goldColor, focusedTextColor = Color.White,
                                unfocusedContainerColor = Color.Transparent, focusedContainerColor = Color.Transparent,
                                cursorColor = goldColor, unfocusedPlaceholderColor = Color.Gray, focusedPlaceholderColor = Color.Gray
                            )
                        )
                    }
                }
                // Returns from the whole PokecardsBackground content, not just this Column. While
                // the collection is empty, the list is never composed, nor the dialogs unless the
                // manual search was opened.
                if (!showCollectManual) return@PokecardsBackground
            }

            // ── COLLECTION LIST ──
            LazyColumn(
                contentPadding = PaddingValues(if (isTablet) 44.dp else 20.dp),
                verticalArrangement = Arrangement.spacedBy(if (isTablet) 20.dp else 14.dp)
            ) {
                // Keys join cardId and timestamp; for example, "base1-4" and 123 give
                // "base1-4123". LazyColumn needs each key to be unique within the list.
                items(filteredCollect, key = { it.cardId + it.timestamp }) { card ->
                    LuxuryCardItem(
                        row = card.toRow(),
                        card = card,
                        goldColor = goldColor,
                        silverColor = silverColor,
                        bronzeColor = bronzeColor,
                        lang = lang,
                        onDelete = { collected.remove(card) },
                        onUpdateVariant = { newVariant, newGrading ->
                            // In-place Varianten-Edit
                            val idx = collected.indexOfFirst { it.id == card.id }
                            if (idx >= 0) {
                                // Looks the card up by id in collected, because positions in the
                                // filtered and sorted list differ from positions in collected. An
                                // index of -1 means the card is gone, and nothing is changed.
                                collected[idx] = collected[idx].copy(priceVariant = newVariant, priceGrading = newGrading)
                            }
                        },
                        onUpdateCard = { updated ->
                            // Karten-Update
                            val idx = collected.indexOfFirst { it.id == card.id }
                            if (idx >= 0) {
                                // Replaces the whole element with the updated card, using the same
                                // id lookup as the variant edit.
                                collected[idx] = updated
                            }
                        }
                    )
                }
                // A trailing spacer adds room below the last card.
                item { Spacer(Modifier.height(12.dp)) }
            }
        }

        // ── MANUAL ADD FROM COLLECTION (search not found) ──
        if (showCollectManual) {
            // Manual search dialog. Dismissing it by tapping outside also clears the query, while
            // its Cancel button only hides the dialog and leaves manualSearch as typed.
            AlertDialog(
                onDismissRequest = { showCollectManual = false; manualSearch = "" },
                title = {
                    Text(
                        if (isGerman) "Karte manuell suchen" else "Search Card Manually",
                        color = goldColor, fontWeight = FontWeight.Bold
                    )
                },
                text = {
                    Column {
                        // Hint text explaining that this dialog searches the card data when a card
                        // is missing from the list.
                        Text(
                            if (isGerman) "Karte nicht gefunden? Suche im TCG API:" else "Card not found? Search the TCG API:",
                            color = Color.LightGray, fontSize = 12.sp
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Every keystroke updates manualSearch. This re-runs the remembered search
                        // below once the query is two or more characters long.
                        OutlinedTextField(
                            value = manualSearch,
                            onValueChange = { manualSearch = it },
                            placeholder = { Text(if (isGerman) "Name oder Set-Code (z.B. Pikachu or MEW)" else "Name or set code (e.g. Pikachu or MEW)") },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                unfocusedTextColor = Color.White,
                                unfocusedBorderColor = goldColor,
                                focusedBorderColor = goldColor,
                                focusedTextColor = Color.White,
                                unfocusedContainerColor = Color.Transparent,
                                focusedContainerColor = Color.Transparent,
                                cursorColor = goldColor,
                                unfocusedPlaceholderColor = Color.Gray,
                                focusedPlaceholderColor = Color.Gray
                            )
                        )
                        // Search results
                        if (manualSearch.length >= 2) {
                            // Recomputed only when the query or tcgData changes. A card matches
                            // when its name or set name contains the lowercased query, or its
                            // number contains the raw query, and at most 15 results are kept. For
                            // example, "25" matches numbers "25" and "125".
                            val results = remember(manualSearch, tcgData) {
                                // tcgData is tried first, then LocalDataManager.allCards, then
                                // LocalCardCache.cachedCards. If all three are null, the result is
                                // an empty list and the no-results text shows.
                                val arr = tcgData ?: LocalDataManager.allCards ?: LocalCardCache.cachedCards ?: return@remember emptyList<JSONObject>()
                                val q = manualSearch.lowercase()
                                (0 until arr.length()).mapNotNull { i ->
                                    arr.getJSONObject(i)
                                }.filter {
                                    (it.optString("name").lowercase().contains(q)) ||
                                    (it.optJSONObject("set")?.optString("name")?.lowercase()?.contains(q) == true) ||
                                    (it.optString("number").contains(q))
                                }.take(15)
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                            // This text also shows when every source is null, not only when
                            // nothing matched.
                            if (results.isEmpty()) {
                                Text(if (isGerman) "Keine Karten gefunden" else "No cards found", color = Color.Gray, fontSize = 12.sp)
                            } else {
                                // Caps the result list at 300dp so that the dialog keeps a bounded
                                // height.
                                LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                                    // Lists results by index; each row is a CardRow built from the
                                    // card's JSONObject.
                                    items(results.size) { idx ->
                                        val card = results[idx]
                                        // A tap opens the add dialog for the result and passes its id to onCardClick.
                                        CardRow(
                                            card = card,
                                            isHolo = false,
                                            goldColor = goldColor,
                                            bronzeColor = bronzeColor,
                                            onCardClick = { selectedCard = card; onCardClick(it) },
                                            imageScale = 1f
                                        )
                                    }
                                }
                            }
                        }
                    }
                },
                confirmButton = {},
                dismissButton = {
                    TextButton(onClick = { showCollectManual = false }) { Text(if (isGerman) "Abbrechen" else "Cancel", color = Color.Gray) }
                },
                containerColor = Color(0xFF1A1A2E)
            )
        }

        // ── CARD DETAIL DIALOG ──
        if (selectedCard != null) {
            // The null check just above guards this !!; the card is read once into a local for the
            // rest of the dialog.
            val card = selectedCard!!
            // Missing fields fall back to "?" for the name and to empty strings for the rest. A
            // card without a set or images object therefore yields "" for that value.
            val cName = card.optString("name", "?")
            val cSetObj = card.optJSONObject("set")
            val cSet = cSetObj?.optString("name", "") ?: ""
            val cRarity = card.optString("rarity", "")
            val cImg = card.optJSONObject("images")?.optString("large", "") ?: ""
            val cId = card.optString("id", "")
            // The title of the dialog below is drawn in this colour, which
            // CollectedCard.familyColor derives from the card name.
            val familyColor = CollectedCard.familyColor(cName)

            AlertDialog(
                onDismissRequest = { selectedCard = null },
                title = {
                    Text(
                        "\"$cName\" ${if (isGerman) "zur Sammlung hinzufügen" else "to Collection"}",
                        color = familyColor,
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp
                    )
                },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Price
                        OutlinedTextField(
                            value = priceText,
                            onValueChange = { priceText = it },
                            label = { Text(if (isGerman) "Preis (optional)" else "Price (optional)") },
                            placeholder = { Text("\u2013.--") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            colors = OutlinedTextFieldDefaults.colors(
                                unfocusedTextColor = Color.White,
                                unfocusedBorderColor = Color(0xFF2B2F3C),
                                focusedBorderColor = goldColor,
                                focusedTextColor = Color.White,
                                unfocusedLabelColor = Color(0xFF9CA3AF),
                                focusedLabelColor = goldColor
                            )
                        )

                        // Condition
                        Text(if (isGerman) "Erhaltungszustand:" else "Condition:", color = Color(0xFFBDC8BD), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // Draws the condition choices from conditionChoices(isGerman) and writes
                        // each pick into selectedCondition, which the confirm button stores as
                        // grading.
                        CardChoiceRow(null, conditionChoices(isGerman), selectedCondition, goldColor) { selectedCondition = it }

                        // Notes
                        OutlinedTextField(
                            value = notesText,
                            onValueChange = { notesText = it },
                            label = { Text(if (isGerman) "Notizen (optional)" else "Notes (optional)") },
                            placeholder = { Text(if (isGerman) "z.B. Kratzer oben links" else "e.g. scratch top-left") },
                            modifier = Modifier.fillMaxWidth(),
                            maxLines = 2,
                            colors = OutlinedTextFieldDefaults.colors(
                                unfocusedTextColor = Color.White,
                                unfocusedBorderColor = Color(0xFF2B2F3C),
                                focusedBorderColor = goldColor,
                                focusedTextColor = Color.White,
                                unfocusedLabelColor = Color(0xFF9CA3AF),
                                focusedLabelColor = goldColor
                            )
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        val collectedCard = CollectedCard(
                            cardId = cId,
                            cardName = cName,
                            set = cSet,
                            number = card.optString("number", ""),
                            rarity = cRarity,
                            imageUrl = cImg,
                            reverseImageUrl = null,
                            types = card.optJSONArray("types")?.let { arr ->
                                (0 until arr.length()).map { i -> arr.getString(i) }
                            },
                            priceReverse = null,
                            priceHolo = null,
                            grading = selectedCondition,
                            latestPrice = priceText.takeIf { it.isNotBlank() }?.toDoubleOrNull(),
                            notes = notesText.trim()
                        )
                        collected.add(collectedCard)
                        onSaveCard(collectedCard)
                        // Zum Server hochladen (Collect-Modal)
                        if (!authToken.isNullOrBlank()) {
                            // The upload is launched in the screen's coroutine scope after the
                            // local add and onSaveCard. The dialog closes without waiting for it
                            // to finish.
                            scope.launch {
                                // The !! follows the isNullOrBlank check just above, which already
                                // excludes null.
                                VaultServerSync.addCardToServer(authToken!!, collectedCard)
                            }
                        }
                        selectedCard = null
                        showCollectManual = false
                        manualSearch = ""
                    }) {
                        // Label of the confirm button, which adds the card to the collection.
                        Text(if (isGerman) "+ Meine Sammlung" else "+ My Collection", color = goldColor, fontWeight = FontWeight.Bold)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { selectedCard = null }) {
                        // Cancel clears only selectedCard. showCollectManual is left as it was, so
                        // the search dialog beneath is shown again.
                        Text(if (isGerman) "Abbrechen" else "Cancel", color = Color.Gray)
                    }
                },
                containerColor = Color(0xFF1A1A2E)
            )
        }
    }

}
