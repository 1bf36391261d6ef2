/*
 * Lays out one vault row: a 64 dp thumbnail beside a column of title, variant and notes text.
 * Callers pass every value already resolved, including colors, the language flag and preformatted
 * strings, so the class only arranges them. The display name serves both as the title and as the
 * image's description.
 */
package com.example.poc_android_app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

private class VaultItemRowContent(
    private val context: Context,
    private val thumbImg: String,
    private val award: AwardResponse,
    private val isGerman: Boolean,
    private val textColor: Color,
    private val variantDisplay: String,
    private val goldColor: Color,
    private val itemNotes: String,
    private val subColor: Color
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Vertical centering lines up short text with the taller thumbnail.
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Thumbnail
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF141820)),
                contentAlignment = Alignment.Center
            ) {
                // Fit keeps the whole image visible in the 56 dp left after 4 dp padding on each
                // side (64 - 2 × 4), without cropping.
                AsyncImage(
                    model = NetworkClient.buildImageRequest(context, thumbImg, "thumb"),
                    contentDescription = getDisplayName(award, isGerman),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(4.dp),
                    contentScale = ContentScale.Fit
                )
            }
            // weight(1f) gives the column all the width left after the 64 dp thumbnail and 12 dp
            // gap, so the text stays inside the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // There is no line cap here, so a long name wraps fully.
                Text(
                    text = getDisplayName(award, isGerman),
                    color = textColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // Blank text is skipped, so no empty line and no extra 4 dp gap appear.
                if (variantDisplay.isNotBlank()) {
                    Text(
                        text = variantDisplay,
                        color = goldColor,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Notes follow the same rule and the same two-line limit.
                if (itemNotes.isNotBlank()) {
                    Text(
                        text = itemNotes,
                        color = subColor,
                        fontSize = 11.5.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
