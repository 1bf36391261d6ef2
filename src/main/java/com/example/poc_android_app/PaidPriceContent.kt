/*
 * Draws a small two-row block: a gold label with a pencil icon spread across the full width, then
 * either the stored price in euros or a language-dependent prompt to enter one. The caller
 * supplies the price, the language flag and both colors. The composable keeps no state and handles
 * no taps, so any click handling must sit on the container around it.
 */
package com.example.poc_android_app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Inhalt der Mein-Kaufpreis-Box mit Stift-Icon und Call-to-Action.
 */
@Composable
fun PaidPriceContent(
    paidPriceEur: Int?,
    isGerman: Boolean,
    textColor: Color,
    goldColor: Color
) {
    Column(modifier = Modifier.padding(10.dp)) {
        // Label-Zeile mit Stift-Icon
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // maxLines = 1 keeps the label on one row, and SpaceBetween pins it left with the icon
            // right; the icon's null contentDescription makes screen readers skip it.
            Text(
                text = if (isGerman) "MEIN KAUFPREIS" else "MY PRICE PAID",
                color = goldColor,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            // Stift-Icon als Handlungshinweis
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = goldColor
            )
        }

        // Null versus non-null paidPriceEur picks text, color and size together: 250 shows "250 €"
        // at 14 sp in textColor, while null shows the prompt at 12 sp in a fixed light tone.
        Spacer(modifier = Modifier.height(4.dp))

        // Preis in Textfarbe oder Call-to-Action in hellem Farbton
        Text(
            text = if (paidPriceEur != null) "$paidPriceEur €"
                   else if (isGerman) "+ Preis eintragen" else "+ Set price",
            color = if (paidPriceEur == null) Color(0xFFF3E5B5) else textColor,
            fontSize = if (paidPriceEur != null) 14.sp else 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
