/*
 * Holds the award list in screen state, filling it first from the local catalogue and then through
 * fetchAwardsOnStartup. A later catalogue revision replaces the list only while no server list has
 * arrived. Category chips are derived from the current list. The shown list is filtered by the
 * chosen chip, with null meaning "all", and then sorted. Category and view type are restored from
 * and saved to CatalogPreferences, while the sort mode starts at DEFAULT on every entry. The
 * loading and error views appear only while the list is empty, so a list that is already shown
 * stays visible.
 */
package com.example.poc_android_app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The catalogue (home): awards from [ShowroomData], refreshed from the server by
 * [fetchAwardsOnStartup], filtered by category chip, sorted, shown as list or grid.
 */
@Composable
fun CatalogScreen(
    onAwardClick: (Int) -> Unit,
    onHomeClick: () -> Unit = {}
) {
    val context = LocalContext.current
    val isDark = LocalIsDarkTheme.current
    val isGerman = LanguageHelper.getActiveLanguageCode() == "de"
    // System back and the error view's home button both go through this controller. It is rebuilt
    // only when onHomeClick changes.
    val navigation = remember(onHomeClick) { AwardsNavigationController(onHomeClick) }
    BackHandler { navigation.onSystemBack() }

    val cardBg = if (isDark) Color(0xFF10131A) else Color.White
    val goldColor = GoldAccent
    val textColor = if (isDark) Color.White else Color.Black
    val oliveAccent = MaterialTheme.colorScheme.secondary

    val awards = remember { mutableStateOf<List<AwardResponse>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    // Passed to fetchAwardsOnStartup, and read by the revision effect to decide whether a
    // catalogue update may replace the list.
    val hasLiveNetworkCatalog = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Read from preferences once, on first composition.
    val selectedCategoryId = remember { mutableStateOf<String?>(CatalogPreferences.getCategoryId(context)) }
    val sortMode = remember { mutableStateOf(CatalogSortMode.DEFAULT) }
    val viewType = remember { mutableStateOf(CatalogPreferences.getViewType(context)) }

    // The local catalogue first, then the server's.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { ShowroomData.ensureLoaded(context) }
        // Fills the list only while it is still empty, so a list already set by the revision
        // effect below, which can run while this one waits on IO, is not overwritten.
        if (awards.value.isEmpty()) awards.value = ShowroomData.getShowroomAwards()
        fetchAwardsOnStartup(awards, isLoading, hasLiveNetworkCatalog, errorMessage)
    }
    // A later OTA sync is shown while no server list is.
    val revision by ShowroomData.catalogRevision.collectAsState()
    LaunchedEffect(revision) {
        // Revision 0 is ignored. Only positive revisions reload the list, and only while no server
        // list is shown.
        if (revision > 0 && !hasLiveNetworkCatalog.value) awards.value = ShowroomData.getShowroomAwards()
    }

    val categories = remember(awards.value, isGerman) { buildDynamicCatalogCategories(awards.value, isGerman) }
    // Recomputed when the list, the chip, the sort mode or the language changes.
    val shown = remember(awards.value, selectedCategoryId.value, sortMode.value, isGerman) {
        sortCatalogAwards(
            awards.value.filter { matchesCatalogCategory(it, selectedCategoryId.value ?: "all") },
            sortMode.value,
            isGerman
        )
    }

    // Maps a position in shown to that award's id. Both lazy lists assert that the result is
    // non-null for every index.
    val keyAt = remember(shown) { AwardsListKeyAt({ it.id }, shown) }

    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                stringResource(R.string.catalog_title),
                color = textColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // Arguments: the current mode's label, every mode with its label, the setter, and the
            // background, border, accent and text colours. The border is the gold at 45 % alpha.
            SortDropdownChip(
                if (isGerman) sortMode.value.labelDe else sortMode.value.labelEn,
                CatalogSortMode.entries.map { it to (if (isGerman) it.labelDe else it.labelEn) },
                { sortMode.value = it },
                cardBg,
                goldColor.copy(alpha = 0.45f),
                goldColor,
                textColor
            )
            // Flips between list and grid and saves the choice at once. The icon shows the view a
            // tap switches to.
            IconButton(onClick = {
                val next = if (viewType.value == CatalogViewType.LIST) CatalogViewType.GRID else CatalogViewType.LIST
                viewType.value = next
                CatalogPreferences.saveViewType(context, next)
            }) {
                Icon(
                    imageVector = if (viewType.value == CatalogViewType.LIST) Icons.Default.GridView else Icons.Default.ViewList,
                    contentDescription = if (isGerman) "Ansicht wechseln" else "Switch view",
                    modifier = Modifier.size(22.dp),
                    tint = goldColor
                )
            }
        }

        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Chips are keyed by category id, and the label appends the variant count, for example
            // "Medals (12)". A null selection marks the "all" chip.
            items(categories, key = { it.id }) { cat ->
                FilterChip(
                    selected = (selectedCategoryId.value ?: "all") == cat.id,
                    onClick = CategorySelectAction(cat, context, selectedCategoryId),
                    label = { Text("${cat.label} (${cat.variantCount})") },
                    leadingIcon = { Icon(cat.icon, contentDescription = null, modifier = Modifier.size(16.dp)) }
                )
            }
        }

        when {
            // The branches are checked in order. Loading and error win only while the list is
            // empty, otherwise the list or grid is shown.
            isLoading.value && awards.value.isEmpty() -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(color = goldColor)
                Text(stringResource(R.string.loading), color = textColor)
            }
            errorMessage.value != null && awards.value.isEmpty() -> Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stringResource(R.string.api_error_format, errorMessage.value ?: ""), color = textColor)
                TextButton(onClick = { navigation.onErrorReturnHomeClicked() }) {
                    Text(stringResource(R.string.btn_back_to_home), color = goldColor)
                }
            }
            viewType.value == CatalogViewType.LIST -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Items are addressed by index into shown and keyed by award id.
                items(
                    count = shown.size,
                    key = { keyAt(it)!! },
                    contentType = AwardsListContentTypeAt(AwardsListDefaultContentType, shown)
                ) { idx ->
                    val award = shown[idx]
                    Card(
                        onClick = AwardClickAction(onAwardClick, award),
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = cardBg)
                    ) {
                        // The thumbnail uses the front image, falling back to imageUrl, requested
                        // in the "thumb" size.
                        AwardsListCardContent(
                            resolvedUrl = NetworkClient.buildImageRequest(context, award.imageUrlFront ?: award.imageUrl, "thumb"),
                            awardName = getDisplayName(award, isGerman),
                            oliveAccent = oliveAccent,
                            textColor = textColor,
                            awardCategory = getDisplayCategory(award, isGerman),
                            fullStatsText = "#${award.id} • ${variantsText(award, isGerman)}",
                            statsBadgeColor = goldColor
                        )
                    }
                }
            }
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The grid has two fixed columns. Its stats text is shorter than the list's and
                // has no "#id" prefix.
                items(
                    count = shown.size,
                    key = { keyAt(it)!! },
                    contentType = AwardsListContentTypeAt(AwardsListDefaultContentType, shown)
                ) { idx ->
                    val award = shown[idx]
                    Card(
                        onClick = AwardClickAction(onAwardClick, award),
                        colors = CardDefaults.cardColors(containerColor = cardBg)
                    ) {
                        AwardCardContent(
                            resolvedUrl = NetworkClient.buildImageRequest(context, award.imageUrlFront ?: award.imageUrl, "thumb"),
                            awardName = getDisplayName(award, isGerman),
                            awardCategory = getDisplayCategory(award, isGerman),
                            compactStatsText = variantsText(award, isGerman),
                            statsBadgeColor = goldColor,
                            textColor = textColor,
                            oliveAccent = oliveAccent
                        )
                    }
                }
            }
        }
    }
}

/** Variant count of an award, counted as the category chips count it. */
private fun variantsText(award: AwardResponse, isGerman: Boolean): String {
    // The count is the largest of the reported count, the number of variants and 1, so it is never
    // below 1. For example, a null count with no variants gives "1 Variant", and a count of 3 with
    // 2 variants gives "3 Variants".
    val count = maxOf(award.variantsCount ?: 0, award.variants.size, 1)
    return if (count == 1) {
        "$count ${if (isGerman) "Variante" else "Variant"}"
    } else {
        "$count ${if (isGerman) "Varianten" else "Variants"}"
    }
}
