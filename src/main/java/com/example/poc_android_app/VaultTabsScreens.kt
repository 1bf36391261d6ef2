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

@Composable
fun VaultCollectionScreen(
    onAwardClick: (Int) -> Unit = { _ -> },
    onVaultEntryClick: (PersonalVaultEntry) -> Unit = { entry ->
        onAwardClick(entry.awardId)
    },
    onStartScanner: () -> Unit,
    onHomeClick: () -> Unit = {}
) {
    val context = LocalContext.current

    // The system back gesture on this screen always goes to the home callback instead of popping
    // the back stack.
    BackHandler { onHomeClick() }

    val isDark = LocalIsDarkTheme.current
    val isGerman = LanguageHelper.getActiveLanguageCode() == "de"

    // A blank stored collector id falls back to a fixed default, so the cloud sync below always
    // gets a non-blank key.
    val collectorId = remember { CatalogPreferences.getCollectorId(context).ifBlank { "M/26-0001" } }
    val allAwards = remember { ShowroomData.showroomAwards }
    // Starts with the locally stored entries so the list shows before the cloud sync finishes.
    val savedEntries = remember { mutableStateOf(PersonalVaultStore.getEntries(context)) }
    val refreshRevision = remember { mutableIntStateOf(0) }
    val editingPair = remember { mutableStateOf<Pair<PersonalVaultEntry, AwardResponse>?>(null) }
    val searchQuery = remember { mutableStateOf("") }
    val selectedCategoryId = remember { mutableStateOf("all") }
    val sortMode = remember { mutableStateOf(VaultSortMode.ADDED_DESC) }
    val isCompactView = remember { mutableStateOf(false) }

    // Replace the local entries with the cloud copy for this collector
    LaunchedEffect(collectorId) {
        // This runs again only when collectorId changes, and is cancelled if the screen leaves
        // composition. Whatever the sync returns becomes the shown list outright.
        val cloudEntries = PersonalVaultStore.syncWithCloud(context, collectorId)
        savedEntries.value = cloudEntries
        // Bumping the revision makes every derived value keyed on it recompute, even when the new
        // list equals the old one.
        refreshRevision.intValue += 1
    }

    // Entries whose awardId has no match in the showroom awards are dropped here. The count, the
    // totals and the category counts therefore include only matched entries.
    val vaultItems = remember(allAwards, savedEntries.value, refreshRevision.intValue) {
        savedEntries.value.mapNotNull { entry ->
            val award = allAwards.find { it.id == entry.awardId } ?: return@mapNotNull null
            entry to award
        }
    }

    // Steps run in a fixed order: category filter, then text search, then sort. The query is
    // trimmed and lowercased with Locale.ROOT, as is every field it is compared with, so matching
    // does not depend on the device locale.
    val filteredVaultItems = remember(vaultItems, searchQuery.value, selectedCategoryId.value, sortMode.value, refreshRevision.intValue, isGerman) {
        val categoryFiltered = vaultItems.filter { (_, award) -> matchesCatalogCategory(award, selectedCategoryId.value) }
        val query = searchQuery.value.trim().lowercase(Locale.ROOT)
        val searched = if (query.isBlank()) {
            categoryFiltered
        } else {
            // The query is a plain substring match across several fields. For example, "#12"
            // matches award ids 12, 120 and 1234, and a variant with no catalog number is matched
            // by its medal text.
            categoryFiltered.filter { (entry, award) ->
                getDisplayName(award, isGerman).lowercase(Locale.ROOT).contains(query) ||
                    getDisplayCategory(award, isGerman).lowercase(Locale.ROOT).contains(query) ||
                    entry.variantName.lowercase(Locale.ROOT).contains(query) ||
                    entry.catalogNo.orEmpty().lowercase(Locale.ROOT).contains(query) ||
                    award.variants.joinToString(" ") { variant -> variant.catalogNo?.toString() ?: variant.medal }.lowercase(Locale.ROOT).contains(query) ||
                    entry.notes.lowercase(Locale.ROOT).contains(query) ||
                    "#${award.id}".contains(query)
            }
        }
        // Sorting runs after filtering, so only the visible items are sorted, and the display
        // language is passed through for name-based ordering.
        searched.sortVaultItems(sortMode.value, isGerman)
    }

    val totalInvestedEur = remember(vaultItems, refreshRevision.intValue) {
        // Entries with no purchase price count as 0 toward the invested total.
        vaultItems.sumOf { (entry, _) -> entry.purchasePriceEur ?: 0 }
    }

    val totalPortfolioEur = remember(vaultItems, refreshRevision.intValue) {
        // The estimate uses each entry's own condition, so two entries of the same award can add
        // different amounts.
        vaultItems.sumOf { (entry, award) ->
            PersonalVaultStore.estimateMidValueEur(award, entry.condition)
        }
    }
    // The delta is forced to 0 when nothing has a purchase price, so the whole estimate is never
    // shown as profit. Example: invested 500 and portfolio 650 gives +150; invested 0 gives 0.
    val portfolioDeltaEur = if (totalInvestedEur > 0) totalPortfolioEur - totalInvestedEur else 0

    val cardBg = if (isDark) Color(0xFF10131A) else Color.White
    val borderCol = if (isDark) Color(0xFF2B2F3C) else Color(0xFFDADADA)
    val goldColor = Color(0xFFD4AF37)
    val textColor = if (isDark) Color.White else Color.Black
    val subColor = if (isDark) Color(0xFF9CA3AF) else Color.DarkGray

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {

        // ── Stats band: 3 equal columns ───────────────────────────────
        item {
            Card(
                colors = CardDefaults.cardColors(containerColor = cardBg),
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // The icon, value and label rows each give their three children weight(1f), so the
                // columns line up vertically.
                Column(modifier = Modifier.padding(horizontal = 2.dp, vertical = 0.dp)) {
                    // Icon row
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.SpaceAround
                    ) {
                        // weight(1f) sets the width share here, and size(18.dp) only bounds the
                        // icon inside that share.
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
                        Text(
                            "${vaultItems.size}",
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = textColor
                        )
                        Text(
                            formatCurrency(totalInvestedEur),
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Medium,
                            color = textColor,
                            maxLines = 1
                        )
                        // A delta of exactly 0 is shown in the gain colour. Only negative values
                        // turn red.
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
                            // Items with no catalog category are counted under the key "". The
                            // counts come from all vault items, so they ignore the current search
                            // and category filter. totalCount uses the same list, so the "all"
                            // count includes uncategorised items.
                            val filterCounts = remember(vaultItems) {
                                vaultItems.groupingBy { (_, award) -> award.catalogCategoryId() ?: "" }.eachCount()
                            }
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
                            Icon(
                                if (isCompactView.value) Icons.Default.ViewList else Icons.Default.GridView,
                                contentDescription = null,
                                tint = if (isDark) Color.White else Color.Black
                            )
                        }

                        // This spacer pushes the clear button to the far end of the row.
                        Spacer(modifier = Modifier.weight(1f))

                        // 4. Clear All Button
                        if (searchQuery.value.isNotEmpty() || selectedCategoryId.value != "all" || sortMode.value != VaultSortMode.ADDED_DESC) {
                            // The clear button appears only while search, category or sort differ
                            // from their initial values, and it resets exactly those three. The
                            // compact/grid toggle is left as it is.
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
            // This shows both when the vault is empty and when filters or search exclude every
            // item, because it checks the filtered list.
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
                        // The alternative message is picked by checking all vault items, not the
                        // filtered ones, for a category containing that text in any letter case.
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

            // Both layouts open the entry through onVaultEntryClick. By default that forwards only
            // the award id to onAwardClick.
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
                            Text(
                                "#${award.id} | ${getDisplayCategory(award, isGerman)}",
                                style = MaterialTheme.typography.labelSmall,
                                color = subColor
                            )
                        }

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
                    subtitle2 = "${getLorToneDot(award.loreTone)} ${getDisplayImpactLabel(award, isGerman)}$purchasePriceText",
                    categoryMedalType = award.categoryMedalType,
                    onClick = { onVaultEntryClick(entry) },
                    badge = {
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .background(goldColor.copy(alpha = 0.9f), shape = CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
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

    // ── Edit dialog ────────────────────────────────────────────────────
    editingPair.value?.let { (entry, award) ->
        val priceInput = remember(entry.entryKey) {
            // With no stored price the field starts empty rather than showing "null" or "0".
            mutableStateOf(entry.purchasePriceEur?.toString() ?: "")
        }
        // These inputs are keyed on entryKey, so opening the dialog for a different entry starts
        // from that entry's stored values instead of leftover edits.
        val conditionInput = remember(entry.entryKey) {
            mutableStateOf(entry.condition)
        }
        val notesInput = remember(entry.entryKey) {
            mutableStateOf(entry.notes)
        }
        // Dialog colours are fixed and do not follow the light or dark theme.
        val dialogBg     = Color(0xFF121712)
        val dialogText   = Color.White
        val dialogSub    = Color(0xFFBDC8BD)

        // On save the entry is written first, then the list is reloaded from the store and the
        // revision bumped, so the screen shows the persisted state. Dismissing or cancelling
        // discards the edits.
        AlertDialog(
            onDismissRequest = { editingPair.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        val parsedPrice = priceInput.value.trim()
                            .replace(",", "")
                            .replace("€", "")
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
                    Text(
                        AppStrings.VaultEntry.format(getDisplayName(award, isGerman)),
                        fontWeight = FontWeight.Bold,
                        color = dialogText
                    )
                    Text(
                        AppStrings.VaultEntryHint.format(entry.entryName),
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Bold,
                        color = goldColor
                    )
                    Text(
                        "${AppStrings.Quantity}: x${entry.quantity}",
                        style = MaterialTheme.typography.bodyLarge,
                        color = dialogSub
                    )
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        value = priceInput.value,
                        onValueChange = { priceInput.value = it },
                        label = { Text(AppStrings.PurchasePriceEur) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )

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
