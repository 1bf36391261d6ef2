package com.example.poc_android_app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Verified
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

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
            // The flag is remembered per thumbReq, so a new request starts with loadFailed false
            // again and one failed load does not hide a later thumbnail. A null request or a
            // failed load both show the fallback icon.
            if (thumbReq != null && !loadFailed) {
                AsyncImage(
                    model = thumbReq,
                    contentDescription = grp.name,
                    modifier = Modifier.fillMaxSize().padding(3.dp),
                    contentScale = ContentScale.Fit,
                    onError = { loadFailed = true },
                )
            } else {
                // The icon is decorative, so it has no contentDescription; the image's description
                // is grp.name only when the image itself is shown.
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
            // This badge row can hold only the variant count when neither number is set, because
            // each badge is skipped on null or blank.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Badge(s) – PKZ vor LDO
                if (!grp.pkzNumber.isNullOrBlank()) {
                    // The PKZ badge is placed before the LDO badge, so when both numbers exist PKZ
                    // always reads first.
                    Surface(shape = RoundedCornerShape(5.dp), color = oliveAccent.copy(alpha = 0.14f)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(text = "PKZ ${grp.pkzNumber}", color = oliveAccent, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // This check is independent of the PKZ one, so a group can show both badges,
                // either one, or none.
                if (!grp.ldoNumber.isNullOrBlank()) {
                    Surface(shape = RoundedCornerShape(5.dp), color = oliveAccent.copy(alpha = 0.14f)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(text = "LDO ${grp.ldoNumber}", color = oliveAccent, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // Only a size of exactly 1 takes the singular form. Zero counts as plural, so an
                // empty variant list reads "0 Variants" or "0 Varianten", and 3 reads "3
                // Variants".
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
                // The location row, icon included, appears only for a non-blank location, so cards
                // without a city have no empty pin.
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
