package com.example.poc_android_app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Empty-state card of the vault collection list, pointing the user to the catalog.
@Composable
private fun LazyItemScope.VaultEmptyStateItem(
    cardBg: Color,
    borderCol: Color,
    goldColor: Color,
    isGerman: Boolean,
    textColor: Color,
    subColor: Color,
    onStartScanner: () -> Unit
) {
    // Same shape, colours and border as the search card, so both list items look alike.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        border = BorderStroke(1.dp, borderCol)
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Null content description marks the icon as decorative. The headline below carries
            // the meaning for screen readers.
            Icon(Icons.Filled.VerifiedUser, null, Modifier.size(36.dp), tint = goldColor)

            Text(
                if (isGerman) "Dein Tresor ist aktuell leer"
                else "Your Vault is currently empty",
                color = textColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            // Each language quotes its own button label ("+ In Tresor" vs "+ Add to Vault"), so
            // the two strings are not literal translations.
            Text(
                if (isGerman)
                    "Scanne ein Exponat oder öffne einen Orden im Katalog und tippe oben rechts auf „+ In Tresor“."
                else
                    "Scan an exhibit or open any award in the catalog and tap '+ Add to Vault' at the top right.",
                color = subColor,
                fontSize = 12.5.sp,
                textAlign = TextAlign.Center
            )

            Button(
                onClick = onStartScanner,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = goldColor),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp)
            ) {
                // The label colour is fixed dark, not taken from `textColor`, because it sits on
                // the `goldColor` container. maxLines = 1 keeps the button one line high even with
                // the longer German label.
                Text(
                    if (isGerman) "Katalog durchsuchen" else "Browse Catalog",
                    color = Color(0xFF0A0B0E),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }
    }
}

// ─────────────────────────────────────────────
// SEARCH CARD (embedded in the vault list)
// ─────────────────────────────────────────────
@Composable
private fun LazyItemScope.VaultSearchItem(
    cardBg: Color,
    borderCol: Color,
    isGerman: Boolean,
    textColor: Color,
    searchQuery: MutableState<String>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        border = BorderStroke(1.dp, borderCol)
    ) {
        // `this` is the Card's ColumnScope, handed on so the content is laid out inside the card.
        // `searchQuery` goes as MutableState rather than a String, so the content can write to the
        // same state the caller reads.
        VaultSearchCardContent(isGerman, textColor, searchQuery, this)
    }
}
