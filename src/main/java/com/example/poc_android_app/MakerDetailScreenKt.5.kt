package com.example.poc_android_app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(makerGroup.name, color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)

        // A blank location is treated the same as a missing one.
        makerGroup.location?.takeIf { it.isNotBlank() }?.let { loc ->
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.LocationOn, contentDescription = null, tint = oliveAccent, modifier = Modifier.size(16.dp))
                Text(loc, color = oliveAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        // This row is added only when at least one code has text, so an empty row never adds an
        // extra 8dp gap to the column.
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

        // The selector appears only with two or more variants. If selectedVariantIdx is outside
        // the list, no chip is highlighted.
        if (variants.size > 1) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = borderColor)
            Text(
                text = if (isGerman) "Variante wählen (${variants.size}):" else "Select Variant (${variants.size}):",
                color = oliveAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold
            )
            // The row scrolls sideways so many variants keep their natural width instead of being
            // squeezed.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
            ) {
                variants.forEachIndexed { index, v ->
                    val isSelected = index == selectedVariantIdx
                    // Without forensic access only the first variant is open
                    val isLocked = !hasForensicAccess && index > 0
                    Surface(
                        modifier = Modifier.clickable(
                            onClick = remember(isLocked, isGerman, onSelectVariantIdx, index) { {
                                // Locked chips still take the click but ignore it, so the selected
                                // index stays where it was.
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
                            // The label depends only on the chip's position, not on the variant's
                            // data. Indexes 1 to 4 get fixed names, and index 0 or anything above
                            // 4 is labelled as owner.
                            val vUser = when (index) { 1 -> "packer"; 2 -> "carrier"; 3 -> "saleseur"; 4 -> "bharat"; else -> "owner" }
                            Text(
                                when (vUser) {
                                    "owner" -> accountCategoryUserType("Owner")
                                    "packer" -> accountCategoryUserType("Packer")
                                    "carrier" -> accountCategoryUserType("Carrier")
                                    "saleseur" -> accountCategoryUserType("Saleseur")
                                    "bharat" -> accountCategoryUserType("Bharat Saleseur")
                                    else -> v.userType.replaceFirstChar { it.uppercase() }
                                },
                                color = if (isSelected) OnPrimary else textColor, fontSize = 11.sp, fontWeight = FontWeight.Bold
                            )
                            if (isLocked) {
                                Spacer(Modifier.width(4.dp))
                                val customColors = LocalCustomColors.current
                                // A locked chip can still be the selected one when
                                // selectedVariantIdx points past the first variant. The icon then
                                // uses OnPrimary so it shows against the filled accent.
                                Icon(Icons.Default.Lock, contentDescription = null, tint = if (isSelected) OnPrimary else customColors.lockGold, modifier = Modifier.size(10.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
