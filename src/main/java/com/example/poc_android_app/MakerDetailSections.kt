/*
 * Renders the maker sections of an award catalog in Compose: a filterable directory of maker
 * groups, the header of a maker's detail view with its variant chips, and the key/value rows and
 * note box of a specifications card. The directory keeps its category filter in remembered state
 * and combines it with the caller's search query. The visible list is recomputed only when the
 * groups, the filter or the query change. Forensic access, asked of CatalogPreferences, decides
 * which directory rows and which variant chips are locked. A tap on a locked directory row opens a
 * paywall instead of calling the selection callback. Every label is picked in German or English
 * from the isGerman flag that is passed down.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.height
import kotlin.text.MatchResult
import androidx.compose.ui.graphics.vector.ImageVector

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
    // The context is only used to build the thumbnail image requests further down.
    val ctx = LocalContext.current
    // Read again on each recomposition rather than remembered, so a change in access shows up the
    // next time this section recomposes. Without access, every row after the first in the filtered
    // list is locked.
    val forensicAccess = CatalogPreferences.canAccessForensicDetails(awardId)
    // "all" means no category filter. The state is not keyed on makerGroups, so the chosen
    // category stays in place when a new list of groups arrives.
    val catFilter = remember { mutableStateOf("all") }

    // These counts build the chip labels and decide which chips appear. A group whose
    // makerCategory matches none of the three strings is counted only in the "All" total.
    val knownCount   = remember(makerGroups) { makerGroups.count { it.makerCategory == "known_maker" } }
    val unknownCount = remember(makerGroups) { makerGroups.count { it.makerCategory == "unknown_design" } }
    val fakeCount    = remember(makerGroups) { makerGroups.count { it.makerCategory == "fake_type" } }

    // Keyed on all three inputs, so changing the filter state or the query recomputes the list,
    // and any other recomposition reuses it. The category filter runs first and the text search
    // runs only over what is left.
    val filteredGroups = remember(makerGroups, catFilter.value, searchQuery) {
        val categoryFiltered = if (catFilter.value == "all") {
            makerGroups
        } else {
            makerGroups.filter { it.makerCategory == catFilter.value }
        }
        // The query is trimmed and lowercased, for example "  Berlin " becomes "berlin". A blank
        // query returns the category-filtered list unchanged.
        val q = searchQuery.trim().lowercase()
        if (q.isBlank()) {
            categoryFiltered
        } else {
            // A single space-separated text is built for each group, and the query must appear in
            // it as a plain substring. This means a query can run across two neighbouring fields,
            // and a null field adds only a space.
            categoryFiltered.filter { grp ->
                buildString {
                    append(grp.name).append(' ')
                    append(grp.location ?: "").append(' ')
                    // The "pkz " prefix lets a query such as "pkz 12" match, because the prefix
                    // and the number sit next to each other in the text. A blank number adds
                    // nothing at all.
                    grp.pkzNumber?.takeIf { it.isNotBlank() }?.let { append("pkz ").append(it).append(' ') }
                    append(grp.ldoNumber ?: "").append(' ')
                    append(grp.rzmCode ?: "").append(' ')
                    grp.shortCodes.orEmpty().forEach { append(it).append(' ') }
                    grp.variants.forEach { v ->
                        append(v.catalogNo ?: "").append(' ')
                        append(v.variantName ?: "").append(' ')
                        // The German material text is used when present and the material field
                        // otherwise. The pin system line below follows the same rule.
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
            // "All" always comes first and shows the total count. The other chips follow in a
            // fixed order and only when their count is above zero. For example, 3 known and 1 fake
            // group give the chips "All (4)", "Known Makers (3)" and "Fakes (1)".
            val filterDefs = buildList {
                add("all" to if (isGerman) "Alle (${makerGroups.size})" else "All (${makerGroups.size})")
                if (knownCount > 0)   add("known_maker"    to if (isGerman) "Bekannte Hersteller ($knownCount)" else "Known Makers ($knownCount)")
                if (unknownCount > 0) add("unknown_design" to if (isGerman) "Design-Typen ($unknownCount)" else "Design Types ($unknownCount)")
                if (fakeCount > 0)    add("fake_type"      to if (isGerman) "Kopien ($fakeCount)" else "Fakes ($fakeCount)")
            }
            filterDefs.forEach { (id, label) ->
                val active = catFilter.value == id
                // A tap stores the chip's id as the filter. The indication is null, so there is no
                // ripple, and the onClick lambda is remembered per id.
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
            // A group counts as original only when it is flagged original and its category is not
            // "fake_type". Any other group gets the red accent and a half-transparent red border.
            val isOriginal = grp.isOriginal && grp.makerCategory != "fake_type"
            val accent = if (isOriginal) oliveAccent else Color(0xFFD32F2F)
            // The request is rebuilt only when the preview URL changes. The result is passed on as
            // it comes, and MakerCardContent falls back to an icon when it is null.
            val previewReq = remember(grp.previewImageUrl) {
                NetworkClient.buildImageRequest(ctx, grp.previewImageUrl, "thumb")
            }
            // The lock depends on the row's position in the filtered list, not in makerGroups. So
            // which maker is free without access changes with the current chip and query. The
            // click lambda is remembered on everything it captures.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(isLockedMaker, isGerman, grp, onSelectMaker) {
                        { handleMakerSelection(isLockedMaker, isGerman, grp, onSelectMaker) }
                    }),
                shape  = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = cardBg),
                border = BorderStroke(1.dp, if (isOriginal) borderColor else Color(0xFFD32F2F).copy(alpha = 0.50f))
            ) {
                // The card shows the lock glyph for locked rows. The tap itself is decided in
                // handleMakerSelection.
                MakerCardContent(grp = grp, thumbReq = previewReq, isLockedMaker = isLockedMaker, oliveAccent = oliveAccent, accent = accent, textColor = textColor, textColorSecondary = textColorSecondary, isGerman = isGerman)
            }
        }
    }
}

// Helpers for the maker directory: reading and writing the category filter state, selecting a
// category, drawing a label, and deciding what happens when a maker row is tapped.

@Composable
private fun MakerLabelText(
    active: Boolean,
    textColor: Color,
    label: String
) {
    val fontColor = if (active) Color(0xFF0A0B0E) else textColor
    Text(
        text = label,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
        color = fontColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

private fun readCategoryFilter(catFilter: MutableState<String>): String{
    return catFilter.value
}

private fun writeCategoryFilter(catFilter: MutableState<String>, s: String){
    catFilter.value = s
}

private fun selectCategory(id: String, catFilter: MutableState<String>){
    writeCategoryFilter(catFilter,id)
}

/**
 * The single place that decides what a tap on a directory row does.
 */
private fun handleMakerSelection(
    isLockedMaker: Boolean,
    isGerman: Boolean,
    grp: MakerGroupResponse,
    onSelectMaker: (MakerGroupResponse) -> Unit
) {
    // A locked row opens the paywall with the group's name in its title, and onSelectMaker is not
    // called. An unlocked row hands the group to the caller.
    if (isLockedMaker) {
        CatalogPreferences.openPaywallModal(
            if (isGerman) "Hersteller-Dossier '" + grp.name + "' freischalten"
            else "Unlock Maker Dossier '" + grp.name + "'"
        )
    } else {
        onSelectMaker(grp)
    }
}

// Card content of one maker group in the award maker directory section:
// thumbnail, badges, variant count, name, location and arrow/lock indicator.
@Composable
private fun ColumnScope.MakerCardContent(
    grp: MakerGroupResponse,
    thumbReq: Any?,
    isLockedMaker: Boolean,
    oliveAccent: Color,
    accent: Color,
    textColor: Color,
    textColorSecondary: Color,
    isGerman: Boolean,
) {
    // Kompaktes Layout: Thumbnail klein, Badges-Zeile, Name, Stadt
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Kleines Thumbnail links
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF141E14)),
            contentAlignment = Alignment.Center,
        ) {
            // Falls das Thumbnail nicht geladen werden kann, wird das Icon gezeigt
            var loadFailed by remember(thumbReq) { mutableStateOf(false) }
            // loadFailed is keyed on the request, so a new request clears an earlier failure.
            // After onError fires, the Verified icon replaces the image for as long as the same
            // request stays.
            if (thumbReq != null && !loadFailed) {
                AsyncImage(
                    model = thumbReq,
                    contentDescription = grp.name,
                    modifier = Modifier.fillMaxSize().padding(3.dp),
                    contentScale = ContentScale.Fit,
                    onError = { loadFailed = true },
                )
            } else {
                Icon(
                    Icons.Default.Verified,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = accent,
                )
            }
        }

        // Info
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The badges are shown in a fixed order: the PKZ number, then the LDO number, then the
            // variant count. A badge whose value is blank is left out.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Badge(s) – PKZ vor LDO
                if (!grp.pkzNumber.isNullOrBlank()) {
                    Surface(shape = RoundedCornerShape(5.dp), color = oliveAccent.copy(alpha = 0.14f)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(text = "PKZ ${grp.pkzNumber}", color = oliveAccent, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                if (!grp.ldoNumber.isNullOrBlank()) {
                    Surface(shape = RoundedCornerShape(5.dp), color = oliveAccent.copy(alpha = 0.14f)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(text = "LDO ${grp.ldoNumber}", color = oliveAccent, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // The singular word is used only when there is exactly one variant. Zero variants
                // reads "0 Variants".
                Text(
                    text = if (grp.variants.size == 1) {
                        "${grp.variants.size} ${if (isGerman) "Variante" else "Variant"}"
                    } else {
                        "${grp.variants.size} ${if (isGerman) "Varianten" else "Variants"}"
                    },
                    color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
            }

            // Herstellername
            Text(
                text = grp.name,
                color = textColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            // Stadt
            if (!grp.location.isNullOrBlank()) {
                // The location row is drawn only when the location is not blank, so it never shows
                // an empty line next to the icon.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(
                        Icons.Default.LocationOn, contentDescription = null,
                        modifier = Modifier.size(13.dp), tint = oliveAccent.copy(alpha = 0.85f),
                    )
                    Text(text = grp.location, color = textColorSecondary, fontSize = 12.sp)
                }
            }
        }

        // Arrow / Lock indicator
        Text(
            text = if (isLockedMaker) "🔒" else "→",
            color = oliveAccent,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

private fun awardMakerDirectoryLoadFailed(loadFailed: MutableState<Boolean>): Boolean = loadFailed.value

private fun setAwardMakerDirectoryLoadFailed(
	loadFailed: MutableState<Boolean>,
	value: Boolean,
) { loadFailed.value = value }

private fun onAwardMakerDirectoryImageError(
	loadFailed: MutableState<Boolean>,
	error: AsyncImagePainter.State.Error,
) { setAwardMakerDirectoryLoadFailed(loadFailed, true) }

/** Bold PKZ number label of a maker group. */
@Composable
private fun AwardMakerPkzLabel(grp: MakerGroupResponse, oliveAccent: Color) {
	Text(
		"PKZ ${grp.pkzNumber}",
		modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
		color = oliveAccent,
		fontSize = 10.sp,
		fontWeight = FontWeight.Bold,
	)
}

/** Bold LDO number label of a maker group. */
@Composable
private fun AwardMakerLdoLabel(grp: MakerGroupResponse, oliveAccent: Color) {
	Text(
		grp.ldoNumber.orEmpty(),
		modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
		color = oliveAccent,
		fontSize = 10.sp,
		fontWeight = FontWeight.Bold,
	)
}

// Card content of the maker detail header: group name, location, registration numbers and the variant selector.
@Composable
fun ColumnScope.makerDetailHeaderCardContent(
    makerGroup: MakerGroupResponse,
    textColor: Color,
    variants: List<VariantResponse>,
    borderColor: Color,
    selectedVariantIdx: Int,
    isGerman: Boolean,
    hasForensicAccess: Boolean,
    onSelectVariantIdx: (Int) -> Unit,
    oliveAccent: Color,
    textColorSecondary: Color
) {
    // The name is always shown, while each line under it depends on its own fields.
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(makerGroup.name, color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)

        // The location line is shown only when the location is not blank.
        makerGroup.location?.takeIf { it.isNotBlank() }?.let { loc ->
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.LocationOn, contentDescription = null, tint = oliveAccent, modifier = Modifier.size(16.dp))
                Text(loc, color = oliveAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        // The code row appears when at least one of the three codes is present. Inside it, each
        // code is shown only when its own value is not blank.
        if (!makerGroup.pkzNumber.isNullOrBlank() || !makerGroup.ldoNumber.isNullOrBlank() || !makerGroup.rzmCode.isNullOrBlank()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!makerGroup.pkzNumber.isNullOrBlank()) {
                    Text("PKZ: ${makerGroup.pkzNumber}", color = textColorSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                if (!makerGroup.ldoNumber.isNullOrBlank()) {
                    Text("LDO: ${makerGroup.ldoNumber}", color = textColorSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                if (!makerGroup.rzmCode.isNullOrBlank()) {
                    Text("RZM: ${makerGroup.rzmCode}", color = textColorSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // The divider, the heading and the chips are drawn only when there is more than one
        // variant. A maker with a single variant gets no selector.
        if (variants.size > 1) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = borderColor)
            Text(
                text = if (isGerman) "Variante wählen (${variants.size}):" else "Select Variant (${variants.size}):",
                color = oliveAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold
            )
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
            ) {
                // A chip is highlighted by comparing its position with selectedVariantIdx. An
                // index outside the list highlights no chip.
                variants.forEachIndexed { index, v ->
                    val isSelected = index == selectedVariantIdx
                    // Without forensic access only the first variant is open
                    val isLocked = !hasForensicAccess && index > 0
                    // A locked chip is still drawn and still takes taps, but the tap does nothing.
                    // Unlike a locked directory row, it does not open a paywall. The lambda is
                    // remembered on the lock state, the callback and the index.
                    Surface(
                        modifier = Modifier.clickable(
                            onClick = remember(isLocked, isGerman, onSelectVariantIdx, index) { {
                                if (!isLocked) {
                                    onSelectVariantIdx(index)
                                }
                            } }
                        ),
                        shape = RoundedCornerShape(8.dp),
                        color = if (isSelected) oliveAccent else Color.Transparent,
                        border = BorderStroke(1.dp, if (isSelected) oliveAccent else borderColor)
                    ) {
                        Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            val userType = when (index) { 1 -> "packer"; 2 -> "carrier"; 3 -> "saleseur"; 4 -> "bharat"; else -> "owner" }
                            Text(
                                when (userType) {
                                    "owner" -> accountCategoryUserType("Owner")
                                    "packer" -> accountCategoryUserType("Packer")
                                    "carrier" -> accountCategoryUserType("Carrier")
                                    "saleseur" -> accountCategoryUserType("Saleseur")
                                    "bharat" -> accountCategoryUserType("Bharat Saleseur")
                                    else -> v.userType.replaceFirstChar { it.uppercase() }
                                },
                                color = if (isSelected) OnPrimary else textColor, fontSize = 11.sp, fontWeight = FontWeight.Bold
                            )
                            // The lock icon appears only on locked chips. It uses OnPrimary on a
                            // selected chip, so it stays visible against the accent fill, and the
                            // theme's lockGold otherwise.
                            if (isLocked) {
                                Spacer(Modifier.width(4.dp))
                                val customColors = LocalCustomColors.current
                                Icon(Icons.Default.Lock, contentDescription = null, tint = if (isSelected) OnPrimary else customColors.lockGold, modifier = Modifier.size(10.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

// Text helpers for the maker specifications card and the composables that lay out its
// encyclopedia rows and feature notes.

/** First capture group with external references removed, trimmed. */
private fun trimmedMatchGroup(match: MatchResult): String = stripExternalReferences(match.groupValues[1]).trim()

/** Keeps only entries that are not blank. */
private fun isNonBlankEntry(entry: String): Boolean = !entry.isBlank()

/**
 * Dimensions, target weight, material and the hardware row are always shown, and the weight value
 * is bold. Hinge is left out when isHingeDup is true. Catch is shown only when it is not blank and
 * differs from the pin text ignoring case, so a pin of "Needle" with a catch of "needle" shows no
 * catch row. Marks are joined with ", ", and the classification row appears only when it is not
 * blank.
 */
@Composable
fun ColumnScope.specificationRows(
    isGerman: Boolean,
    dim: String,
    textColor: Color,
    wt: String,
    mat: String,
    award: AwardResponse,
    pin: String,
    isHingeDup: Boolean,
    hingeStr: String,
    catchStr: String,
    marksClean: List<String>,
    rarityStr: String,
) {
    EncyclopediaKeyValueRow(if (isGerman) "Maße" else "Dimensions", dim, textColor)
    EncyclopediaKeyValueRow(if (isGerman) "Soll-Gewicht" else "Target Weight", wt, textColor, true)
    EncyclopediaKeyValueRow("Material", mat, textColor)
    // The label of this row comes from getHardwareSpecLabelAndroid for the given award. The value
    // is always the pin text.
    EncyclopediaKeyValueRow(getHardwareSpecLabelAndroid(award, isGerman), pin, textColor)
    if (!isHingeDup) EncyclopediaKeyValueRow(if (isGerman) "Scharnier" else "Hinge", hingeStr, textColor)
    if (catchStr.isNotBlank() && !catchStr.equals(pin, ignoreCase = true)) {
        EncyclopediaKeyValueRow(if (isGerman) "Nadelhaken" else "Catch", catchStr, textColor)
    }
    if (marksClean.isNotEmpty()) {
        EncyclopediaKeyValueRow(if (isGerman) "Herstellerpunze" else "Hallmark", marksClean.joinToString(", "), textColor)
    }
    if (rarityStr.isNotBlank()) {
        EncyclopediaKeyValueRow(if (isGerman) "Einordnung" else "Classification", rarityStr, textColor)
    }
}

/**
 * Each feature becomes a bullet line. The note box is drawn only when the note is not blank. The 8
 * dp gap before it is added only when bullets come first, so a note on its own starts right at the
 * top.
 */
@Composable
fun ColumnScope.featuresAndNote(
    featuresClean: List<String>,
    variantNote: String,
    isAuth: Boolean,
    featAccent: Color,
    oliveAccent: Color,
    textColor: Color,
    isGerman: Boolean,
) {
    featuresClean.forEach { feat ->
        Row(
            modifier = Modifier.padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text("•", color = oliveAccent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(feat, color = textColor.copy(alpha = 0.92f), fontSize = 12.5.sp, lineHeight = 18.sp)
        }
    }
    if (variantNote.isNotBlank()) {
        if (featuresClean.isNotEmpty()) Spacer(Modifier.height(8.dp))
        // isAuth picks the fill of the box and its heading. featAccent, passed in by the caller,
        // colours the border and the heading.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = if (isAuth) Color(0x18D4AF37) else Color(0x28EF5350),
            border = BorderStroke(1.dp, featAccent.copy(0.35f)),
        ) {
            Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = when {
                        isAuth && isGerman -> "WORAUF BEI DIESEM HERSTELLER ZU ACHTEN IST"
                        isAuth -> "WHAT TO WATCH FOR ON THIS MAKER"
                        isGerman -> "FÄLSCHUNGS- / NACHKRIEGSHINWEIS"
                        else -> "COUNTERFEIT / POST-WAR NOTICE"
                    },
                    color = featAccent,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(3.dp))
                Text(variantNote, color = textColor.copy(alpha = 0.9f), fontSize = 12.sp, lineHeight = 17.sp)
            }
        }
    }
}

/** Card of the maker dossier: an icon and a title in the accent colour above its [content]. */
@Composable
fun EncyclopediaCard(
    title: String,
    icon: ImageVector,
    accent: Color,
    cardBg: Color,
    borderColor: Color,
    content: @Composable ColumnScope.() -> Unit
) {
    // The title row, a 10 dp gap, and then the caller's content, all inside one padded Column. The
    // content lambda runs in that ColumnScope, so it can use column-only modifiers and the
    // key/value rows.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        border = BorderStroke(1.dp, borderColor)
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(18.dp))
                Text(title, color = accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(10.dp))
            content()
        }
    }
}

/** One label/value line of an [EncyclopediaCard]; with [isBold] the value is set in bold. */
@Composable
fun EncyclopediaKeyValueRow(label: String, value: String, textColor: Color, isBold: Boolean = false) {
    // The 0.4 and 0.6 weights split the width the same way on every row, so labels and values line
    // up down a card. A long value wraps inside its 60 percent share.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, color = textColor.copy(alpha = 0.65f), fontSize = 12.5.sp, modifier = Modifier.weight(0.4f))
        Text(value, color = textColor, fontSize = 12.5.sp, fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(0.6f))
    }
}

/** The line under a maker's name: its location and how many variants it has. */
fun buildMakerDetailSubline(makerGroup: MakerGroupResponse, isGerman: Boolean): String {
    // The location comes first, when it is not blank, followed by the variant count, joined with "
    // · ". For example, "Berlin" with 1 variant gives "Berlin · 1 Variant", and a blank location
    // with 3 variants gives just "3 Variants".
    val n = makerGroup.variants.size
    val count = "$n ${if (n == 1) isGerman.ifTrueGerman("Variante", "Variant") else isGerman.ifTrueGerman("Varianten", "Variants")}"
    return listOfNotNull(makerGroup.location?.takeIf { it.isNotBlank() }, count).joinToString(" · ")
}

/**
 * Returns the first argument when the receiver is true and the second otherwise. The receiver is
 * the isGerman flag.
 */
fun Boolean.ifTrueGerman(de: String, en: String): String = if (this) de else en

/** The label of a variant chip's user type, as given. */
fun accountCategoryUserType(label: String): String = label
