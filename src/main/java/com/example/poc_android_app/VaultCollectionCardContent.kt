package com.example.poc_android_app

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders the body of one vault card inside the caller's Column. paidPriceEur and deltaEur are
 * integer cents. valStr is already formatted and is shown as given. Taps on the detail box and on
 * the bottom button both go to onVaultEntryClick. A tap on the price card goes to editingPair.
 */
@Composable
private fun ColumnScope.VaultCollectionCardContent(
    entry: PersonalVaultEntry,
    award: AwardResponse,
    valStr: String,
    deltaEur: Int?,
    paidPriceEur: Int?,
    itemNotes: String?,
    isGerman: Boolean,
    subColor: Color,
    textColor: Color,
    goldColor: Color,
    borderCol: Color,
    thumbImg: String?,
    badgeText: String,
    variantDisplay: String?,
    context: Context,
    savedEntries: MutableState<List<PersonalVaultEntry>>,
    editingPair: MutableState<Pair<PersonalVaultEntry, AwardResponse>?>,
    onVaultEntryClick: (PersonalVaultEntry) -> Unit
) {
    val personalPriceEur: Int? = paidPriceEur
    Column(
        modifier            = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // ── Section header: badge + edit icon ────────────────────────
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.CenterVertically
        ) {
            Surface(
                shape    = RoundedCornerShape(8.dp),
                color    = goldColor.copy(alpha = 0.15f),
                border   = BorderStroke(1.dp, goldColor.copy(alpha = 0.45f))
            ) {
                Text(
                    text       = badgeText,
                    color      = goldColor,
                    fontSize   = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier   = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
                )
            }
            // This button calls removeEntry and updates savedEntries, despite the pencil icon. Its
            // spoken label reads "Löschen" or "Remove" to match that action.
            IconButton(
                onClick  = { removeEntry(context, entry, savedEntries) },
                modifier = Modifier.size(30.dp)
            ) {
                Icon(
                    imageVector        = Icons.Default.Edit,
                    contentDescription = if (isGerman) "Löschen" else "Remove",
                    tint               = subColor,
                    modifier           = Modifier.size(16.dp)
                )
            }
        }

        // ── Achievement detail box ───────────────────────────────────
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onVaultEntryClick(entry) },
            shape    = RoundedCornerShape(10.dp),
            color    = Color(0xFF0A0B0E),
            border   = BorderStroke(1.dp, borderCol)
        ) {
            Row(
                modifier              = Modifier.padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment     = Alignment.Top
            ) {
                // Full achievement image
                getAwardIcon(context, thumbImg).let { icon ->
                    Image(
                        painter              = painterResource(id = if (icon != 0) icon else R.drawable.cs2majorswitzerlandtrophy),
                        contentDescription   = award.goal.deDe,
                        modifier             = Modifier.size(56.dp),
                        contentScale         = ContentScale.Fit
                    )
                }
                // A weight of 1f makes the text column take the width left after the 56 dp image.
                // Long goal text then wraps instead of pushing the row wider.
                Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.weight(1f)) {
                    // The goal text comes from deDe whatever isGerman says. The image's content
                    // description uses the same text.
                    Text(award.goal.deDe, color = textColor, fontSize = 12.sp, lineHeight = 17.sp)
                    variantDisplay?.let {
                        Text(it, color = goldColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                    itemNotes?.let {
                        Text(it, color = subColor, fontSize = 10.sp, fontStyle = FontStyle.Italic)
                    }
                }
            }
        }

        // ── Two sub-cards side by side: Preis (left) | Gain (right) ─
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment     = Alignment.Top
        ) {
            // Left: user's personal paid price
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .clickable { editingPair.value = entry to award },
                shape    = RoundedCornerShape(10.dp),
                color    = Color(0xFF0A0B0E),
                border   = BorderStroke(1.dp, goldColor.copy(alpha = 0.5f))
            ) {
                Column(
                    modifier            = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text          = if (isGerman) "Dein Preis" else "Your Price",
                        color         = textColor,
                        fontSize      = 10.sp,
                        letterSpacing = 0.sp
                    )
                    // When no price has been paid, a dash stands in for the amount. The prompt
                    // below the amount also changes, so the card still invites a tap.
                    if (personalPriceEur != null) {
                        // The amount is held in cents, so whole euros come from division and the
                        // two-digit cents from the remainder. For example, 1234 becomes "12.34 €"
                        // and 705 becomes "7.05 €".
                        val priceStr = "${personalPriceEur / 100}.${"%02d".format(personalPriceEur % 100)} €"
                        Text(
                            text       = priceStr,
                            color      = textColor,
                            fontSize   = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector        = Icons.Default.Edit,
                                contentDescription = null,
                                tint               = goldColor,
                                modifier           = Modifier.size(10.dp)
                            )
                            Spacer(Modifier.width(2.dp))
                            Text(if (isGerman) "Tap to change" else "Tap to change", color = goldColor, fontSize = 9.sp)
                        }
                    } else {
                        Text("─", color = textColor, fontSize = 13.sp)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector        = Icons.Default.Edit,
                                contentDescription = null,
                                tint               = goldColor,
                                modifier           = Modifier.size(10.dp)
                            )
                            Spacer(Modifier.width(2.dp))
                            Text(if (isGerman) "Tap to add" else "Tap to add", color = goldColor, fontSize = 9.sp)
                        }
                    }
                }
            }
            // Right: market value and its change
            Surface(
                modifier = Modifier.weight(1f),
                shape    = RoundedCornerShape(10.dp),
                color    = Color(0xFF0A0B0E),
                border   = BorderStroke(1.dp, borderCol)
            ) {
                Column(
                    modifier            = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text          = if (isGerman) "Gewinn / Verlust" else "Profit / Loss",
                        color         = subColor,
                        fontSize      = 10.sp,
                        letterSpacing = 0.sp
                    )
                    Text(
                        text       = valStr,
                        color      = Color.White,
                        fontSize   = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // When no change is known, the gain line is left out and only valStr shows.
                    if (deltaEur != null) {
                        // The sign is picked separately and the digits come from the absolute
                        // value, so division and remainder always work on a non-negative number.
                        // For example, -1250 becomes "−12.50 €" in red. A delta of zero counts as
                        // a gain and shows "+0.00 €" in green.
                        val sign = if (deltaEur >= 0) "+" else "−"
                        val abs = kotlin.math.abs(deltaEur)
                        Text(
                            text     = "$sign${abs / 100}.${"%02d".format(abs % 100)} €",
                            color    = if (deltaEur >= 0) Color(0xFF4CAF50) else Color(0xFFFF5252),
                            fontSize = 9.sp
                        )
                    }
                }
            }
        }

        // ── Go to Preis button ───────────────────────────────────────
        OutlinedButton(
            onClick  = { onVaultEntryClick(entry) },
            modifier = Modifier.fillMaxWidth(),
            shape    = RoundedCornerShape(8.dp),
            border   = BorderStroke(1.dp, goldColor.copy(alpha = 0.5f)),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Icon(
                imageVector        = Icons.Default.Edit,
                contentDescription = null,
                tint               = goldColor,
                modifier           = Modifier.size(12.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text(if (isGerman) "Zum Preis" else "Go to Price", color = goldColor, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
    }
}
