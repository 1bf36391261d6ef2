package com.example.poc_android_app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject

/**
 * One card of the collection: its row (name, set, number, image) and the collection's own fields
 * (rarity, variant, language, condition, price, notes), with a delete button.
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
    val image = row.optJSONObject("images")?.optString("large", "") ?: ""
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFF0A0B0E).copy(alpha = 0.7f),
        border = BorderStroke(1.dp, goldColor.copy(alpha = 0.4f))
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (image.isNotBlank()) {
                AsyncImage(model = image, contentDescription = null, modifier = Modifier.size(width = 56.dp, height = 78.dp))
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(row.optString("name"), color = CollectedCard.familyColor(card.cardName), fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Text(
                    listOf(row.optJSONObject("set")?.optString("name") ?: "", row.optString("number")).filter { it.isNotBlank() }.joinToString(" · "),
                    color = silverColor, fontSize = 12.sp
                )
                if (card.rarity.isNotBlank()) {
                    Text("★ ${CollectedCard.rarityDisplayName(card.rarity, lang)}", color = bronzeColor, fontSize = 11.sp)
                }
                Text(
                    listOf(CollectedCard.variantAbbr(card.variant), card.language, card.grading).filter { it.isNotBlank() }.joinToString(" · "),
                    color = Color.LightGray, fontSize = 11.sp
                )
                card.latestPrice?.let { Text(String.format("%.2f", it), color = goldColor, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                if (card.notes.isNotBlank()) Text(card.notes, color = Color.Gray, fontSize = 11.sp)
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, if (isGerman) "Löschen" else "Delete", tint = Color.Gray)
            }
        }
    }
}
