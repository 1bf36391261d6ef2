/*
 * Sets the initial maker group and variant index in the given Compose states. An existing
 * selection is only refreshed to the same-slug instance from the new list. Otherwise, an initial
 * variant id takes precedence over a maker query, and both inputs are consumed afterward. With
 * neither input, a single-unmarked list selects its first group.
 */
package com.example.poc_android_app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Legt Hersteller/Variante anhand von initialVariantId bzw. initialMakerQuery fest. */
internal fun applyInitialMakerSelection(
    makerGroups: List<MakerGroupResponse>,
    initialVariantId: Int?,
    initialMakerQuery: String?,
    onConsumeInitialMakerQuery: () -> Unit,
    onConsumeInitialVariantId: () -> Unit,
    isSingleUnmarked: Boolean,
    selectedMakerGroup: MutableState<MakerGroupResponse?>,
    selectedVariantIdx: MutableIntState
) {
    val cur = selectedMakerGroup.value
    if (cur != null) {
        // Swaps in the reloaded object with the same slug so the state holds current data; the
        // variant index is kept.
        makerGroups.firstOrNull { it.slug == cur.slug }?.let { if (it != cur) selectedMakerGroup.value = it }
    } else if (makerGroups.isEmpty()) {
        return
    } else if ((initialVariantId ?: 0) > 0 || !initialMakerQuery.isNullOrBlank()) {
        val matched: MakerGroupResponse? = if ((initialVariantId ?: 0) > 0) {
            makerGroups.firstOrNull { g -> g.variants.any { it.id == initialVariantId } }
        } else {
            null
        }
        if (matched != null) {
            selectedMakerGroup.value = matched
            selectedVariantIdx.intValue = matched.variants.indexOfFirst { it.id == initialVariantId }.coerceAtLeast(0)
        } else if (!initialMakerQuery.isNullOrBlank()) {
            findMatchingMakerGroupAndroid(makerGroups, initialMakerQuery)?.let { group ->
                selectedMakerGroup.value = group
                // Extracts a catalog number such as 3.12 or 3.12.4b and lowercases it to match
                // catalogNo case-insensitively.
                val nr = Regex("(\\d+\\.\\d+(?:\\.\\d+[a-z]?)?)", RegexOption.IGNORE_CASE).find(initialMakerQuery)?.groupValues?.get(1)?.lowercase()
                if (nr != null) {
                    val i = group.variants.indexOfFirst { it.catalogNo?.lowercase() == nr }
                    selectedVariantIdx.intValue = if (i >= 0) i else 0
                } else {
                    selectedVariantIdx.intValue = 0
                }
            }
        }
        // Runs even when nothing matched, so the same inputs are not applied again.
        onConsumeInitialMakerQuery()
        onConsumeInitialVariantId()
    } else if (isSingleUnmarked && makerGroups.isNotEmpty()) {
        selectedMakerGroup.value = makerGroups.first()
        selectedVariantIdx.intValue = 0
    }
}
