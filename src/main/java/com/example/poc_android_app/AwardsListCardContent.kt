/*
 * Renders the inner body of one award card: an image or fallback medal icon on the left, with the
 * award's name, category and a one-line stats label stacked beside it. All values and colors come
 * from the caller ready to show, and only the image load is handed to Coil's AsyncImage. As a
 * ColumnScope extension it can only be called inside a Column, such as a card's content.
 */
package com.example.poc_android_app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MilitaryTech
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
 * resolvedUrl goes straight to Coil as its model, so it can be any type Coil accepts; null picks
 * the icon branch.
 */
@Composable
internal fun ColumnScope.AwardsListCardContent(
    resolvedUrl: Any?,
    awardName: String,
    oliveAccent: Color,
    textColor: Color,
    awardCategory: String,
    fullStatsText: String,
    statsBadgeColor: Color
) {
    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Award image if a URL could be resolved, otherwise a generic medal icon
        if (resolvedUrl != null) {
            // The end padding is applied after size, so it sits inside the 60dp box, leaving about
            // 44dp for the image and 16dp before the text.
            AsyncImage(
                model = resolvedUrl,
                contentDescription = awardName,
                modifier = Modifier
                    .size(60.dp)
                    .padding(end = 16.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            // Same pattern in a 40dp box leaves a 24dp-wide icon; a null description marks it as
            // decorative.
            Icon(
                imageVector = Icons.Default.MilitaryTech,
                contentDescription = null,
                modifier = Modifier
                    .size(40.dp)
                    .padding(end = 16.dp),
                tint = oliveAccent
            )
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = awardName,
                color = textColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Text(text = awardCategory, color = oliveAccent, fontSize = 14.sp)

            Spacer(modifier = Modifier.height(2.dp))
            // One line with an ellipsis cuts long stats short instead of wrapping them.
            Text(
                text = fullStatsText,
                color = statsBadgeColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
