/*
 * Draws one card taken from raw JSON. It reads every field with opt calls and defaults, so a
 * missing key shows "?" for the name or leaves the part empty instead of throwing. It shows a
 * thumbnail when there is an image URL, the name in gold for holo cards, a set and number line,
 * and the rarity when present. A tap passes the card's id on.
 */
package com.example.poc_android_app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

/** One card of the TCG data (name, set.name, number, rarity, images.large); a tap hands on its id. */
@Composable
fun CardRow(
    card: JSONObject,
    isHolo: Boolean,
    goldColor: Color,
    bronzeColor: Color,
    onCardClick: (String) -> Unit,
    imageScale: Float,
) {
    val name = card.optString("name", "?")
    // A missing "set" object gives an empty set name.
    val setName = card.optJSONObject("set")?.optString("name", "") ?: ""
    val number = card.optString("number", "")
    val rarity = card.optString("rarity", "")
    val image = card.optJSONObject("images")?.optString("large", "") ?: ""
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onCardClick(card.optString("id", "")) }.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (image.isNotBlank()) {
            // The base 40 × 56 dp is multiplied by imageScale, so a scale of 1.5 gives 60 × 84 dp.
            AsyncImage(model = image, contentDescription = null, modifier = Modifier.size(width = 40.dp * imageScale, height = 56.dp * imageScale))
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(name, color = if (isHolo) goldColor else Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            // Blank parts are left out, so set "Base" with no number shows just "Base".
            Text(listOf(setName, number).filter { it.isNotBlank() }.joinToString(" · "), color = Color.LightGray, fontSize = 11.sp)
            if (rarity.isNotBlank()) Text(rarity, color = bronzeColor, fontSize = 11.sp)
        }
    }
}
