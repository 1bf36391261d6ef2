/*
 * Builds two Compose screens: the personal vault of collected awards and the collector's list of
 * community submissions. The vault screen loads stored entries, replaces them with a cloud copy
 * for the collector id, and joins each entry to its award from the showroom list. It then filters
 * the joined items by category and search text, sorts them, and sums invested and estimated
 * values. All filter, sort, view and edit state lives in remembered MutableState holders that the
 * screen passes down, so the helper composables read and write the same state the screen's derived
 * values are keyed on. The submissions screen fetches the collector's submissions from the network
 * into shared state, counts them by status, and shows a spinner, an empty card or one card per
 * submission.
 */
package com.example.poc_android_app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One vault entry with the award it belongs to. */
typealias VaultItem = Pair<PersonalVaultEntry, AwardResponse>

/**
 * Holds all vault state and derives the visible list from it. The LazyColumn body comes from
 * vaultListContent, and the edit dialog is drawn outside the list whenever editingPair is set. The
 * default onVaultEntryClick forwards the entry's awardId to onAwardClick, so a caller that passes
 * only onAwardClick still gets working entry taps.
 */
@Composable
fun VaultCollectionScreen(
    onAwardClick: (Int) -> Unit = { _ -> },
    onVaultEntryClick: (PersonalVaultEntry) -> Unit = { entry ->
        onAwardClick(entry.awardId)
    },
    onStartScanner: () -> Unit,
    onHomeClick: () -> Unit = {}
) {
    // The context is used by the vault store and the preferences for both loading and saving, so
    // it must be the current composition's context.
    val context = LocalContext.current

    // System back leaves the vault through onHomeClick instead of the default back behaviour,
    // matching the home button in the list header.
    BackHandler { onHomeClick() }

    val isDark = LocalIsDarkTheme.current
    // Read on every recomposition. It is also a key of filteredVaultItems, so the search re-runs
    // against names in the newly active language.
    val isGerman = LanguageHelper.getActiveLanguageCode() == "de"

    // A blank stored id falls back to a fixed default. Because the value is remembered without
    // keys, a change in preferences is picked up only when the screen is composed again. The id
    // keys the cloud sync below.
    val collectorId = remember { CatalogPreferences.getCollectorId(context).ifBlank { "M/26-0001" } }
    // The award list is read once and used as the lookup table that gives each saved entry its
    // award.
    val allAwards = remember { ShowroomData.showroomAwards }
    // Starts from the locally stored entries so the list can draw before the cloud sync finishes.
    // Both the sync and the dialog's save replace this value wholesale.
    val savedEntries = remember { mutableStateOf(PersonalVaultStore.getEntries(context)) }
    // A counter that is part of every derived remember key. Bumping it forces the joined, filtered
    // and summed values to recompute even when the new entry list compares equal to the old one.
    val refreshRevision = remember { mutableIntStateOf(0) }
    // When this is non-null, the edit dialog at the end of the screen is shown for that entry and
    // award. It is handed to the card helpers, and every way out of the dialog sets it back to
    // null.
    val editingPair = remember { mutableStateOf<Pair<PersonalVaultEntry, AwardResponse>?>(null) }
    val searchQuery = remember { mutableStateOf("") }
    // "all" means no category restriction. Any other value is a category id matched through
    // matchesCatalogCategory.
    val selectedCategoryId = remember { mutableStateOf("all") }
    // ADDED_DESC is the default order. Any other mode counts as an active filter in the overview's
    // clear button.
    val sortMode = remember { mutableStateOf(VaultSortMode.ADDED_DESC) }
    // false shows the expanded card for each entry and true shows the compact card.
    val isCompactView = remember { mutableStateOf(false) }

    // Replace the local entries with the cloud copy for this collector
    LaunchedEffect(collectorId) {
        // Runs once per collectorId. The list returned by syncWithCloud replaces the locally
        // loaded entries, so any entry missing from that result disappears from the screen.
        savedEntries.value = PersonalVaultStore.syncWithCloud(context, collectorId)
        // Bumped after the assignment so the derived values recompute from the synced list.
        refreshRevision.intValue += 1
    }

    // Joins each entry to its award by awardId. An entry whose award is not in the showroom list
    // is dropped, so entries for awards 3, 7 and 99, with only 3 and 7 known, give two items. Each
    // lookup scans the whole award list.
    val vaultItems = remember(allAwards, savedEntries.value, refreshRevision.intValue) {
        savedEntries.value.mapNotNull { entry ->
            val award = allAwards.find { it.id == entry.awardId } ?: return@mapNotNull null
            entry to award
        }
    }

    // The steps run in a fixed order: category filter, then text search, then sort. Sorting
    // therefore only orders what survived both filters. Any change of query, category, sort mode,
    // language or revision recomputes the whole chain.
    val filteredVaultItems = remember(vaultItems, searchQuery.value, selectedCategoryId.value, sortMode.value, refreshRevision.intValue, isGerman) {
        val categoryFiltered = vaultItems.filter { (_, award) -> matchesCatalogCategory(award, selectedCategoryId.value) }
        // The query is trimmed and lowercased with the root locale, so "  Cross " becomes "cross".
        // A blank query skips the text filter entirely.
        val query = searchQuery.value.trim().lowercase(Locale.ROOT)
        val searched = if (query.isBlank()) {
            categoryFiltered
        } else {
            // The query is a plain substring match across several fields. For example, "#12"
            // matches award ids 12, 120 and 1234, and a variant with no catalog number is matched
            // by its variant name.
            categoryFiltered.filter { (entry, award) ->
                getDisplayName(award, isGerman).lowercase(Locale.ROOT).contains(query) ||
                    getDisplayCategory(award, isGerman).lowercase(Locale.ROOT).contains(query) ||
                    entry.variantName.lowercase(Locale.ROOT).contains(query) ||
                    entry.catalogNo.orEmpty().lowercase(Locale.ROOT).contains(query) ||
                    award.variants.joinToString(" ") { variant -> variant.catalogNo?.toString() ?: variant.variantName.orEmpty() }.lowercase(Locale.ROOT).contains(query) ||
                    entry.notes.lowercase(Locale.ROOT).contains(query) ||
                    "#${award.id}".contains(query)
            }
        }
        // sortVaultItems receives the searched list, the current mode and the language. Its result
        // is the final list the cards are drawn from.
        sortVaultItems(searched, sortMode.value, isGerman)
    }

    // A missing purchase price counts as 0, so prices of 100, null and 250 sum to 350. The sum
    // runs over all joined items, not only the filtered ones.
    val totalInvestedEur = remember(vaultItems, refreshRevision.intValue) {
        vaultItems.sumOf { (entry, _) -> entry.purchasePriceEur ?: 0 }
    }

    // Adds one estimate per entry from the award and the entry's condition. The entry's quantity
    // is not passed to estimateMidValueEur.
    val totalPortfolioEur = remember(vaultItems, refreshRevision.intValue) {
        vaultItems.sumOf { (entry, award) ->
            PersonalVaultStore.estimateMidValueEur(award, entry.condition)
        }
    }
    // The delta is forced to 0 while nothing has been invested, so an unpriced vault shows no
    // gain. For example, 300 invested against 450 estimated gives 150, while 0 invested against
    // 450 estimated gives 0.
    val portfolioDeltaEur = if (totalInvestedEur > 0) totalPortfolioEur - totalInvestedEur else 0

    // Colours follow LocalIsDarkTheme and are passed explicitly to every helper instead of being
    // read from MaterialTheme.
    val cardBg = if (isDark) Color(0xFF10131A) else Color.White
    val borderCol = if (isDark) Color(0xFF2B2F3C) else Color(0xFFDADADA)
    val goldColor = GoldAccent
    val textColor = if (isDark) Color.White else Color.Black
    val subColor = if (isDark) Color(0xFF9CA3AF) else Color.DarkGray

    // Only the list goes inside the LazyColumn. The edit dialog below is composed outside it, so
    // it does not scroll with the list.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // State holders are passed as MutableState, not as values, so the header, filter row and
        // cards write straight into the state that the remembered values above are keyed on.
        vaultListContent(
            vaultItems = vaultItems,
            filteredVaultItems = filteredVaultItems,
            onHomeClick = onHomeClick,
            isGerman = isGerman,
            goldColor = goldColor,
            cardBg = cardBg,
            totalInvestedEur = totalInvestedEur,
            portfolioDeltaEur = portfolioDeltaEur,
            borderCol = borderCol,
            subColor = subColor,
            textColor = textColor,
            totalPortfolioEur = totalPortfolioEur,
            searchQuery = searchQuery,
            isCompactView = isCompactView,
            sortMode = sortMode,
            selectedCategoryId = selectedCategoryId,
            onStartScanner = onStartScanner,
            onVaultEntryClick = onVaultEntryClick,
            context = context,
            editingPair = editingPair,
            savedEntries = savedEntries
        )
    }

    // ── Edit dialog ────────────────────────────────────────────────────
    editingPair.value?.let { (entry, award) ->
        val priceInput = remember(entry.entryKey) {
            // Keyed on entryKey, so the inputs are seeded fresh whenever a different entry opens
            // and survive recomposition while the same one stays open. A null price shows as an
            // empty field.
            mutableStateOf(entry.purchasePriceEur?.toString() ?: "")
        }
        val conditionInput = remember(entry.entryKey) {
            mutableStateOf(entry.condition)
        }
        val notesInput = remember(entry.entryKey) {
            mutableStateOf(entry.notes)
        }
        // The dialog uses its own fixed dark colours whatever the app theme is.
        val dialogBg     = Color(0xFF121712)
        val dialogText   = Color.White
        val dialogSub    = Color(0xFFBDC8BD)

        // Dismissing clears editingPair without saving. On save, the price text is trimmed,
        // stripped of commas and the euro sign, then parsed as a whole number, and anything
        // unparsable or not above 0 stores no price: "1,250 €" gives 1250, while "12.50" and "0"
        // give null. The entry is saved with trimmed condition and notes, then reloaded from the
        // store, the revision is bumped and the dialog closes, so the list reflects exactly what
        // was saved.
        AlertDialog(
            onDismissRequest = { editingPair.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        val parsedPrice = priceInput.value.trim()
                            .replace(",", "")
                            .replace("€", "")
                            .trim()
                            .toIntOrNull()
                            ?.takeIf { it > 0 }

                        PersonalVaultStore.saveEntry(
                            context,
                            entry.copy(
                                purchasePriceEur = parsedPrice,
                                condition = conditionInput.value.trim(),
                                notes = notesInput.value.trim()
                            )
                        )
                        savedEntries.value = PersonalVaultStore.getEntries(context)
                        refreshRevision.intValue += 1
                        editingPair.value = null
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = goldColor,
                        contentColor = Color.Black
                    )
                ) {
                    Text(AppStrings.SaveChanges, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { editingPair.value = null }) {
                    Text(AppStrings.Cancel, color = dialogSub)
                }
            },
            title = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // VaultEntry is the pattern "%s" in both languages, so the title is just the
                    // award's display name.
                    Text(
                        AppStrings.VaultEntry.format(getDisplayName(award, isGerman)),
                        fontWeight = FontWeight.Bold,
                        color = dialogText
                    )
                    // VaultEntryHint is also "%s", so this line shows the entry's variant name in
                    // gold.
                    Text(
                        AppStrings.VaultEntryHint.format(entry.variantName),
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Bold,
                        color = goldColor
                    )
                    // Quantity is only shown here. The saved copy keeps the entry's existing
                    // quantity because copy does not touch it.
                    Text(
                        "${AppStrings.Quantity}: x${entry.quantity}",
                        style = MaterialTheme.typography.bodyLarge,
                        color = dialogSub
                    )
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Free text is accepted while typing; the value is only parsed when the save
                    // button is pressed.
                    OutlinedTextField(
                        value = priceInput.value,
                        onValueChange = { priceInput.value = it },
                        label = { Text(AppStrings.PurchasePriceEur) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )

                    // The picker writes an option id, not its label, into conditionInput, and that
                    // id is what gets saved.
                    VaultEditConditionDropdown(
                        value = conditionInput.value,
                        onValueChange = { conditionInput.value = it },
                        isGerman = isGerman
                    )

                    OutlinedTextField(
                        value = notesInput.value,
                        onValueChange = { notesInput.value = it },
                        label = { Text(AppStrings.CollectionNotes) },
                        minLines = 2,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            containerColor = dialogBg,
            titleContentColor = dialogText,
            textContentColor = dialogSub
        )
    }
}

// The vault list in its first layout (stats band, toolbar with drop-downs, award cards). The screen
// shows vaultListContent instead; this one is kept as it stands and is not shown.
private fun LazyListScope.vaultOverviewContent(
    vaultItems: List<VaultItem>,
    filteredVaultItems: List<VaultItem>,
    isDark: Boolean,
    isGerman: Boolean,
    cardBg: Color,
    borderCol: Color,
    goldColor: Color,
    textColor: Color,
    subColor: Color,
    totalInvestedEur: Int,
    portfolioDeltaEur: Int,
    searchQuery: MutableState<String>,
    selectedCategoryId: MutableState<String>,
    sortMode: MutableState<VaultSortMode>,
    isCompactView: MutableState<Boolean>,
    onHomeClick: () -> Unit,
    onStartScanner: () -> Unit,
    onVaultEntryClick: (PersonalVaultEntry) -> Unit
) {

        // ── Stats band: 3 equal columns ───────────────────────────────
        item {
            // The stats card is three rows of three cells, each given weight 1f, so icon, value
            // and label of one stat line up vertically.
            Card(
                colors = CardDefaults.cardColors(containerColor = cardBg),
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(modifier = Modifier.padding(horizontal = 2.dp, vertical = 0.dp)) {
                    // Icon row
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.SpaceAround
                    ) {
                        // Each icon takes a third of the row through its weight; its size sets the
                        // icon's height.
                        Icon(Icons.Default.Inventory2, contentDescription = null, tint = goldColor, modifier = Modifier.size(18.dp).weight(1f))
                        Icon(Icons.Default.AccountBalanceWallet, contentDescription = null, tint = goldColor, modifier = Modifier.size(18.dp).weight(1f))
                        Icon(Icons.Default.TrendingUp, contentDescription = null, tint = goldColor, modifier = Modifier.size(18.dp).weight(1f))
                    }
                    // Value row
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.SpaceAround,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Counts every joined item, not the filtered ones, so search and category
                        // filters do not change this number.
                        Text(
                            "${vaultItems.size}",
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = textColor
                        )
                        // Shows the invested sum through formatCurrency, so nothing invested shows
                        // as "0 €".
                        Text(
                            formatCurrency(totalInvestedEur),
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Medium,
                            color = textColor,
                            maxLines = 1
                        )
                        // A delta of exactly 0 counts as a gain and is drawn green; only negative
                        // values turn red.
                        Text(
                            formatCurrency(portfolioDeltaEur),
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = if (portfolioDeltaEur >= 0) Color(0xFF4CAF50) else Color(0xFFE53935),
                            maxLines = 1
                        )
                    }
                    // Labels row
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.SpaceAround
                    ) {
                        Text(AppStrings.TabVault, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall, color = subColor)
                        Text(AppStrings.VaultInvested, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall, color = subColor)
                        Text(AppStrings.VaultPortfolioDelta, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall, color = subColor)
                    }
                    // Catalog link inline
                    TextButton(
                        onClick = onHomeClick,
                        modifier = Modifier.fillMaxWidth().padding(4.dp),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // The catalog link reuses onHomeClick as its action.
                        Text(
                            AppStrings.VaultCatalogLink,
                            color = subColor,
                            fontSize = 12.sp
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                }
            }
        }

        // ── Toolbar: search + nav buttons ─────────────────────────────
        item {
            // The toolbar card holds the controls row and, below it, the search field.
            Card(
                colors = CardDefaults.cardColors(containerColor = cardBg),
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    // ── Controls Row ──
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 1. Category filter drop-down
                        Box(modifier = Modifier.width(105.dp)) {
                            // Counts items per fixed catalog category. Items matching no fixed
                            // category are grouped under the empty key, which the dropdown never
                            // lists. For example, two items in category A and one in none give
                            // {A=2, ""=1}.
                            val filterCounts = remember(vaultItems) {
                                vaultItems.groupingBy { (_, award) -> award.catalogCategoryId() ?: "" }.eachCount()
                            }
                            // totalCount feeds the "all" option, so that option counts every vault
                            // item, including those under no fixed category.
                            CatalogCategoryDropdownFiltered(
                                selectedCategoryId = selectedCategoryId.value,
                                counts = filterCounts,
                                totalCount = vaultItems.size,
                                onSelect = { selectedCategoryId.value = it }
                            )
                        }

                        // 2. Sort Drop-Down
                        VaultPrototypeSortDropdown(
                            modifier = Modifier.width(105.dp),
                            sortMode = sortMode.value,
                            onSortMode = { sortMode.value = it }
                        )

                        // 3. Compact/grid view toggle
                        IconButton(
                            onClick = { isCompactView.value = !isCompactView.value },
                            modifier = Modifier.size(30.dp)
                        ) {
                            // While compact, the button shows the list icon; otherwise it shows
                            // the grid icon.
                            Icon(
                                if (isCompactView.value) Icons.Default.ViewList else Icons.Default.GridView,
                                contentDescription = null,
                                tint = if (isDark) Color.White else Color.Black
                            )
                        }

                        // The weighted spacer pushes the clear button to the end of the row.
                        Spacer(modifier = Modifier.weight(1f))

                        // 4. Clear All Button
                        if (searchQuery.value.isNotEmpty() || selectedCategoryId.value != "all" || sortMode.value != VaultSortMode.ADDED_DESC) {
                            // The clear button appears only while a search, a category or a
                            // non-default sort is active. It resets those three values but leaves
                            // the compact view as it is.
                            IconButton(onClick = {
                                searchQuery.value = ""
                                selectedCategoryId.value = "all"
                                sortMode.value = VaultSortMode.ADDED_DESC
                            }) {
                                Icon(Icons.Default.Clear, contentDescription = AppStrings.ClearFilter, tint = Color(0xFFE53935))
                            }
                        }
                    }

                    // ── Search Input only ──
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = { searchQuery.value = it },
                        placeholder = { Text(AppStrings.VaultSearchPlaceholder) },
                        singleLine = true,
                        trailingIcon = {
                            IconButton(onClick = onStartScanner) {
                                // The trailing icon starts the scanner instead of clearing the
                                // text.
                                Icon(Icons.Default.QrCodeScanner, contentDescription = AppStrings.StartQrScanner, tint = goldColor)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }

        // ── Empty state ────────────────────────────────────────────────
        if (filteredVaultItems.isEmpty()) {
            // Shown whenever the filtered list is empty, whether the vault itself is empty or only
            // the filters exclude everything.
            item {
                Card(
                    colors = CardDefaults.cardColors(containerColor = cardBg),
                    shape = RoundedCornerShape(16.dp),
                    border = BorderStroke(1.dp, borderCol),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text("🪙", style = MaterialTheme.typography.headlineMedium)
                        // The message is chosen from all vault items: if any item's category
                        // contains "Tapferkeit", ignoring case, the no-matches text is shown;
                        // otherwise the empty-vault text is shown.
                        Text(
                            if (vaultItems.any { (_, award) -> award.category.contains("Tapferkeit", ignoreCase = true) }) "📭 ${AppStrings.VaultHonorEmpty}"
                            else AppStrings.VaultEmpty,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            color = textColor
                        )
                    }
                }
            }
        }

        // ── Vault item cards ───────────────────────────────────────────
        items(filteredVaultItems, key = { (entry, _) -> entry.entryKey }) { (entry, award) ->
            val purchasePriceText = if (entry.purchasePriceEur != null) {
                " | ${AppStrings.VaultPurchaseAt.format(formatCurrency(entry.purchasePriceEur))}"
            } else ""

            // Both layouts forward taps to onVaultEntryClick. The grid card adds the quantity to
            // the first subtitle only above 1, and appends the purchase text to the second
            // subtitle, which is empty when no price is set.
            if (isCompactView.value) {
                // Compact (list) card
                Card(
                    onClick = { onVaultEntryClick(entry) },
                    colors = CardDefaults.cardColors(containerColor = cardBg),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, borderCol),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                getDisplayName(award, isGerman),
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = FontWeight.Bold,
                                color = textColor
                            )
                            // Shows the award id and the display category on one line under the
                            // name.
                            Text(
                                "#${award.id} | ${getDisplayCategory(award, isGerman)}",
                                style = MaterialTheme.typography.labelSmall,
                                color = subColor
                            )
                        }

                        // The quantity badge is shown for every entry, including a quantity of 1.
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .background(goldColor.copy(alpha = 0.15f), shape = RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "×${entry.quantity}",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold,
                                color = goldColor
                            )
                        }
                    }
                }
            } else {
                // Expanded (grid) card
                GoldenAwardCard(
                    awardId = award.id,
                    title = getDisplayName(award, isGerman),
                    category = getDisplayCategory(award, isGerman),
                    emoji = getDisplayEmoji(award),
                    subtitle1 = entry.variantName + if (entry.quantity > 1) " (x${entry.quantity})" else "",
                    subtitle2 = "${getLoreToneDot(award.loreTone)} ${getDisplayImpactLabel(award, isGerman)}$purchasePriceText",
                    categoryMedalType = award.categoryMedalType,
                    onClick = { onVaultEntryClick(entry) },
                    badge = {
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .background(goldColor.copy(alpha = 0.9f), shape = CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // The grid badge repeats the quantity, so a quantity above 1 shows
                            // both in the subtitle and in the badge.
                            Text(
                                text = "×${entry.quantity}",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                color = Color.Black,
                                fontSize = 10.sp
                            )
                        }
                    }
                )
            }
        }
}

// ── Helpers of the vault list ───────────────────────────────────────────

/** Texts of the vault screen in the active language. */
object AppStrings {
    /**
     * Every string is a getter, so each read checks the active language again and the texts switch
     * without rebuilding this object.
     */
    private val isGerman: Boolean get() = LanguageHelper.getActiveLanguageCode() == "de"
    val TabVault: String get() = if (isGerman) "Tresor" else "Vault"
    val VaultInvested: String get() = if (isGerman) "INVESTIERT" else "INVESTED"
    val VaultPortfolioDelta: String get() = if (isGerman) "Portfolio-Wertentwicklung" else "Portfolio Performance"
    val VaultCatalogLink: String get() = if (isGerman) "Katalog durchsuchen" else "Browse Catalog"
    val ClearFilter: String get() = if (isGerman) "Filter zurücksetzen" else "Clear filter"
    val VaultSearchPlaceholder: String get() = if (isGerman) "Im Tresor suchen (Orden, Hersteller, Notiz)..." else "Search Vault (award, maker, note)..."
    /**
     * The scanner label is the same in both languages.
     */
    val StartQrScanner: String get() = "Scanner"
    val VaultHonorEmpty: String get() = if (isGerman) "Keine Treffer im Tresor" else "No Vault matches"
    val VaultEmpty: String get() = if (isGerman) "Dein Tresor ist aktuell leer" else "Your Vault is currently empty"
    /**
     * The %s is filled by format with an already formatted amount, as in the purchase text of the
     * grid card.
     */
    val VaultPurchaseAt: String get() = if (isGerman) "Dein Preis: %s" else "Your Price: %s"
    val SaveChanges: String get() = if (isGerman) "Speichern" else "Save"
    val Cancel: String get() = if (isGerman) "Abbrechen" else "Cancel"
    /**
     * A bare "%s" pattern, so format returns its argument unchanged.
     */
    val VaultEntry: String get() = "%s"
    val VaultEntryHint: String get() = "%s"
    val Quantity: String get() = if (isGerman) "Menge" else "Quantity"
    val PurchasePriceEur: String get() = if (isGerman) "Dein bezahlter Kaufpreis (€)" else "Your Price Paid (€)"
    val CollectionNotes: String get() = if (isGerman) "Provenienz / Notiz (optional)" else "Provenance / Note (optional)"
}

/** Whole euros, as the vault shows them: 1250 gives "1250 €". */
fun formatCurrency(amountEur: Int): String = "$amountEur €"

/** Id of the first fixed catalog category (not "all") the award matches, or null. */
fun AwardResponse.catalogCategoryId(): String? =
    catalogCategories.firstOrNull { it.id != "all" && matchesCatalogCategory(this, it.id) }?.id

/** Emoji for a lowercased category text, by the keywords of the category icons. */
private fun emojiForCategory(catLower: String): String = when {
    // The first matching branch wins, and keywords are matched as substrings of the lowercased
    // text. So "marine dolch" gets the dagger emoji, and any text containing "helm" gets the
    // helmet emoji. Text matching no keyword gets the medal emoji.
    catLower.contains("blankwaffe") || catLower.contains("dolch") || catLower.contains("dagger") -> "🗡️"
    catLower.contains("kopfbedeckung") || catLower.contains("helm") || catLower.contains("headgear") -> "🪖"
    catLower.contains("dokument") || catLower.contains("urkunde") || catLower.contains("document") -> "📜"
    catLower.contains("marine") || catLower.contains("navy") -> "⚓"
    else -> "🎖️"
}

/**
 * Lowercases with the root locale before matching, so the keyword checks do not depend on the
 * device language.
 */
fun getDisplayEmoji(award: AwardResponse): String = emojiForCategory(award.category.lowercase(Locale.ROOT))

/**
 * Uses the category id, not its label, so the emoji stays the same in both languages.
 */
val DynamicCatalogCategory.emoji: String get() = emojiForCategory(id.lowercase(Locale.ROOT))

/** A plain dot before the impact label; a set tone gets a filled one. */
fun getLoreToneDot(loreTone: String?): String = if (loreTone.isNullOrBlank()) "•" else "●"

/** The estimated number awarded, in the display language. */
fun getDisplayImpactLabel(award: AwardResponse, isGerman: Boolean): String {
    // An award without historical context gets an empty label, and the grid card then shows only
    // the dot.
    val ctx = award.historicalContext ?: return ""
    // Tries the estimate in the display language first, then the language-neutral estimate, then
    // an empty string. With German active, no German text and a neutral "1,000", the label is
    // "1,000".
    return (if (isGerman) ctx.totalAwardedEstimateDe else ctx.totalAwardedEstimateEn) ?: ctx.totalAwardedEstimate ?: ""
}

/** Drop-down of the fixed catalog categories that hold vault items, each with its count. */
@Composable
fun CatalogCategoryDropdownFiltered(
    selectedCategoryId: String,
    counts: Map<String, Int>,
    totalCount: Int,
    onSelect: (String) -> Unit
) {
    // Open state is local to this dropdown and is reset by every selection and dismissal.
    var expanded by remember { mutableStateOf(false) }
    // An unknown selected id falls back to the first catalog category, so the button always has a
    // label.
    val selected = catalogCategories.find { it.id == selectedCategoryId } ?: catalogCategories.first()
    Box {
        OutlinedButton(onClick = { expanded = true }, contentPadding = PaddingValues(horizontal = 8.dp)) {
            Text(stringResource(selected.nameResId), fontSize = 12.sp, maxLines = 1)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // "all" is always listed; other categories appear only when they have at least one
            // item, and they keep the order of catalogCategories.
            catalogCategories.filter { it.id == "all" || (counts[it.id] ?: 0) > 0 }.forEach { cat ->
                val count = if (cat.id == "all") totalCount else counts[cat.id] ?: 0
                // Closing the menu before reporting the choice means the menu is already shut when
                // the caller recomposes with the new category.
                DropdownMenuItem(
                    text = { Text("${stringResource(cat.nameResId)} ($count)", fontSize = 13.sp) },
                    onClick = {
                        expanded = false
                        onSelect(cat.id)
                    }
                )
            }
        }
    }
}

/** The vault's sort modes in the shared sort chip. */
@Composable
fun VaultPrototypeSortDropdown(
    modifier: Modifier = Modifier,
    sortMode: VaultSortMode,
    onSortMode: (VaultSortMode) -> Unit
) {
    // Read on each composition, so labels follow the active language.
    val isGerman = LanguageHelper.getActiveLanguageCode() == "de"
    // Every VaultSortMode entry is offered, each labelled in the active language.
    SortDropdownChip(
        currentLabel = if (isGerman) sortMode.labelDe else sortMode.labelEn,
        options = VaultSortMode.entries.map { it to (if (isGerman) it.labelDe else it.labelEn) },
        onSelect = onSortMode,
        cardBg = MaterialTheme.colorScheme.surface,
        borderColor = GoldAccent.copy(alpha = 0.45f),
        goldColor = GoldAccent,
        textColor = MaterialTheme.colorScheme.onSurface,
        modifier = modifier
    )
}

/** Card of one award: emoji, title, id and category, two subtitle lines and a badge at the end. */
@Composable
fun GoldenAwardCard(
    awardId: Int,
    title: String,
    category: String,
    emoji: String,
    subtitle1: String,
    subtitle2: String,
    categoryMedalType: String?,
    onClick: () -> Unit,
    badge: @Composable () -> Unit
) {
    // The card has a semi-transparent gold border and spans the full width. The whole card is the
    // tap target.
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, GoldAccent.copy(alpha = 0.5f)),
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(emoji, fontSize = 28.sp)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, fontWeight = FontWeight.Bold)
                // listOfNotNull drops a missing medal type, so id 12, category "Badges" and no
                // type give "#12 | Badges".
                Text(listOfNotNull("#$awardId", category, categoryMedalType).joinToString(" | "), fontSize = 11.sp)
                Text(subtitle1, fontSize = 12.sp, color = GoldAccent)
                Text(subtitle2, fontSize = 12.sp)
            }
            // The badge is composed after the weighted column, so it sits at the end of the row.
            badge()
        }
    }
}

/** Condition picker of the edit dialog: worn, mint or cased. */
@Composable
fun VaultEditConditionDropdown(value: String, onValueChange: (String) -> Unit, isGerman: Boolean) {
    // Open state is local and closes again on each pick or dismissal.
    var expanded by remember { mutableStateOf(false) }
    // The stored values are the ids "worn", "mint" and "cert"; only the labels change with the
    // language.
    val options = listOf(
        "worn" to (if (isGerman) "Getragen" else "Worn"),
        "mint" to (if (isGerman) "Bestzustand" else "Mint"),
        "cert" to (if (isGerman) "Etui/Urk." else "Cased")
    )
    Box {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            // A stored value that matches no option id is shown as it stands after the prefix.
            Text("${if (isGerman) "Erhaltungszustand:" else "Condition:"} ${options.find { it.first == value }?.second ?: value}")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Picking an option reports its id, never its label.
            options.forEach { (id, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        expanded = false
                        onValueChange(id)
                    }
                )
            }
        }
    }
}

/** One category chip of the vault's category row. */
@Composable
private fun CategorySelectChip(
    label: String,
    selected: Boolean,
    cardBg: Color,
    borderColor: Color,
    textColor: Color,
    goldColor: Color,
    onClick: () -> Unit
) {
    // A selected chip gets a gold fill at 18% alpha, a gold border and gold text; an unselected
    // one uses the card and border colours.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) goldColor.copy(alpha = 0.18f) else cardBg,
        border = BorderStroke(1.dp, if (selected) goldColor else borderColor)
    ) {
        Text(
            label,
            color = if (selected) goldColor else textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
        )
    }
}

// State helpers of the filter bar: each reads or writes the caller's MutableState.
internal fun currentSearchQuery(searchQuery: MutableState<String>): String = searchQuery.value

/**
 * Writing the state here recomposes every reader of the same holder, including the screen's filter
 * chain.
 */
private fun setSearchQuery(searchQuery: MutableState<String>, value: String) {
    searchQuery.value = value
}

/**
 * The function shares its name with its parameter. The call form isCompactView(isCompactView)
 * resolves to this function because a MutableState cannot be called.
 */
private fun isCompactView(isCompactView: MutableState<Boolean>): Boolean = isCompactView.value

private fun setCompactView(isCompactView: MutableState<Boolean>, value: Boolean) {
    isCompactView.value = value
}

/**
 * Returns the mode currently held in the shared sort state.
 */
private fun currentSortMode(sortMode: MutableState<VaultSortMode>): VaultSortMode = sortMode.value

private fun setSortMode(sortMode: MutableState<VaultSortMode>, value: VaultSortMode) {
    sortMode.value = value
}

private fun currentSelectedCategoryId(selectedCategoryId: MutableState<String>): String = selectedCategoryId.value

private fun setSelectedCategoryId(selectedCategoryId: MutableState<String>, value: String) {
    selectedCategoryId.value = value
}

// Content of the vault LazyColumn: header, summary cards, filters and the entry list.
fun LazyListScope.vaultListContent(
    vaultItems: List<VaultItem>,
    filteredVaultItems: List<VaultItem>,
    onHomeClick: () -> Unit,
    isGerman: Boolean,
    goldColor: Color,
    cardBg: Color,
    totalInvestedEur: Int,
    portfolioDeltaEur: Int,
    borderCol: Color,
    subColor: Color,
    textColor: Color,
    totalPortfolioEur: Int,
    searchQuery: MutableState<String>,
    isCompactView: MutableState<Boolean>,
    sortMode: MutableState<VaultSortMode>,
    selectedCategoryId: MutableState<String>,
    onStartScanner: () -> Unit,
    onVaultEntryClick: (PersonalVaultEntry) -> Unit,
    context: Context,
    editingPair: MutableState<Pair<PersonalVaultEntry, AwardResponse>?>,
    savedEntries: MutableState<List<PersonalVaultEntry>>
) {
    // The header places the home button at the start and the centred title over the same box, so
    // the title stays centred whatever the button's width.
    item {
        Box(
            modifier = Modifier.fillMaxWidth().padding(bottom = 2.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The arguments are positional: onClick first, then the modifier that pins the button
            // to the start.
            IconButton(
                onHomeClick,
                Modifier.align(Alignment.CenterStart)
            ) {
                Icon(
                    Icons.Default.Home,
                    stringResource(R.string.cd_home),
                    tint = goldColor
                )
            }
            Text(
                if (isGerman) "Mein MilDex-Tresor" else "My MilDex Vault",
                color = goldColor,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.align(Alignment.Center)
            )
        }
    }
    // The collection card is shown even for an empty vault, with a count of 0, "—" invested and
    // "~0 €" value.
    item {
        VaultCollectionCard(
            cardBg,
            goldColor,
            totalInvestedEur,
            portfolioDeltaEur,
            isGerman,
            borderCol,
            subColor,
            vaultItems,
            textColor,
            totalPortfolioEur
        )
    }

    // Search, sort, view toggle and category chips appear only once the vault holds at least one
    // item.
    if (vaultItems.isNotEmpty()) {
        item {
            VaultCollectionHeader(
                textColor,
                cardBg,
                goldColor,
                borderCol,
                searchQuery,
                isGerman,
                subColor,
                isCompactView,
                filteredVaultItems,
                sortMode
            )
        }
        item {
            VaultCategoryFilterRow(
                vaultItems,
                isGerman,
                cardBg,
                borderCol,
                textColor,
                goldColor,
                selectedCategoryId
            )
        }
    }

    // One of three bodies is emitted: the empty-vault card when nothing is stored, the search card
    // when filters exclude every item, or one row per filtered item.
    if (vaultItems.isEmpty()) {
        item {
            VaultEmptyStateItem(
                cardBg,
                borderCol,
                goldColor,
                isGerman,
                textColor,
                subColor,
                onStartScanner
            )
        }
    } else if (filteredVaultItems.isEmpty()) {
        // Receives the shared search state so its content can work on the same query the filter
        // uses.
        item { VaultSearchItem(cardBg, borderCol, isGerman, textColor, searchQuery) }
    } else {
        // Keys from entryKeyOf let rows keep their state when filtering or sorting reorders the
        // list. LazyColumn rejects duplicate keys, so the key must be unique per entry.
        items(filteredVaultItems, key = { entryKeyOf(it) }) { (entry, award) ->
            if (isCompactView.value) {
                // Compact view
                compactVaultCard(
                    entry,
                    award,
                    isGerman,
                    cardBg,
                    goldColor,
                    textColor,
                    subColor,
                    context,
                    editingPair,
                    onVaultEntryClick)
            } else {
                // Expanded view
                vaultCard(
                    entry,
                    award,
                    isGerman,
                    cardBg,
                    borderCol,
                    goldColor,
                    textColor,
                    subColor,
                    context,
                    savedEntries,
                    editingPair,
                    onVaultEntryClick
                )
            }
        }
    }
}

// Collection card: a row of three tiles, followed by the portfolio performance line
// when something has been invested and the value has changed.
@Composable
private fun LazyItemScope.VaultCollectionCard(
    cardBg: Color,
    goldColor: Color,
    totalInvestedEur: Int,
    portfolioDeltaEur: Int,
    isGerman: Boolean,
    borderCol: Color,
    subColor: Color,
    vaultItems: List<VaultItem>,
    textColor: Color,
    totalPortfolioEur: Int
) {
    // The collection card has a gold border at 38% alpha and holds the three tiles and, when it
    // applies, a performance line.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        border = BorderStroke(1.dp, goldColor.copy(alpha = 0.38f))
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The tile weights are 0.8, 1.1 and 1.2 out of 3.1, so the count, invested and value
            // tiles take about 26%, 35% and 39% of the row after spacing.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Surface(
                    modifier = Modifier.weight(0.8f),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFF0A0B0E),
                    border = BorderStroke(1.dp, borderCol)
                ) {
                    // The count tile shows how many joined entries the vault holds.
                    vaultItemCountColumn(isGerman, subColor, vaultItems, textColor)
                }
                Surface(
                    modifier = Modifier.weight(1.1f),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFF0A0B0E),
                    border = BorderStroke(1.dp, borderCol)
                ) {
                    // The invested tile receives the raw sum and shows a dash when it is 0.
                    vaultInvestedColumn(isGerman, subColor, totalInvestedEur, textColor)
                }
                Surface(
                    modifier = Modifier.weight(1.2f),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFF0A0B0E),
                    border = BorderStroke(1.dp, borderCol)
                ) {
                    // The value tile shows the estimated total prefixed with "~".
                    vaultPortfolioColumn(isGerman, subColor, totalPortfolioEur, textColor)
                }
            }
            // The line is shown only when money has been invested and the delta is non-zero, so an
            // unpriced vault or an exact break-even shows nothing.
            if (totalInvestedEur > 0 && portfolioDeltaEur != 0) {
                // The delta is already non-zero here, so up means a strict gain.
                val up = portfolioDeltaEur >= 0
                // Gains are green and losses amber rather than red.
                val col = if (up) Color(0xFF34D399) else Color(0xFFFBBF24)
                // Only gains get an explicit "+"; a loss already prints its own minus, so 150
                // shows "+150 €" and -40 shows "-40 €".
                val sign = if (up) "+" else ""
                val text = if (isGerman) {
                    "Portfolio-Wertentwicklung: $sign$portfolioDeltaEur €"
                } else {
                    "Portfolio Performance: $sign$portfolioDeltaEur €"
                }
                Text(
                    text = text,
                    modifier = Modifier.fillMaxWidth(),
                    color = col,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

// Centred stat columns of the vault collection screen: a caption line, a spacer and a
// bold value line, with the caption language and colours chosen by the caller.

@Composable
private fun vaultItemCountColumn(isGerman: Boolean, subColor: Color, vaultItems: List<VaultItem>, textColor: Color) {
    // All three stat columns share this padding and layout so the captions and values line up
    // across tiles.
    Column(modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(if (isGerman) "EXPONATE" else "EXHIBITS", color = subColor, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        // The value is the number of joined entries, not the sum of their quantities.
        Text("${vaultItems.size}", color = textColor, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

@Composable
private fun vaultInvestedColumn(isGerman: Boolean, subColor: Color, totalInvestedEur: Int, textColor: Color) {
    Column(modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(if (isGerman) "INVESTIERT" else "INVESTED", color = subColor, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        // A total of 0 shows a dash instead of "0 €".
        val invStr = if (totalInvestedEur > 0) "$totalInvestedEur €" else "—"
        Text(invStr, color = textColor, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

@Composable
private fun vaultPortfolioColumn(isGerman: Boolean, subColor: Color, totalPortfolioEur: Int, textColor: Color) {
    Column(modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(if (isGerman) "SAMMLERWERT" else "VAULT VALUE", color = subColor, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        // The "~" marks the value as an estimate; a total of 0 still shows as "~0 €".
        Text("~${totalPortfolioEur} €", color = textColor, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

/**
 * Draws the search row with its view toggle, then the sort chip with the count of matching items.
 * Every control writes directly into the shared state passed in.
 */
@Composable
internal fun LazyItemScope.VaultCollectionHeader(
    textColor: Color,
    cardBg: Color,
    goldColor: Color,
    borderCol: Color,
    searchQuery: MutableState<String>,
    isGerman: Boolean,
    subColor: Color,
    isCompactView: MutableState<Boolean>,
    filteredVaultItems: List<VaultItem>,
    sortMode: MutableState<VaultSortMode>
) {
                        // The search field takes the remaining width through its weight, and the
                        // toggle keeps a fixed 54dp square.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {

                            // The field keeps the card background whether focused or not; only the
                            // border changes, to gold on focus.
                            val colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textColor,
            unfocusedTextColor = textColor,
            focusedContainerColor = cardBg,
            unfocusedContainerColor = cardBg,
            focusedBorderColor = goldColor,
            unfocusedBorderColor = borderCol
        )
                            // Each keystroke writes the raw text to the shared query; trimming and
                            // lowercasing happen only in the screen's filter.
                            OutlinedTextField(
                                value = searchQuery.value,
                                onValueChange = { newValue ->
                                    searchQuery.value = newValue
                                },
                                modifier = Modifier.weight(1f),
                                enabled = true,

                                placeholder = {
                                    Text(
                                        text = if (isGerman) "IMMER-DATENBANK SUCHEN..." else "SEARCH ARCHIVE...",
                                        fontFamily = FontFamily.Monospace,
                                        fontSize = 11.sp,
                                        letterSpacing = 0.6.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                },
                                leadingIcon = {
                                    Icon(Icons.Default.Search, contentDescription = null, tint = goldColor, modifier = Modifier.size(22.dp))
                                },
                                trailingIcon = {
                                    if (searchQuery.value.isNotEmpty()) {
                                        // The clear icon appears only while the query is non-empty
                                        // and sets it back to an empty string.
                                        Icon(Icons.Default.Close, contentDescription = null, tint = subColor, modifier = Modifier.size(18.dp).clickable { searchQuery.value = "" })
                                    }
                                },
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                colors = colors
                            )

                            // The whole square is clickable and flips the compact flag that the
                            // list rows read.
                            Surface(
                                modifier = Modifier
                                    .size(54.dp)
                                    .clickable { isCompactView.value = !isCompactView.value },
                                shape = RoundedCornerShape(12.dp),
                                color = cardBg,
                                border = BorderStroke(1.dp, goldColor.copy(alpha = 0.45f))
                            ) {
                                // Keyed on the compact flag, so each toggle crossfades between the
                                // two icon rows.
                                AnimatedContent(
                                    targetState = isCompactView.value,
                                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                                    label = "viewToggleAnim"
                                ) { compact ->
                                    if (compact) {

                                        // While compact, the square shows the module icon;
                                        // otherwise it shows the list icon.
                                        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                                            Icon(Icons.Default.ViewModule, contentDescription = null, tint = goldColor, modifier = Modifier.size(24.dp))
                                            Text(if (isGerman) "Liste" else "List", color = goldColor, fontSize = 10.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                                        }
                                    } else {

                                        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                                            Icon(Icons.Default.ViewList, contentDescription = null, tint = goldColor, modifier = Modifier.size(24.dp))
                                            Text(if (isGerman) "Listen" else "List", color = goldColor, fontSize = 10.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }
                            }
                        }

                        // Separates the search row from the sort row.
                        Spacer(Modifier.height(8.dp))

                        // The sort chip sits at the start and the match count at the end.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Every VaultSortMode entry is offered, and picking one writes it to
                            // the shared sort state.
                            SortDropdownChip(
                                currentLabel = if (isGerman) sortMode.value.labelDe else sortMode.value.labelEn,
                                options = VaultSortMode.entries.map { it to (if (isGerman) it.labelDe else it.labelEn) },
                                onSelect = { sortMode.value = it },
                                cardBg = cardBg,
                                borderColor = goldColor.copy(alpha = 0.45f),
                                goldColor = goldColor,
                                textColor = textColor
                            )

                            // Counts the filtered items, so 12 items in the vault with 3 matches
                            // show "3 Exhibits".
                            Text(
                                text = "${filteredVaultItems.size} ${if (isGerman) "Exponate" else "Exhibits"}",
                                color = goldColor,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
}

/**
 * Reads and writes the query only through the state helpers, so it stays in step with every other
 * reader of the same state.
 */
@Composable
private fun RowScope.VaultSearchTextField(
    searchQuery: MutableState<String>,
    borderColor: Color,
    goldColor: Color,
    inputBg: Color,
    textColor: Color,
    subColor: Color,
    isGerman: Boolean,
) {
    // The minimum height of 54dp matches the height of the toggle and the sort button.
    OutlinedTextField(
        value = currentSearchQuery(searchQuery),
        onValueChange = { setSearchQuery(searchQuery, it) },
        modifier =
            Modifier
                .weight(1f)
                .heightIn(min = 54.dp),
        placeholder = {
            Text(
                text =
                    if (isGerman) "Im Tresor suchen (Orden, Hersteller, Notiz)..." else "Search Vault (award, maker, note)...",
                fontSize = 12.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        },
        leadingIcon = {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = goldColor,
            )
        },
        trailingIcon = {
            if (currentSearchQuery(searchQuery).isNotBlank()) {
                // Appears only for a non-blank query, so a query of spaces alone gets no clear
                // button even though the field is not empty.
                IconButton(
                    onClick = { setSearchQuery(searchQuery, "") },
                    modifier = Modifier.size(28.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Clear,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = subColor,
                    )
                }
            }
        },
        singleLine = true,
        textStyle = LocalTextStyle.current.copy(fontSize = 13.sp),
        colors =
            OutlinedTextFieldDefaults.colors(
                focusedBorderColor = borderColor.copy(alpha = 0.92f),
                unfocusedBorderColor = borderColor.copy(alpha = 0.68f),
                cursorColor = goldColor,
                focusedContainerColor = inputBg,
                unfocusedContainerColor = inputBg,
                focusedTextColor = textColor,
                unfocusedTextColor = textColor,
                focusedTrailingIconColor = goldColor,
                unfocusedTrailingIconColor = subColor,
                focusedLeadingIconColor = goldColor,
                unfocusedLeadingIconColor = goldColor,
            ),
        shape = RoundedCornerShape(18.dp),
    )
}

/**
 * Flips the compact flag through the state helpers and shows the icon for the view it switches to.
 */
@Composable
private fun RowScope.VaultViewToggleButton(
    isCompactView: MutableState<Boolean>,
    goldColor: Color,
    isGerman: Boolean,
) {
    // The weight of 0.15 gives the button a narrow share of its row.
    IconButton(
        onClick = { setCompactView(isCompactView, !isCompactView(isCompactView)) },
        modifier = Modifier.weight(0.15f).heightIn(min = 54.dp).padding(horizontal = 4.dp),
    ) {
        Box(
            contentAlignment = Alignment.Center,
        ) {
            // While compact, the grid icon is shown; otherwise the list icon.
            Icon(
                imageVector = if (isCompactView(isCompactView)) Icons.Default.GridView else Icons.Default.ViewList,
                contentDescription = if (isGerman) "Ansicht wechseln" else "Switch view",
                modifier = Modifier.size(22.dp),
                tint = goldColor,
            )
        }
    }
}

/**
 * The button shows the current mode; the menu offers three modes and writes the pick into the
 * shared sort state.
 */
@Composable
private fun VaultSortDropdown(
    sortMode: MutableState<VaultSortMode>,
    textColor: Color,
    inputBg: Color,
    cardBg: Color,
    isGerman: Boolean,
) {
    // Open state is local, so each instance of the dropdown opens and closes on its own.
    var sortExpanded by remember { mutableStateOf(false) }
    Box(
        modifier =
            Modifier
                .fillMaxWidth(),
    ) {
        OutlinedButton(
            onClick = { sortExpanded = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
            shape = RoundedCornerShape(14.dp),
            colors =
                ButtonDefaults.outlinedButtonColors(
                    containerColor = inputBg,
                    contentColor = textColor,
                ),
        ) {
            Text(
                text =
                    if (isGerman) {
                        // Both when blocks name this menu's three modes; the other modes of
                        // VaultSortMode show their own labels.
                        when (currentSortMode(sortMode)) {
                            VaultSortMode.CATEGORY -> "Kategorie"
                            VaultSortMode.DATE -> "Datum"
                            VaultSortMode.MAKER -> "Hersteller"
                            else -> currentSortMode(sortMode).labelDe
                        }
                    } else {
                        when (currentSortMode(sortMode)) {
                            VaultSortMode.CATEGORY -> "Category"
                            VaultSortMode.DATE -> "Date"
                            VaultSortMode.MAKER -> "Maker"
                            else -> currentSortMode(sortMode).labelEn
                        }
                    },
                style = MaterialTheme.typography.labelLarge.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        DropdownMenu(
            expanded = sortExpanded,
            onDismissRequest = { sortExpanded = false },
            modifier =
                Modifier
                    .background(cardBg)
                    .padding(8.dp),
        ) {
            // Only DATE, CATEGORY and MAKER are offered here. Picking one writes it to the state
            // and closes the menu.
            listOf(
                VaultSortMode.DATE to if (isGerman) "Datum" else "Date",
                VaultSortMode.CATEGORY to if (isGerman) "Kategorie" else "Category",
                VaultSortMode.MAKER to if (isGerman) "Hersteller" else "Maker",
            ).forEach { (mode, label) ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = label,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                    },
                    onClick = {
                        setSortMode(sortMode, mode)
                        sortExpanded = false
                    },
                )
            }
        }
    }
}

/**
 * Accepts any pairs whose second element is an award and uses only that award.
 */
@Composable
private fun VaultCategoryFilterRow(
    vaultItems: List<Pair<*, AwardResponse>>,
    isGerman: Boolean,
    cardBg: Color,
    borderColor: Color,
    textColor: Color,
    goldColor: Color,
    selectedCategoryId: MutableState<String>,
) {
    // Categories are built from the awards currently in the vault.
    val categories =
        remember(vaultItems, isGerman) {
            // Recomputed only when the items or the language change, so the chips follow additions
            // and removals in the vault.
            buildDynamicCatalogCategories(vaultItems.map { it.second }, isGerman)
        }
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip is selected when its id equals the shared category id, and tapping it writes that
        // id, which the screen's filter then matches through matchesCatalogCategory.
        items(categories) { category ->
            val selected = currentSelectedCategoryId(selectedCategoryId) == category.id
            // The emoji comes from the category id and the text from its label.
            CategorySelectChip(
                label = "${category.emoji} ${category.label}",
                selected = selected,
                cardBg = cardBg,
                borderColor = borderColor,
                textColor = textColor,
                goldColor = goldColor,
                onClick = { setSelectedCategoryId(selectedCategoryId, category.id) },
            )
        }
    }
}

// Empty-state card of the vault collection list, pointing the user to the catalog.
@Composable
private fun LazyItemScope.VaultEmptyStateItem(
    cardBg: Color,
    borderCol: Color,
    goldColor: Color,
    isGerman: Boolean,
    textColor: Color,
    subColor: Color,
    onStartScanner: () -> Unit
) {
    // Shown only when the vault holds no entries at all.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        border = BorderStroke(1.dp, borderCol)
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A large gold icon heads the empty state.
            Icon(Icons.Filled.VerifiedUser, null, Modifier.size(36.dp), tint = goldColor)

            Text(
                if (isGerman) "Dein Tresor ist aktuell leer"
                else "Your Vault is currently empty",
                color = textColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Text(
                if (isGerman)
                    "Scanne ein Exponat oder öffne einen Orden im Katalog und tippe oben rechts auf „+ In Tresor“."
                else
                    "Scan an exhibit or open any award in the catalog and tap '+ Add to Vault' at the top right.",
                color = subColor,
                fontSize = 12.5.sp,
                textAlign = TextAlign.Center
            )

            // The button's action is onStartScanner, whatever its label reads.
            Button(
                onClick = onStartScanner,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = goldColor),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp)
            ) {
                Text(
                    if (isGerman) "Katalog durchsuchen" else "Browse Catalog",
                    color = Color(0xFF0A0B0E),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }
    }
}

// ─────────────────────────────────────────────
// SEARCH CARD (embedded in the vault list)
// ─────────────────────────────────────────────
@Composable
private fun LazyItemScope.VaultSearchItem(
    cardBg: Color,
    borderCol: Color,
    isGerman: Boolean,
    textColor: Color,
    searchQuery: MutableState<String>
) {
    // Shown when the vault has items but the current filters exclude all of them.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        border = BorderStroke(1.dp, borderCol)
    ) {
        // The content is laid out inside the card's column.
        // `searchQuery` goes as MutableState rather than a String, so the content can write to the
        // same state the caller reads.
        SearchNoMatchesText(isGerman, textColor, searchQuery)
    }
}

/**
 * Community submissions screen: lists the collector's own submissions with
 * approved and pending counts. Follows light/dark theme via LocalIsDarkTheme
 * and the active language for German or English labels.
 */
@Composable
fun CommunitySubmissionsScreen(onStartScanner: () -> Unit, onAwardClick: (Int) -> Unit = {}, onHomeClick: () -> Unit = {}) {
    // The context is passed down to the submission cards.
    val context = LocalContext.current
    // System back leaves through onHomeClick, like the vault screen.
    BackHandler { onHomeClick() }

    val isDark = LocalIsDarkTheme.current
    // Read on each composition, so labels follow the active language.
    val isGerman = LanguageHelper.getActiveLanguageCode() == "de"
    // Falls back to a default collector id when none is stored
    val collectorId = remember { CatalogPreferences.getCollectorId(context).ifBlank { "M/26-0001" } }
    // Launched work is tied to this composition and is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()

    // State
    val mySubmissions = remember { mutableStateOf<List<MySubmissionResponse>>(emptyList()) }
    // Starts as true, so the spinner shows before the first fetch has even been launched.
    val isLoading     = remember { mutableStateOf(true) }

    // Load submissions
    LaunchedEffect(collectorId) {
        // loadSubmissions launches into the remembered scope, not into this effect's own
        // coroutine. The effect returns at once, and a change of collectorId does not cancel a
        // request that is already running.
        loadSubmissions(scope, isLoading, collectorId, mySubmissions)
    }

    // Theme colors
    val cardBg     = if(isDark) Color(0xFF10131A) else Color.White
    // Colours follow LocalIsDarkTheme, the same scheme as the vault screen.
    val borderCol = if(isDark) Color(0xFF2B2F3C) else Color(0xFFDADADA)
    val goldColor = GoldAccent
    val textColor = if(isDark) Color.White else Color.Black
    val subColor  = if(isDark) Color(0xFF9CA3AF) else Color.DarkGray

    // Statuses are uppercased before matching, so "merged" counts as approved just like
    // "APPROVED".
    val approvedCount = mySubmissions.value.count { it.status.uppercase() in listOf("APPROVED", "MERGED") }
    // Statuses outside both lists count in neither, so APPROVED, pending and REJECTED give 1
    // approved, 1 pending and a total of 3.
    val pendingCount   = mySubmissions.value.count { it.status.uppercase() in listOf("PENDING", "IN_REVIEW") }

    // The counts are computed here and handed to the list, so the card's counters come from this
    // composition's list.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The award click is wrapped so it fires only when the submission has a target award id.
        communitySubmissionsList(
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
            onAwardClick       = { submission -> submission.targetAwardId?.let(onAwardClick) },
            context            = context
        )
    }
}

/**
 * Sets the loading flag before launching, so the spinner appears in the same frame as the call.
 * Unlike the refresh button, this fetch does not switch to Dispatchers.IO, and on failure it
 * leaves the list unchanged instead of emptying it.
 */
private fun loadSubmissions(
    scope: CoroutineScope, 
    isLoading: MutableState<Boolean>, 
    collectorId: String, 
    mySubmissions: MutableState<List<MySubmissionResponse>>
) {
    isLoading.value = true
    scope.launch {
        try {
            // On success, the fetched list replaces the previous one wholesale.
            mySubmissions.value = NetworkClient.api.getMySubmissions(collectorId)
        } catch (e: Exception) {
            // On failure the previously loaded list stays as it is
        } finally {
            // Runs on both success and failure, so loading always ends.
            isLoading.value = false
        }
    }
}

fun LazyListScope.communitySubmissionsList(
    onHomeClick: () -> Unit,
    isGerman: Boolean,
    goldColor: Color,
    subColor: Color,
    onStartScanner: () -> Unit,
    cardBg: Color,
    borderCol: Color,
    collectorId: String,
    textColor: Color,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    mySubmissions: MutableState<List<MySubmissionResponse>>,
    approvedCount: Int,
    pendingCount: Int,
    onAwardClick: (MySubmissionResponse) -> Unit,
    context: Context
) { 
    // Same header layout as the vault: the home button at the start and the title centred over it.
    item {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = onHomeClick, 
                modifier = Modifier.align(Alignment.CenterStart)
            ) {
                Icon(
                    imageVector = Icons.Default.Home, 
                    contentDescription = stringResource(R.string.cd_home), 
                    tint = goldColor
                )
            }
            
            Text(
                text = if (isGerman) "Community-Archiv" else "Community Archive", 
                fontSize = 24.sp, 
                color = goldColor, 
                fontWeight = FontWeight.Bold, 
                modifier = Modifier.align(Alignment.Center), 
                textAlign = TextAlign.Center
            )
        }
    }

    // The hint, the submit button and the status card are shown whatever the loading state.
    item { 
        submissionHintText(isGerman, subColor = subColor) 
    }
    
    item { 
        submitButtonItem(goldColor = goldColor, onStartScanner = onStartScanner, isGerman = isGerman) 
    }
    
    // The status card gets the scope and state holders so its refresh button can reload the same
    // list this body reads.
    item { 
        submissionCardItem(cardBg = cardBg, borderCol = borderCol, isGerman = isGerman, collectorId = collectorId, textColor = textColor, scope = scope, isLoading = isLoading, mySubmissions = mySubmissions, goldColor = goldColor, subColor = subColor, approvedCount = approvedCount, pendingCount = pendingCount) 
    }

    when {
        // Loading takes precedence, so during a refresh the spinner replaces rows that were
        // already loaded.
        isLoading.value -> {
            item { LoadingSpinner(gold = goldColor) }
        }
        // Reached only after loading ends, so the empty card is not shown before the first fetch
        // completes.
        mySubmissions.value.isEmpty() -> {
            item { NoSubmissionsCard(cardBg = cardBg, borderCol = borderCol, isGerman = isGerman, textCol = textColor, subCol = subColor) }
        }
        else -> {
            // The header shows the size of the same list the rows are drawn from.
            item { SubmissionsHeader(isGerman, goldColor, mySubmissions) }
            // Keys must be unique within the lazy list; two submissions sharing an id make
            // Compose throw.
            items(items = mySubmissions.value, key = { submissionKey(it) }) { submission -> 
                communitySubmissionCard(isGerman = isGerman, goldColor = goldColor, cardBg = cardBg, onAwardClick = { onAwardClick(submission) }, context = context, textColor = textColor, subColor = subColor, submission = submission)
            }
        }
    }

}

/**
 * A centred hint above the submit button.
 */
@Composable
fun LazyItemScope.submissionHintText(isGerman: Boolean, subColor: Color) {
    Text(
        if (isGerman) "Hilf mit, seltene Herstellervarianten (PkZ/LDO) und gefährliche Kopien im Referenzarchiv zu dokumentieren."
        else "Help document rare maker variants (PkZ/LDO) and dangerous counterfeits in the reference archive.",
        color = subColor,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
    )
}

// --- AKTION: SCANNER BUTTON ---
@Composable
fun LazyItemScope.submitButtonItem(goldColor: Color, onStartScanner: () -> Unit, isGerman: Boolean) {
    // Opens the scanner, the only way to start a submission from this screen.
    Button(
        onClick = { onStartScanner() },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = goldColor),
        shape = RoundedCornerShape(10.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp)
    ) {
        // Icon and text are dark on the gold button.
        Icon(Icons.Default.CameraAlt, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFF0A0B0E))
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            if (isGerman) "Variante / Punze einreichen" else "Submit Variant / Maker Mark",
            color = Color(0xFF0A0B0E),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Wraps the status content in a bordered card; the card's content scope is what
 * communitySubmissionsCardContent extends.
 */
@Composable
fun LazyItemScope.submissionCardItem(
    cardBg: Color, borderCol: Color, isGerman: Boolean, collectorId: String, textColor: Color,
    scope: CoroutineScope, isLoading: MutableState<Boolean>, mySubmissions: MutableState<List<MySubmissionResponse>>,
    goldColor: Color, subColor: Color, approvedCount: Int, pendingCount: Int
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, borderCol)
    ) {
        // Hands the scope and state holders on so the refresh inside updates this screen's list.
        communitySubmissionsCardContent(
            isGerman = isGerman, collectorId = collectorId, textColor = textColor,
            scope = scope, isLoading = isLoading, mySubmissions = mySubmissions,
            goldColor = goldColor, borderCol = borderCol, subColor = subColor,
            approvedCount = approvedCount, pendingCount = pendingCount
        )
    }
}

// Card content of the community submissions screen: the contributor status header with its
// refresh button and one row of counters for total, approved and pending submissions.
@Composable
fun ColumnScope.communitySubmissionsCardContent(
    isGerman: Boolean,
    collectorId: String,
    textColor: Color,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    mySubmissions: MutableState<List<MySubmissionResponse>>,
    goldColor: Color,
    borderCol: Color,
    subColor: Color,
    approvedCount: Int,
    pendingCount: Int
) {
    // The status header and the counters stack with 8dp between them.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title shows the collector id in parentheses, in the active language.
            Text("${if(isGerman) "Dein Einreicher-Status (" else "Your Contributor Status ("}$collectorId)", color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Refresh sets the loading flag, fetches on the IO dispatcher and resets the flag in
            // finally, so a failed request still ends loading. Any exception empties the list, so
            // Total falls back to 0 rather than keeping stale data.
            IconButton(
                onClick = { scope.launch { isLoading.value = true; try { mySubmissions.value = withContext(Dispatchers.IO) { NetworkClient.api.getMySubmissions(collectorId) } } catch(e: Exception) { mySubmissions.value = emptyList() } finally { isLoading.value = false } } },
                modifier = Modifier.size(28.dp)
            ) { Icon(Icons.Default.Refresh, "Refresh", tint = goldColor, modifier = Modifier.size(18.dp)) }
        }
        // Three equal tiles for total, approved and pending.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Total is the fetched list's size, 0 when it is empty. Approved and pending
            // come from the caller and are not recomputed here, so the three need not add up. For
            // example, 5 submissions with 3 approved and 1 pending show 5, 3 and 1.
            Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(8.dp), color = Color(0xFF0A0B0E), border = BorderStroke(1.dp, borderCol)) { Column(modifier = Modifier.padding(8.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) { Text(if(isGerman) "Gesamt" else "Total", color = subColor, fontSize = 9.sp); Text("${mySubmissions.value.size}", color = textColor, fontSize = 18.sp, fontWeight = FontWeight.Bold) } }
            // Approved uses green text on a dark green tile.
            Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(8.dp), color = Color(0xFF0E291E), border = BorderStroke(1.dp, Color(0xFF10B981).copy(alpha = 0.45f))) { Column(modifier = Modifier.padding(8.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) { Text(if(isGerman) "Genehmigt" else "Approved", color = Color(0xFF10B981), fontSize = 9.sp); Text("$approvedCount", color = Color(0xFF10B981), fontSize = 18.sp, fontWeight = FontWeight.Bold) } }
            // Pending uses gold text on a dark amber tile.
            Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(8.dp), color = Color(0xFF2B210B), border = BorderStroke(1.dp, goldColor.copy(alpha = 0.45f))) { Column(modifier = Modifier.padding(8.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) { Text(if(isGerman) "Ausstehend" else "Pending", color = goldColor, fontSize = 9.sp); Text("$pendingCount", color = goldColor, fontSize = 18.sp, fontWeight = FontWeight.Bold) } }
        }
    }
}

// Compose helpers of the community submissions view: the refresh button's click action,
// the refresh icon, and the three count labels (submitted, approved, in review).
// Declared elsewhere in the file:
//   loadSubmissions(scope: CoroutineScope, isLoading: MutableState<Boolean>, collectorId: String, mySubmissions: MutableState<List<MySubmissionResponse>>)

private fun onRefreshClick(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    collectorId: String,
    mySubmissions: MutableState<List<MySubmissionResponse>>
) {
    // Delegates to loadSubmissions, so on failure it keeps the previous list, unlike the inline
    // refresh button.
    loadSubmissions(scope, isLoading, collectorId, mySubmissions)
}

/**
 * A refresh icon with a fixed 18dp size and the given tint.
 */
@Composable
private fun RefreshIcon(goldColor: Color) {
    Icon(
        Icons.Default.Refresh,
        contentDescription = "Refresh",
        modifier = Modifier.size(18.dp),
        tint = goldColor
    )
}

/**
 * Shows the number of fetched submissions over a "submitted" label.
 */
@Composable
private fun SubmittedCount(
    textColor: Color,
    isGerman: Boolean,
    subColor: Color,
    mySubmissions: MutableState<List<MySubmissionResponse>>
) {
    // The value is drawn above its label, the reverse of the tiles in the status card.
    Column(modifier = Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            mySubmissions.value.size.toString(),
            fontSize = 15.sp, color = textColor, fontWeight = FontWeight.ExtraBold
        )
        Text(if (isGerman) "Eingereicht" else "Submitted", fontSize = 10.sp, color = subColor)
    }
}

/**
 * Shows the approved count in green over its label.
 */
@Composable
private fun ApprovedCount(approvedCount: Int, isGerman: Boolean) {
    Column(modifier = Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            approvedCount.toString(),
            fontSize = 15.sp, color = Color(0xFF34D399), fontWeight = FontWeight.ExtraBold
        )
        Text(if (isGerman) "Genehmigt" else "Approved", fontSize = 10.sp, color = Color(0xFF6EE7B7))
    }
}

/**
 * Shows the pending count in gold over its label.
 */
@Composable
private fun PendingCount(pendingCount: Int, goldColor: Color, isGerman: Boolean) {
    Column(modifier = Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            pendingCount.toString(),
            fontSize = 15.sp, color = goldColor, fontWeight = FontWeight.ExtraBold
        )
        Text(if (isGerman) "In Pr\u00fcfung" else "In Review", fontSize = 10.sp, color = goldColor)
    }
}

// Pieces of the community submissions screen: the loading spinner, the
// empty-state card and its content, the list header, and the item key.

@Composable
private fun NoSubmissionsCard(cardBg: Color, borderCol: Color, isGerman: Boolean, textCol: Color, subCol: Color) {
    // Shown only once loading has ended with an empty list.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors   = CardDefaults.cardColors(containerColor = cardBg),
        shape    = RoundedCornerShape(12.dp),
        border   = BorderStroke(1.dp, borderCol),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                if (isGerman) "Noch keine Einreichungen vorhanden" else "No submissions yet",
                color = textCol, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
            // The hint is joined from two literals per language into one centred paragraph.
            Text(
                if (isGerman)
                    "Scanne ein Exponat im Mehrseiten-Modus (Avers + Revers + Punze), " +
                    "um es zur Redaktionsprüfung einzureichen."
                else
                    "Scan an exhibit in multi-angle mode (Obverse + Reverse + Hallmark) " +
                    "to submit it for editorial review.",
                color = subCol, fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Shown while the loading flag is set, in place of the list.
 */
@Composable
private fun LoadingSpinner(gold: Color) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A small 28dp gold spinner, centred in a padded full-width box.
        CircularProgressIndicator(
            color = gold, modifier = Modifier.size(28.dp), strokeWidth = 2.5.dp,
        )
    }
}

// List header showing how many submissions the user has.
@Composable
private fun SubmissionsHeader(isGerman: Boolean, gold: Color, mySubmissions: MutableState<List<MySubmissionResponse>>) {
    // The count is taken from the state itself, so the header changes as soon as the list is
    // replaced.
    val count = mySubmissions.value.size
    Text(
        (if (isGerman) "DEINE EINREICHUNGEN (" else "YOUR SUBMISSIONS (") + count + ")",
        modifier = Modifier.fillMaxWidth(),
        color = gold, fontSize = 11.sp, fontWeight = FontWeight.Bold,
    )
}

// Stable key for each submission row in the lazy list.
private fun submissionKey(submission: MySubmissionResponse): Any = submission.id
