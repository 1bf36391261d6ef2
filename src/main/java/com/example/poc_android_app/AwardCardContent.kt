/*
 * Builds the body of an award card: a square image area on a dark background, a faint divider,
 * then a padded block of three text lines for category, name and stats. Whether a picture or a
 * medal icon fills the square depends only on whether resolvedUrl is null. The function keeps no
 * state, and the caller supplies every text and most colors.
 */
package com.example.poc_android_app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * resolvedUrl is typed Any? and passed unchanged to Coil as the image model, so it can be anything
 * the loader accepts, not only a string.
 */
@Composable
internal fun AwardCardContent(
    resolvedUrl: Any?,
    awardName: String,
    awardCategory: String,
    compactStatsText: String,
    statsBadgeColor: Color,
    textColor: Color,
    oliveAccent: Color
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Square image with icon fallback
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .background(Color(0xFF101A11)),
            contentAlignment = Alignment.Center
        ) {
            // This tests only for null, so a non-null value that fails to load does not fall back
            // to the medal icon.
            if (resolvedUrl != null) {
                // Crop fills the whole square and trims the edges of any image that is not square;
                // the award name serves as its accessibility description.
                AsyncImage(
                    model = resolvedUrl,
                    contentDescription = awardName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // A null contentDescription keeps this fallback icon out of accessibility
                // descriptions, since the name is shown below anyway.
                Icon(
                    imageVector = Icons.Default.MilitaryTech,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = oliveAccent
                )
            }
        }

        // A one-dp, mostly transparent white line separates the image from the text.
        HorizontalDivider(color = Color(0x18FFFFFF), thickness = 1.dp)

        // Category and stats are cut to one line and the name to two, each ending in an ellipsis,
        // so card height stays bounded.
        Column(modifier = Modifier.padding(12.dp)) {
            // Category label
            Text(
                text = awardCategory.uppercase(),
                color = Color(0xFFC5A55A),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // There is a tight gap between category and name.
            Spacer(Modifier.height(3.dp))
            // Award name
            Text(
                text = awardName,
                color = textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // There is a wider gap before the stats line.
            Spacer(Modifier.height(8.dp))
            // Stats badge
            Text(
                text = compactStatsText,
                color = statsBadgeColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
