package com.example.poc_android_app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Centred stat columns of the vault collection screen: a caption line, a spacer and a
// bold value line, with the caption language and colours chosen by the caller.

@Composable
private fun vaultItemCountColumn(isGerman: Boolean, subColor: Color, vaultItems: List<CollectionItem>, textColor: Color) {
    // All three stat columns share this padding, alignment and text sizing, so change them
    // together to keep them uniform.
    Column(modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(if (isGerman) "EXPONATE" else "EXHIBITS", color = subColor, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        // An empty list shows "0".
        Text("${vaultItems.size}", color = textColor, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

@Composable
private fun vaultInvestedColumn(isGerman: Boolean, subColor: Color, totalInvestedEur: Int, textColor: Color) {
    Column(modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(if (isGerman) "INVESTIERT" else "INVESTED", color = subColor, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        // Zero or negative totals show a dash instead of "0 €", so a vault with nothing invested
        // reads as empty; for example, 0 gives "—" and 120 gives "120 €".
        val invStr = if (totalInvestedEur > 0) "$totalInvestedEur €" else "—"
        Text(invStr, color = textColor, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

@Composable
private fun vaultPortfolioColumn(isGerman: Boolean, subColor: Color, totalPortfolioEur: Int, textColor: Color) {
    Column(modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(if (isGerman) "SAMMLERWERT" else "VAULT VALUE", color = subColor, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        // This column has no dash case, so 0 renders as "~0 €"; the tilde prefix is always shown.
        Text("~${totalPortfolioEur} €", color = textColor, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}
