package com.example.poc_android_app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Collection card: a row of three tiles, followed by the portfolio performance line
// when something has been invested and the value has changed.
@Composable
private fun LazyItemScope.VaultCollectionCard(
    cardBg: Color,
    goldColor: Color,
    totalInvestedEur: Int,
    portfolioDeltaEur: Int,
    isGerman: Boolean,
    borderCol: Color,
    subColor: Color,
    vaultItems: List<String>,
    textColor: Color,
    totalPortfolioEur: Int
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        border = BorderStroke(1.dp, goldColor.copy(alpha = 0.38f))
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Tiles are top-aligned rather than stretched, so tiles with shorter content end
            // higher.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Surface(
                    modifier = Modifier.weight(0.8f),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFF0A0B0E),
                    border = BorderStroke(1.dp, borderCol)
                ) {
                    VaultItemsContent(isGerman, subColor, vaultItems, textColor)
                }
                Surface(
                    modifier = Modifier.weight(1.1f),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFF0A0B0E),
                    border = BorderStroke(1.dp, borderCol)
                ) {
                    VaultInvestedContent(isGerman, subColor, totalInvestedEur, textColor)
                }
                Surface(
                    modifier = Modifier.weight(1.2f),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFF0A0B0E),
                    border = BorderStroke(1.dp, borderCol)
                ) {
                    VaultPortfolioContent(isGerman, subColor, totalPortfolioEur, textColor)
                }
            }
            // The line is hidden when nothing has been invested or the delta is exactly zero, so a
            // zero never shows as "+0 €".
            if (totalInvestedEur > 0 && portfolioDeltaEur != 0) {
                // Zero is already excluded above, so this is true only for gains; losses take the
                // amber colour.
                val up = portfolioDeltaEur >= 0
                val col = if (up) Color(0xFF34D399) else Color(0xFFFBBF24)
                // Only a plus is added, because a negative Int already prints with its minus sign:
                // 120 shows as "+120 €" and -45 as "-45 €".
                val sign = if (up) "+" else ""
                val text = if (isGerman) {
                    "Portfolio-Wertentwicklung: $sign$portfolioDeltaEur €"
                } else {
                    "Portfolio Performance: $sign$portfolioDeltaEur €"
                }
                Text(
                    text = text,
                    modifier = Modifier.fillMaxWidth(),
                    color = col,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
