package com.example.poc_android_app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// Award maker directory section: category filter chips, the search filter over
// maker groups, and the list of maker cards.
@Composable
fun AwardMakerDirectorySection(
    awardId: Int = 1,
    makerGroups: List<MakerGroupResponse>,
    searchQuery: String = "",
    isGerman: Boolean,
    oliveAccent: Color,
    cardBg: Color,
    borderColor: Color,
    textColor: Color,
    textColorSecondary: Color,
    onSelectMaker: (MakerGroupResponse) -> Unit,
) {
    val ctx = LocalContext.current
    // Without forensic access only the first card in the current filtered list stays unlocked, so
    // which maker is open shifts as the chips or search change.
    val forensicAccess = CatalogPreferences.canAccessForensicDetails(awardId)
    // Held without a key, so the chosen category survives a new makerGroups list; starts on "all".
    val catFilter = remember { mutableStateOf("all") }

    // Counts come from the full makerGroups, not the filtered list, so chip numbers stay fixed
    // while searching.
    val knownCount   = remember(makerGroups) { makerGroups.count { it.makerCategory == "known_maker" } }
    val unknownCount = remember(makerGroups) { makerGroups.count { it.makerCategory == "unknown_design" } }
    val fakeCount    = remember(makerGroups) { makerGroups.count { it.makerCategory == "fake_type" } }

    // Recomputed only when the groups, the chosen chip or the query change.
    val filteredGroups = remember(makerGroups, catFilter.value, searchQuery) {
        val categoryFiltered = if (catFilter.value == "all") {
            makerGroups
        } else {
            makerGroups.filter { it.makerCategory == catFilter.value }
        }
        // Both query and haystack are lowercased, making this a case-insensitive substring match;
        // a blank query skips the text search entirely.
        val q = searchQuery.trim().lowercase()
        if (q.isBlank()) {
            categoryFiltered
        } else {
            categoryFiltered.filter { grp ->
                buildString {
                    // Each field is followed by a space so the end of one field and the start of
                    // the next do not fuse into a false match.
                    append(grp.name).append(' ')
                    append(grp.location ?: "").append(' ')
                    // The "pkz " prefix lets a query like "pkz 12" match a group whose pkzNumber
                    // is "12"; added only when the number is non-blank.
                    grp.pkzNumber?.takeIf { it.isNotBlank() }?.let { append("pkz ").append(it).append(' ') }
                    append(grp.ldoNumber ?: "").append(' ')
                    append(grp.rzmCode ?: "").append(' ')
                    grp.shortCodes.orEmpty().forEach { append(it).append(' ') }
                    grp.variants.forEach { v ->
                        append(v.catalogNo ?: "").append(' ')
                        append(v.variantName ?: "").append(' ')
                        // The German text is searched when present, otherwise the generic value.
                        append(v.materialDe ?: v.material).append(' ')
                        append(v.pinSystemDe ?: v.pinSystem).append(' ')
                    }
                }.lowercase().contains(q)
            }
        }
    }

    Column(
        modifier            = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // ── filter chips ──────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment     = Alignment.Top
        ) {
            // "All" is always the first chip; a category chip appears only when at least one group
            // has it.
            val filterDefs = buildList {
                add("all" to if (isGerman) "Alle (${makerGroups.size})" else "All (${makerGroups.size})")
                if (knownCount > 0)   add("known_maker"    to if (isGerman) "Bekannte Hersteller ($knownCount)" else "Known Makers ($knownCount)")
                if (unknownCount > 0) add("unknown_design" to if (isGerman) "Design-Typen ($unknownCount)" else "Design Types ($unknownCount)")
                if (fakeCount > 0)    add("fake_type"      to if (isGerman) "Kopien ($fakeCount)" else "Fakes ($fakeCount)")
            }
            filterDefs.forEach { (id, label) ->
                val active = catFilter.value == id
                Surface(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication        = null,
                            onClick           = remember(id) { { catFilter.value = id } }
                        ),
                    shape    = RoundedCornerShape(8.dp),
                    color    = if (active) oliveAccent else cardBg,
                    border   = BorderStroke(1.dp, if (active) oliveAccent else borderColor)
                ) {
                    Text(
                        text     = label,
                        style    = MaterialTheme.typography.labelSmall,
                        color    = if (active) Color.White else textColor,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp)
                    )
                }
            }
        }

        // ── maker cards ──────────────────────────────────────────────────────
        filteredGroups.forEachIndexed { index, grp ->
            val isLockedMaker = !forensicAccess && index > 0
            // Originals outside fake_type keep the olive accent; every other group gets the red
            // accent and a half-transparent red border.
            val hasCheckedCount = grp.isOriginal && grp.makerCategory != "fake_type"
            val accent = if (hasCheckedCount) oliveAccent else Color(0xFFD32F2F)
            // The thumbnail request is rebuilt only when the preview URL changes.
            val previewReq = remember(grp.previewImageUrl) {
                NetworkClient.buildImageRequest(ctx, grp.previewImageUrl, "thumb")
            }
            // The click lambda is remembered on its inputs so it stays the same object across
            // recompositions.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(isLockedMaker, isGerman, grp, onSelectMaker) {
                        { selectMakerCard(isLockedMaker, isGerman, grp, onSelectMaker) }
                    }),
                shape  = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = cardBg),
                border = BorderStroke(1.dp, if (hasCheckedCount) borderColor else Color(0xFFD32F2F).copy(alpha = 0.50f))
            ) {
                makerCardBody(isLockedMaker, oliveAccent, previewReq, grp, accent, textColor, isGerman, textColorSecondary)
            }
        }
    }
}
