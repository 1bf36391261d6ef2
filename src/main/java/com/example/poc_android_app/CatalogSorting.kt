/*
 * Orders catalog awards and personal vault entries by a chosen sort mode, and draws the chip that
 * lets the user pick that mode. Price sorting goes through awardMidPriceForSort, which tries the
 * valuation's worn, mint and certificate strings in turn and reduces the first one that parses to
 * a single EUR number via parseMidEurForSort. The chip keeps only its own open or closed state.
 * The caller holds the current mode, passes its label and options, and reorders with
 * sortCatalogAwards or sortVaultItems when onSelect fires.
 */
package com.example.poc_android_app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

import kotlin.comparisons.nullsFirst
import kotlin.comparisons.nullsLast
import kotlin.ranges.coerceAtLeast

/** Parses a EUR value from a price string; for a range, returns the midpoint of the first two numbers. */
fun parseMidEurForSort(raw: String?): Double? {
    if (raw.isNullOrBlank()) return null
    // A dot is dropped only when exactly three digits and a word boundary follow it, so it is read
    // as a thousands separator; decimal commas then become dots, so "1.250,00 €" turns into
    // "1250.00 €".
    val cleaned = raw.replace("""\.(?=\d{3}\b)""".toRegex(), "").replace(",", ".")
    val nums = Regex("""\d+(?:\.\d+)?""").findAll(cleaned).map { it.value.toDoubleOrNull() }
        .filterNotNull().filter { it > 0.0 }.toList()
    if (nums.isEmpty()) return null
    // Zero values are filtered out, so "0 €" yields null. Only the first two numbers count: "1.200
    // - 1.500" gives (1200 + 1500) / 2 = 1350, and a third number is ignored.
    return if (nums.size == 1) nums[0] else (nums[0] + nums[1]) / 2.0
}

fun awardMidPriceForSort(award: AwardResponse?): Double? {
    // A null award or valuation gives null. Otherwise the first condition string that parses wins,
    // so a worn price hides the mint and certificate prices.
    val v = award?.valuation ?: return null
    return parseMidEurForSort(v.wornCondition)
        ?: parseMidEurForSort(v.mintCondition)
        ?: parseMidEurForSort(v.withCertificate)
}

fun sortCatalogAwards(
    awards: List<AwardResponse>,
    mode: CatalogSortMode,
    isGerman: Boolean
): List<AwardResponse> {
    // DEFAULT returns the input list itself in its incoming order, while every other mode returns
    // a new sorted list.
    if (mode == CatalogSortMode.DEFAULT) return awards
    return when (mode) {
        CatalogSortMode.DEFAULT -> awards
        CatalogSortMode.NEWEST -> awards.sortedByDescending { it.id }
        // updatedAt is compared as a string, so the order is lexicographic. A missing value
        // becomes the empty string and sorts after any set value, and equal stamps fall back to
        // the higher id first.
        CatalogSortMode.UPDATED -> awards.sortedWith(
            compareByDescending<AwardResponse> { it.updatedAt ?: "" }
                .thenByDescending { it.id }
        )
        // Awards without a price always end up last.
        CatalogSortMode.PRICE_ASC ->
            awards.sortedWith(compareBy<AwardResponse, Double?>(nullsLast()) { awardMidPriceForSort(it) })
        // The descending comparator also reverses the null comparator, so nullsFirst here still
        // puts unpriced awards after priced ones.
        CatalogSortMode.PRICE_DESC ->
            awards.sortedWith(compareByDescending<AwardResponse, Double?>(nullsFirst()) { awardMidPriceForSort(it) })
        // A null variantsCount falls back to the list size, raised to at least 1, so an award with
        // no variants ranks the same as one with a single variant.
        CatalogSortMode.VARIANTS_DESC ->
            awards.sortedByDescending { (it.variantsCount ?: it.variants.size.coerceAtLeast(1)) }
        // Lowercasing makes the order ignore case, and the display name used depends on isGerman.
        CatalogSortMode.NAME_ASC ->
            awards.sortedBy { getDisplayName(it, isGerman).lowercase() }
    }
}

fun sortVaultItems(
    items: List<Pair<PersonalVaultEntry, AwardResponse>>,
    mode: VaultSortMode,
    isGerman: Boolean
): List<Pair<PersonalVaultEntry, AwardResponse>> = when (mode) {
    // Both modes give the same order, with the newest addedAt first.
    VaultSortMode.ADDED_DESC, VaultSortMode.DATE ->
        items.sortedByDescending { (entry, _) -> entry.addedAt }
    // Falls back to the store's estimate when the catalog has no price; unpriced items end up last.
    VaultSortMode.PRICE_ASC ->
        items.sortedWith(
            compareBy<Pair<PersonalVaultEntry, AwardResponse>, Double?>(nullsLast()) { (e, a) ->
                awardMidPriceForSort(a)
                    ?: PersonalVaultStore.estimateMidValueEur(a, e.condition).takeIf { it > 0 }?.toDouble()
            }
        )
    // A store estimate of zero or less counts as no price. As in the catalog sort, nullsFirst
    // under a descending comparator puts unpriced items last.
    VaultSortMode.PRICE_DESC ->
        items.sortedWith(
            compareByDescending<Pair<PersonalVaultEntry, AwardResponse>, Double?>(nullsFirst()) { (e, a) ->
                awardMidPriceForSort(a)
                    ?: PersonalVaultStore.estimateMidValueEur(a, e.condition).takeIf { it > 0 }?.toDouble()
            }
        )
    // These sorts are stable, so items with equal keys keep their incoming order.
    VaultSortMode.VARIANTS_DESC ->
        items.sortedByDescending { (_, a) -> a.variantsCount ?: a.variants.size.coerceAtLeast(1) }
    VaultSortMode.NAME_ASC ->
        items.sortedBy { (_, a) -> getDisplayName(a, isGerman).lowercase() }
    VaultSortMode.CATEGORY ->
        items.sortedBy { (_, a) -> getDisplayCategory(a, isGerman).lowercase() }
    // The entry's variant name starts with its maker's name.
    VaultSortMode.MAKER ->
        items.sortedBy { (e, _) -> e.variantName.lowercase() }
}

/** Compact top sort row — one line, label truncates without wrapping. */
@Composable
fun <T : Enum<T>> SortDropdownChip(
    currentLabel: String,
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
    cardBg: Color,
    borderColor: Color,
    goldColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier
) {
    // The open state lives only in this composition, and the selected value stays with the caller
    // through currentLabel and onSelect.
    var expanded by remember { mutableStateOf(false) }
    // The Box holds both the chip and the menu, so the DropdownMenu anchors to the chip's
    // top-start corner.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Surface(
            modifier = Modifier.clickable { expanded = true },
            shape = RoundedCornerShape(12.dp),
            color = cardBg,
            border = BorderStroke(1.dp, borderColor)
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both icons have no content description because the label text carries the
                // meaning.
                Icon(
                    Icons.Default.SwapVert,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = goldColor
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = currentLabel,
                    color = textColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Icon(
                    Icons.Default.ArrowDropDown,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = goldColor
                )
            }
        }
        // A tap outside only closes the menu. Picking an item closes the menu first and then
        // passes the enum option, not its label, to onSelect.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { (opt, label) ->
                DropdownMenuItem(
                    text = { Text(label, fontSize = 13.sp) },
                    onClick = {
                        expanded = false
                        onSelect(opt)
                    }
                )
            }
        }
    }
}
