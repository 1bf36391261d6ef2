package com.example.poc_android_app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MakerDetailHeaderSection(
    awardId: Int = 1,
    makerGroup: MakerGroupResponse,
    allMakerGroups: List<MakerGroupResponse>,
    selectedVariantIdx: Int,
    onSelectVariantIdx: (Int) -> Unit,
    isGerman: Boolean,
    oliveAccent: Color,
    cardBg: Color,
    borderColor: Color,
    textColor: Color,
    textColorSecondary: Color,
    onBackToMakers: () -> Unit,
    onSelectMaker: (MakerGroupResponse) -> Unit
) {
    val variants = makerGroup.variants
    // This decides between exact years and approximate labels in the year line below.
    val hasForensicAccess = CatalogPreferences.canAccessForensicDetails(awardId)
    // An unmatched slug yields -1, so neither the previous nor the next button is shown.
    val idx = allMakerGroups.indexOfFirst { it.slug == makerGroup.slug }
    val prevMaker = if (idx > 0) allMakerGroups[idx - 1] else null
    // Next exists only when the group is found and is not last. With 3 groups, idx 1 gives the
    // group at 2, idx 2 gives null, and a missing slug (idx -1) or an empty list gives null.
    val nextMaker = if (idx in 0 until allMakerGroups.lastIndex) allMakerGroups[idx + 1] else null
    val isSingleUnmarked = isSingleUnmarkedMakerGroupListAndroid(allMakerGroups)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Back and prev/next navigation is hidden when there is only a single unmarked maker group
        if (!isSingleUnmarked) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedButton(
                    onClick = onBackToMakers,
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, oliveAccent),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text(if (isGerman) "‹ Alle Maker" else "‹ All makers", fontWeight = FontWeight.Medium, fontSize = 14.sp, color = oliveAccent)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    if (prevMaker != null) {
                        IconButton(onClick = { onSelectMaker(prevMaker) }, modifier = Modifier.size(34.dp)) {
                            Icon(painterResource(resId = R.drawable.ic_chevron_left), null, tint = textColor, modifier = Modifier.size(32.dp))
                        }
                    }
                    if (nextMaker != null) {
                        IconButton(onClick = { onSelectMaker(nextMaker) }, modifier = Modifier.size(34.dp)) {
                            Icon(painterResource(resId = R.drawable.ic_chevron_right), null, tint = textColor, modifier = Modifier.size(32.dp))
                        }
                    }
                }
            }
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg),
            border = BorderStroke(1.5.dp, oliveAccent)
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = makerGroup.displayName, color = textColor, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
                Text(
                    text = buildMakerDetailSubline(makerGroup, isGerman),
                    color = textColorSecondary,
                    fontSize = 15.sp
                )
                // Chips appear only for two or more variants. A selectedVariantIdx outside the
                // list leaves every chip unhighlighted.
                if (variants.size > 1) {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        variants.forEachIndexed { idx2, v ->
                            val sel = idx2 == selectedVariantIdx
                            Surface(
                                shape = RoundedCornerShape(999.dp),
                                color = if (sel) oliveAccent.copy(alpha = 0.2f) else Color.Transparent,
                                border = BorderStroke(1.dp, if (sel) oliveAccent else borderColor)
                            ) {
                                Text(
                                    text = v.variantName.ifBlank { "${isGerman.ifTrueGerman("Variante", "Variant")} ${v.variantId}" },
                                    color = if (sel) oliveAccent else textColorSecondary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.clickable { onSelectVariantIdx(idx2) }.padding(horizontal = 10.dp, vertical = 5.dp)
                                )
                            }
                        }
                    }
                }

                // With forensic access, only variants with a yearFrom contribute, as an exact
                // range or "Since <year>". Without it, decadeLabel wins over estimatedYearRange,
                // and blank values are skipped. A variant with neither is dropped.
                val years = variants.mapNotNull { v ->
                    if (hasForensicAccess) {
                        v.yearFrom?.let {
                            if (v.yearTo != null) "${isGerman.ifTrueGerman("Jahr", "Year")} $it–${v.yearTo}"
                            else "${isGerman.ifTrueGerman("Seit", "Since")} $it"
                        }
                    } else listOfNotNull(v.decadeLabel.ifBlank { null }, v.estimatedYearRange.ifBlank { null }).firstOrNull()
                }.distinct()
                if (years.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Icon(painterResource(R.drawable.ic_calendar_detail), null, tint = textColorSecondary, modifier = Modifier.size(12.dp))
                        // Non-forensic labels are approximations, so each gets a "~" prefix. For
                        // example, ["1920s", "1930s"] renders as "~1920s · ~1930s".
                        Text(years.joinToString(" · ") { if (hasForensicAccess) it else "~$it" }, color = textColorSecondary, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
