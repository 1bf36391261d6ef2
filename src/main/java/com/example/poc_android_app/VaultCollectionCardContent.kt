/*
 * Draws one expanded card for a saved vault entry. vaultCard derives the display values from the
 * entry and its award, including the estimated value, the gain or loss against the paid price, the
 * picture and the optional texts, and passes them to VaultCollectionCardContent.
 * VaultCollectionCardContent lays out a header with a category badge and a remove button, a
 * tappable detail box, side-by-side price and profit/loss sub-cards, and a full-width navigation
 * button. Two pieces of state come from the caller. savedEntries is replaced with the store's list
 * after a removal. editingPair is set when the price sub-card is tapped, so whoever observes it
 * can open an editor.
 */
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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
 * whole euros, as the store keeps them. valStr is already formatted and is shown as given. Taps on
 * the detail box and on the bottom button both go to onVaultEntryClick. A tap on the price card goes to editingPair.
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
    // The inner Column sets its own padding and 10dp gaps between the four sections (header,
    // detail box, sub-card row, button), independent of how the caller's Column spaces its
    // children.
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
            // The badge background and border reuse goldColor at 15% and 45% alpha, so the badge
            // follows whatever accent colour the caller passes.
            Surface(
                shape    = RoundedCornerShape(8.dp),
                color    = goldColor.copy(alpha = 0.15f),
                border   = BorderStroke(1.dp, goldColor.copy(alpha = 0.45f))
            ) {
                // badgeText is the category label that vaultCard gets from getDisplayCategory for
                // the chosen language.
                Text(
                    text       = badgeText,
                    color      = goldColor,
                    fontSize   = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier   = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
                )
            }
            // This button calls removeEntry and updates savedEntries, so it shows a bin icon. Its
            // spoken label reads "Löschen" or "Remove" to match that action.
            IconButton(
                onClick  = { removeEntry(context, entry, savedEntries) },
                modifier = Modifier.size(30.dp)
            ) {
                // The 16dp icon sits inside a 30dp button, so the touch area is larger than the
                // drawn glyph.
                Icon(
                    imageVector        = Icons.Default.Delete,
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
            // Top alignment keeps the image pinned to the top edge when the text column wraps to
            // several lines.
            Row(
                modifier              = Modifier.padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment     = Alignment.Top
            ) {
                // Full achievement image
                NetworkClient.getLocalDrawableResId(context, thumbImg).let { icon ->
                    Image(
                        painter              = painterResource(id = if (icon != 0) icon else R.drawable.cs2majorswitzerlandtrophy),
                        contentDescription   = (if (isGerman) award.descriptionDe else award.descriptionEn) ?: award.description,
                        modifier             = Modifier.size(56.dp),
                        contentScale         = ContentScale.Fit
                    )
                }
                // weight(1f) gives this column all the width left after the 56dp image and the
                // 10dp gap, so long descriptions wrap instead of pushing the image out.
                Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.weight(1f)) {
                    // The goal text is the description in the display language. The image's
                    // content description uses the same text.
                    Text((if (isGerman) award.descriptionDe else award.descriptionEn) ?: award.description, color = textColor, fontSize = 12.sp, lineHeight = 17.sp)
                    // vaultCard passes null when the entry's variant name is blank, so this line
                    // is left out rather than drawn empty.
                    variantDisplay?.let {
                        Text(it, color = goldColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                    // Blank notes arrive as null in the same way, so the italic notes line only
                    // appears when the entry has real text.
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
                // Both branches below render a label, a value line and an edit hint, so the price
                // sub-card has the same layout whether or not a price is set.
                Column(
                    modifier            = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The label uses textColor, while the matching label in the profit/loss card
                    // uses subColor.
                    Text(
                        text          = if (isGerman) "Dein Preis" else "Your Price",
                        color         = textColor,
                        fontSize      = 10.sp,
                        letterSpacing = 0.sp
                    )
                    // A null price means nothing has been recorded yet. The whole sub-card stays
                    // tappable either way and sets editingPair, so only the hint text changes
                    // between "change" and "add".
                    if (paidPriceEur != null) {
                        // The amount is held in whole euros, so 1234 becomes "1234 €".
                        Text(
                            text       = "$paidPriceEur €",
                            color      = textColor,
                            fontSize   = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The edit icon has no content description because the text next to it
                        // already gives the hint.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector        = Icons.Default.Edit,
                                contentDescription = null,
                                tint               = goldColor,
                                modifier           = Modifier.size(10.dp)
                            )
                            Spacer(Modifier.width(2.dp))
                            Text(if (isGerman) "Tippen zum Ändern" else "Tap to change", color = goldColor, fontSize = 9.sp)
                        }
                    } else {
                        // A dash stands in for the missing amount, keeping the value line at the
                        // same size as a real price.
                        Text("─", color = textColor, fontSize = 13.sp)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector        = Icons.Default.Edit,
                                contentDescription = null,
                                tint               = goldColor,
                                modifier           = Modifier.size(10.dp)
                            )
                            Spacer(Modifier.width(2.dp))
                            // This branch's hint invites adding a price instead of changing one.
                            Text(if (isGerman) "Tippen zum Hinzufügen" else "Tap to add", color = goldColor, fontSize = 9.sp)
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
                // Unlike the price sub-card, this one has no click handler, so tapping the value
                // does nothing.
                Column(
                    modifier            = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The label says profit or loss, but the first line under it is the formatted
                    // valuation. The signed change appears only on the line below, when there is
                    // one.
                    Text(
                        text          = if (isGerman) "Gewinn / Verlust" else "Profit / Loss",
                        color         = subColor,
                        fontSize      = 10.sp,
                        letterSpacing = 0.sp
                    )
                    // valStr is shown as given and always in white, whatever textColor is.
                    // vaultCard gets it from getValuationTextForCondition, separately from the
                    // number used to compute deltaEur.
                    Text(
                        text       = valStr,
                        color      = Color.White,
                        fontSize   = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // deltaEur is null whenever no purchase price is set, so in that case only the
                    // valuation line shows.
                    if (deltaEur != null) {
                        // The sign is picked separately and the digits come from the absolute
                        // value. For example, -125 becomes "−125 €" in red. A delta of zero
                        // counts as a gain and shows "+0 €" in green.
                        val sign = if (deltaEur >= 0) "+" else "−"
                        // Taking the absolute value keeps a minus from the number itself from
                        // doubling the sign chosen above.
                        val abs = kotlin.math.abs(deltaEur)
                        // The colour uses the same test as the sign, deltaEur >= 0, so the sign
                        // and the colour always agree.
                        Text(
                            text     = "$sign$abs €",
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
            // The button carries the same edit icon as the price hints. It is decorative, so its
            // description is null and the button's text supplies the label.
            Icon(
                imageVector        = Icons.Default.Edit,
                contentDescription = null,
                tint               = goldColor,
                modifier           = Modifier.size(12.dp)
            )
            Spacer(Modifier.width(6.dp))
            // Despite the label, this button calls onVaultEntryClick with the entry, the same
            // callback as the detail box.
            Text(if (isGerman) "Zum Preis" else "Go to Price", color = goldColor, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/** Removes the entry from the store (and from the cloud) and shows the list the store now holds. */
private fun removeEntry(context: Context, entry: PersonalVaultEntry, savedEntries: MutableState<List<PersonalVaultEntry>>) {
    // The store removes the entry by entryKey and returns the list it now holds. Assigning that
    // list to the state, rather than editing the old list, is what makes composables that read
    // savedEntries recompose without this card.
    savedEntries.value = PersonalVaultStore.removeEntry(context, entry.entryKey)
}

/** Expanded vault card: one entry with its award, price, value change and the remove button. */
@Composable
internal fun vaultCard(
    entry: PersonalVaultEntry,
    award: AwardResponse,
    isGerman: Boolean,
    cardBg: Color,
    borderCol: Color,
    goldColor: Color,
    textColor: Color,
    subColor: Color,
    context: Context,
    savedEntries: MutableState<List<PersonalVaultEntry>>,
    editingPair: MutableState<Pair<PersonalVaultEntry, AwardResponse>?>,
    onVaultEntryClick: (PersonalVaultEntry) -> Unit
) {
    // valueEur is the store's mid-value estimate for this award in the entry's condition. It is
    // used only to compute deltaEur below. For example, an estimate of 300 with a paid price of
    // 250 gives 300 - 250 = 50, shown as "+50 €".
    val valueEur = PersonalVaultStore.estimateMidValueEur(award, entry.condition)
    // The outer card uses the caller's cardBg and borderCol. The inner sub-boxes draw their own
    // fixed dark surfaces on top of it.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        border = BorderStroke(1.dp, borderCol)
    ) {
        // The picture falls back in order: the entry's own imageUrl, then the award's front image,
        // then the award's general image. If none resolves to a local drawable (id 0), the content
        // uses the bundled trophy drawable. Blank notes and variant names are turned into null so
        // the content skips those lines. deltaEur stays null when there is no purchase price.
        VaultCollectionCardContent(
            entry = entry,
            award = award,
            valStr = PersonalVaultStore.getValuationTextForCondition(award, entry.condition),
            deltaEur = entry.purchasePriceEur?.let { valueEur - it },
            paidPriceEur = entry.purchasePriceEur,
            itemNotes = entry.notes.takeIf { it.isNotBlank() },
            isGerman = isGerman,
            subColor = subColor,
            textColor = textColor,
            goldColor = goldColor,
            borderCol = borderCol,
            thumbImg = entry.imageUrl ?: award.imageUrlFront ?: award.imageUrl,
            badgeText = getDisplayCategory(award, isGerman),
            variantDisplay = entry.variantName.takeIf { it.isNotBlank() },
            context = context,
            savedEntries = savedEntries,
            editingPair = editingPair,
            onVaultEntryClick = onVaultEntryClick
        )
    }
}
