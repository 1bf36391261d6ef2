package com.example.poc_android_app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    // weight(1f) gives the field the width left after the row's unweighted children. With the view
    // toggle's 0.15f in the same row, the field gets 1/1.15 (about 87%) of the shared space.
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
                // Shown only for a non-blank query, so a whitespace-only query has no clear
                // button; clicking resets the query to an empty string.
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

@Composable
private fun RowScope.VaultViewToggleButton(
    isCompactView: MutableState<Boolean>,
    goldColor: Color,
    isGerman: Boolean,
) {
    // Each click flips the stored flag. weight(0.15f) keeps the button narrow next to the search
    // field's weight(1f).
    IconButton(
        onClick = { setCompactView(isCompactView, !isCompactView(isCompactView)) },
        modifier = Modifier.weight(0.15f).heightIn(min = 54.dp).padding(horizontal = 4.dp),
    ) {
        Box(
            contentAlignment = Alignment.Center,
        ) {
            // GridView shows while the compact flag is true and ViewList while it is false.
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
 * A full-width button shows the current sort mode in the chosen language and opens a menu for
 * picking another.
 */
@Composable
private fun VaultSortDropdown(
    sortMode: MutableState<VaultSortMode>,
    textColor: Color,
    inputBg: Color,
    cardBg: Color,
    isGerman: Boolean,
) {
    // The open state lives only in this composable, so the menu starts closed whenever the
    // dropdown re-enters composition.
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
                        // Both when blocks are exhaustive over VaultSortMode, so a new enum value
                        // will not compile until it gets a label here, in the English block and in
                        // the menu list below.
                        when (currentSortMode(sortMode)) {
                            VaultSortMode.CATEGORY -> "Kategorie"
                            VaultSortMode.DATE -> "Datum"
                            VaultSortMode.MAKER -> "Hersteller"
                        }
                    } else {
                        when (currentSortMode(sortMode)) {
                            VaultSortMode.CATEGORY -> "Category"
                            VaultSortMode.DATE -> "Date"
                            VaultSortMode.MAKER -> "Maker"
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
            // The menu lists modes as DATE, CATEGORY, MAKER, which differs from the label order
            // above. These labels must stay identical to the button labels.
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
 * The row shows one chip per category derived from the vault's awards, backed by the shared
 * selected-id state.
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
            // This is recomputed only when the item list (by equality) or the language changes.
            // Only the award half of each pair is used; the first element is ignored.
            buildDynamicCatalogCategories(vaultItems.map { it.second }, isGerman)
        }
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip is selected only when its id equals the stored id, so a stored id with no
        // matching category leaves every chip unselected.
        items(categories) { category ->
            val selected = currentSelectedCategoryId(selectedCategoryId) == category.id
            // The chip label is the emoji, one space, then the title.
            CategorySelectChip(
                label = "${category.emoji} ${category.title}",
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
