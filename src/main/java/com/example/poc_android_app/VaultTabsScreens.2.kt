package com.example.poc_android_app

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the vault LazyColumn: header, summary cards, filters and the entry list.
fun LazyListScope.vaultListContent(
    vaultItems: List<Pair<PersonalVaultEntry, AwardResponse?>>,
    filteredVaultItems: List<Pair<PersonalVaultEntry, AwardResponse?>>,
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
    selectedCategoryId: MutableState<String?>,
    onStartScanner: () -> Unit,
    onVaultEntryClick: (PersonalVaultEntry) -> Unit,
    context: Context,
    editingPair: MutableState<Pair<PersonalVaultEntry, AwardResponse?>?>,
    savedEntries: MutableState<List<PersonalVaultEntry>>
) {
    item {
        Box(
            modifier = Modifier.fillMaxWidth().padding(bottom = 2.dp),
            contentAlignment = Alignment.TopStart
        ) {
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
            // Inside the Box, the title is centred on the full width while the button sits at the
            // start, so the button's width does not shift the title.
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
    // The summary cards are always shown, even for an empty vault, and get the unfiltered list, so
    // their totals ignore search and category filters.
    item {
        cardsSection(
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

    // This checks the unfiltered list, so the filter bar and categories stay visible when a search
    // matches nothing and the query can still be changed.
    if (vaultItems.isNotEmpty()) {
        item {
            filterBar(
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
            // Categories come from all vault items, not the filtered ones, so choosing a category
            // does not hide the other categories.
            vaultCategoriesSection(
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

    // These branches never overlap. An empty vault shows the scanner prompt, while a non-empty
    // vault with no matches shows the empty-search state instead.
    if (vaultItems.isEmpty()) {
        item {
            emptyVaultState(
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
        item { emptySearchState(cardBg, borderCol, isGerman, textColor, searchQuery) }
    } else {
        // Keys from vaultEntryKey let rows keep their state when filtering or sorting reorders the
        // list. LazyColumn rejects duplicate keys, so the key must be unique per entry.
        items(filteredVaultItems, key = { vaultEntryKey(it) }) { (entry, _) ->
            if (isCompactView.value) {
                // Compact view
                compactVaultCard(
                    entry,
                    isGerman,
                    cardBg,
                    goldColor,
                    textColor,
                    subColor,
                    { onVaultEntryClick(entry) },
                    {})
            } else {
                // Expanded view
                vaultCard(
                    entry,
                    isGerman,
                    cardBg,
                    borderCol,
                    goldColor,
                    textColor,
                    subColor,
                    onVaultEntryClick,
                    { e, a ->
                        editingPair.value = Pair(e, a)
                    },
                    {
                    }
                )
            }
        }
    }
}
