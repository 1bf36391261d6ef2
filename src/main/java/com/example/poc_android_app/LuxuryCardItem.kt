/*
 * Draws one entry of the trading-card collection as a dark rounded card and lets its choices be
 * changed in place. LuxuryCardItem takes name, set, number and image from the JSON row and
 * everything the collection adds from the CollectedCard, using CollectedCard's helpers for the
 * name colour, rarity label and variant initials. Nothing is changed here: every pick is handed
 * out through onUpdateCard or onUpdateVariant, so what is shown changes only when the caller
 * passes in a new card. CardChoiceRow draws each row of picks and conditionChoices lists the
 * condition ids with their labels.
 */
package com.example.poc_android_app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject

/**
 * One card of the collection: its row (name, set, number, image) and the collection's own fields
 * (rarity, variant, language, condition, price, notes), with a delete button. The edit button opens
 * choices for the card's variant and language ([onUpdateCard]) and for the variant and condition its
 * price is taken for ([onUpdateVariant]).
 */
@Composable
fun LuxuryCardItem(
    row: JSONObject,
    card: CollectedCard,
    goldColor: Color,
    silverColor: Color,
    bronzeColor: Color,
    lang: Lang,
    onDelete: () -> Unit,
    onUpdateVariant: (String, String) -> Unit,
    onUpdateCard: (CollectedCard) -> Unit,
) {
    val isGerman = lang == Lang.DE
    // The image comes from the row, not from card.imageUrl; a missing images object or large entry
    // gives an empty string, and no image is drawn.
    val image = row.optJSONObject("images")?.optString("large", "") ?: ""
    // Remembered without a key, so the panel stays open across recompositions until the edit
    // button is pressed again.
    var editing by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFF0A0B0E).copy(alpha = 0.7f),
        border = BorderStroke(1.dp, goldColor.copy(alpha = 0.4f))
    ) {
        Column {
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (image.isNotBlank()) {
                    AsyncImage(model = image, contentDescription = null, modifier = Modifier.size(width = 56.dp, height = 78.dp))
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The hue is the name's hash modulo 360, shifted into 0 to 359: a hash of -30
                    // gives -30, plus 360 is 330, so hue 330.
                    Text(row.optString("name"), color = CollectedCard.familyColor(card.cardName), fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    // Blank parts are dropped before joining, so set "Set A" with number "12"
                    // reads "Set A · 12" and a missing number leaves just "Set A" with no trailing
                    // dot.
                    Text(
                        listOf(row.optJSONObject("set")?.optString("name") ?: "", row.optString("number")).filter { it.isNotBlank() }.joinToString(" · "),
                        color = silverColor, fontSize = 12.sp
                    )
                    if (card.rarity.isNotBlank()) {
                        // In German a rarity missing from the map falls back to the English title
                        // case, so "mythic_rare" still reads "Mythic Rare".
                        Text("★ ${CollectedCard.rarityDisplayName(card.rarity, lang)}", color = bronzeColor, fontSize = 11.sp)
                    }
                    // For "Reverse Holo", "EN" and "mint" this reads "RH · EN · mint"; the grading
                    // shows as its raw id, not the condition label.
                    Text(
                        listOf(CollectedCard.variantAbbr(card.variant), card.language, card.grading).filter { it.isNotBlank() }.joinToString(" · "),
                        color = Color.LightGray, fontSize = 11.sp
                    )
                    // Formatted with the default locale, so 12.5 shows as "12.50" or, in a German
                    // locale, "12,50"; a null price shows no line.
                    card.latestPrice?.let { Text(String.format("%.2f", it), color = goldColor, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                    if (card.notes.isNotBlank()) Text(card.notes, color = Color.Gray, fontSize = 11.sp)
                }
                // The icon turns gold while the edit panel is open.
                IconButton(onClick = { editing = !editing }) {
                    Icon(Icons.Default.Edit, if (isGerman) "Bearbeiten" else "Edit", tint = if (editing) goldColor else Color.Gray)
                }
                // Delete goes straight to the caller with no confirmation step in this composable.
                IconButton(onClick = onDelete) {
                    Icon(Icons.Default.Delete, if (isGerman) "Löschen" else "Delete", tint = Color.Gray)
                }
            }
            if (editing) {
                // The variants a price is kept for (priceHolo, priceReverse) beside the plain card.
                val variants = listOf("Normal", "Holo", "Reverse Holo").map { it to it }
                // Until a price variant is picked, the card's own variant is marked: variant
                // "Holo" with no priceVariant marks the Holo chip.
                val priceVariant = card.priceVariant ?: card.variant
                // Likewise the condition row marks the card's grading until a price condition is
                // picked.
                val priceGrading = card.priceGrading ?: card.grading
                Column(modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // copy keeps every other field, including id and timestamp, so the entry stays
                    // the same one.
                    CardChoiceRow(if (isGerman) "Variante:" else "Variant:", variants, card.variant, goldColor) { onUpdateCard(card.copy(variant = it)) }
                    // Each enum name serves as both id and label, so the "EN" default matches its
                    // chip; a language outside the enum marks no chip.
                    CardChoiceRow(if (isGerman) "Sprache:" else "Language:", Lang.values().map { it.name to it.name }, card.language, goldColor) { onUpdateCard(card.copy(language = it)) }
                    // Each callback sends both values together, the untouched one as currently
                    // shown: with variant "Holo", grading "mint" and no price picks, tapping
                    // "Worn" below calls onUpdateVariant("Holo", "worn").
                    CardChoiceRow(if (isGerman) "Preis für:" else "Price for:", variants, priceVariant, goldColor) { onUpdateVariant(it, priceGrading) }
                    // With no title the condition chips sit directly under the price variant chips
                    // as one group.
                    CardChoiceRow(null, conditionChoices(isGerman), priceGrading, goldColor) { onUpdateVariant(priceVariant, it) }
                }
            }
        }
    }
}

/** The conditions a card is kept in (id to label): worn, mint, cert. */
internal fun conditionChoices(isGerman: Boolean) = listOf(
    "worn" to (if (isGerman) "Getragen" else "Worn"),
    "mint" to (if (isGerman) "Bestzustand" else "Mint"),
    "cert" to (if (isGerman) "Etui/Urk." else "Cased")
)

/**
 * A row of choices (id to label) under an optional title; the [selected] id is marked in gold. Each
 * choice takes weight 1, so they share the row width equally.
 */
@Composable
internal fun CardChoiceRow(title: String?, choices: List<Pair<String, String>>, selected: String, goldColor: Color, onPick: (String) -> Unit) {
    // A null title draws nothing, so the chips start at the top.
    if (title != null) Text(title, color = Color(0xFFBDC8BD), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Chips keep the order of the list given.
        choices.forEach { (id, label) ->
            val isSel = selected == id
            // The click hands back the id, not the label, and fires even when the chip is already
            // selected.
            Surface(
                modifier = Modifier.weight(1f).clickable { onPick(id) },
                shape = RoundedCornerShape(8.dp),
                color = if (isSel) goldColor.copy(alpha = 0.22f) else Color(0xFF0A0B0E),
                border = BorderStroke(1.dp, if (isSel) goldColor else Color(0xFF2B2F3C))
            ) {
                // One line only, so a long label such as "Bestzustand" is cut off rather than
                // wrapping, keeping all chips of a row the same height.
                Text(
                    label,
                    color = if (isSel) goldColor else Color.White,
                    fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                    modifier = Modifier.padding(vertical = 7.dp).fillMaxWidth(),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
