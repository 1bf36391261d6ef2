/*
 * Draws one personal vault entry as a single horizontal card row: a thumbnail, a text column with
 * the name, variant or badge, market value and value change, and a bordered box on the right built
 * from the paid price. The caller supplies every string, colour and state holder already prepared,
 * so this code only lays them out. Tapping the thumbnail or the text column passes the entry to
 * onVaultEntryClick. Tapping the right-hand box instead writes the entry and award into
 * editingPair, which the caller owns.
 */
package com.example.poc_android_app

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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

/**
 * The ColumnScope receiver means this can only be called from inside a Column's content lambda.
 */
@Composable
fun ColumnScope.VaultEntryCardContent(
    entry: PersonalVaultEntry,
    award: AwardResponse,
    thumbImg: String,
    variantDisplay: String,
    badgeText: String,
    valStr: String,
    deltaEur: Int?,
    paidPriceEur: Int?,
    isGerman: Boolean,
    goldColor: Color,
    textColor: Color,
    subColor: Color,
    context: Context,
    editingPair: MutableState<Pair<PersonalVaultEntry, AwardResponse>?>,
    onVaultEntryClick: (PersonalVaultEntry) -> Unit
) {
    // The row keeps a fixed 54dp thumbnail and the trailing surface at their own sizes, with 10dp
    // gaps between children.
    Row(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Picture Box
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF0A0B0E))
                .clickable { onVaultEntryClick(entry) },
            contentAlignment = Alignment.Center
        ) {
            // ContentScale.Fit keeps the whole image inside the 46dp area left by 4dp padding on
            // each side of the 54dp box. The display name doubles as the accessibility
            // description.
            AsyncImage(
                model = NetworkClient.buildImageRequest(
                    context,
                    thumbImg,
                    "thumb"
                ),
                contentDescription = getDisplayName(award, isGerman),
                modifier = Modifier.fillMaxSize().padding(4.dp),
                contentScale = ContentScale.Fit
            )
        }

        // weight(1f) gives this column all the width left over after the thumbnail and the
        // surface. Long names are therefore cut off with an ellipsis instead of pushing the
        // surface out of the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable { onVaultEntryClick(entry) },
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = getDisplayName(award, isGerman),
                color = textColor,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Falls back to badgeText when variantDisplay is empty or only whitespace.
            Text(
                text = if (variantDisplay.isBlank()) badgeText else variantDisplay,
                color = goldColor,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = (if (isGerman) "Markt: " else "Mkt: ") + valStr,
                    color = subColor,
                    fontSize = 11.sp,
                    maxLines = 1
                )
                // The delta is hidden when it is unknown (null) or exactly zero.
                if (deltaEur != null && deltaEur != 0) {
                    // Only a plus sign is added here, because a negative Int already prints its
                    // own minus. For example, 12 renders as "+12 €" and -5 as "-5 €".
                    val sign = if (deltaEur > 0) "+" else ""
                    // Positive and negative deltas use different colours.
                    Text(
                        text = "$sign${deltaEur} €",
                        color = if (deltaEur > 0) Color(0xFF34D399) else Color(0xFFFBBF24),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
        }

        // A tap here sets editingPair to the entry and its award. This is the only write to that
        // shared state in this code.
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFF0A0B0E),
            border = BorderStroke(1.dp, goldColor.copy(alpha = 0.5f)),
            modifier = Modifier.clickable { editingPair.value = entry to award }
        ) {
            // paidPriceEur is passed through unchanged and may be null.
            PaidPriceContent(
                paidPriceEur = paidPriceEur,
                goldColor = goldColor,
                textColor = textColor,
                isGerman = isGerman
            )
        }
    }
}

/** Compact vault row: one entry in a plain card, with its market value and the change to the paid price. */
@Composable
internal fun compactVaultCard(
    entry: PersonalVaultEntry,
    award: AwardResponse,
    isGerman: Boolean,
    cardBg: Color,
    goldColor: Color,
    textColor: Color,
    subColor: Color,
    context: Context,
    editingPair: MutableState<Pair<PersonalVaultEntry, AwardResponse>?>,
    onVaultEntryClick: (PersonalVaultEntry) -> Unit
) {
    val valueEur = PersonalVaultStore.estimateMidValueEur(award, entry.condition)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg)
    ) {
        VaultEntryCardContent(
            entry = entry,
            award = award,
            thumbImg = entry.imageUrl ?: award.imageUrlFront ?: award.imageUrl ?: "",
            variantDisplay = entry.variantName,
            badgeText = getDisplayCategory(award, isGerman),
            valStr = PersonalVaultStore.getValuationTextForCondition(award, entry.condition),
            deltaEur = entry.purchasePriceEur?.let { valueEur - it },
            paidPriceEur = entry.purchasePriceEur,
            isGerman = isGerman,
            goldColor = goldColor,
            textColor = textColor,
            subColor = subColor,
            context = context,
            editingPair = editingPair,
            onVaultEntryClick = onVaultEntryClick
        )
    }
}
