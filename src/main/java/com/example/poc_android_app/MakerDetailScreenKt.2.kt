package com.example.poc_android_app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Helpers for the maker directory: reading and writing the category filter state, selecting a
// category, drawing a label, and deciding what happens when a maker row is tapped.

@Composable
private fun MakerLabelText(
    active: Boolean,
    textColor: Color,
    label: String
) {
    // An active label ignores textColor and always draws in the fixed dark color.
    val fontColor = if (active) Color(0xFF0A0B0E) else textColor
    Text(
        text = label,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
        color = fontColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

private fun readCategoryFilter(catFilter: MutableState<String>): String{
    return catFilter.value
}

private fun writeCategoryFilter(catFilter: MutableState<String>, s: String){
    catFilter.value = s
}

/**
 * Selecting the already active id writes the same value again, so the filter never toggles off
 * here.
 */
private fun selectCategory(id: String, catFilter: MutableState<String>){
    writeCategoryFilter(catFilter,id)
}

private fun handleMakerSelection(
    isLockedMaker: Boolean,
    isGerman: Boolean,
    grp: MakerGroupResponse,
    onSelectMaker: (MakerGroupResponse) -> Unit
) {
    // A locked maker only opens the paywall modal, titled in German or English depending on
    // isGerman, and onSelectMaker is never called for it.
    if (isLockedMaker) {
        CatalogPreferences.openPaywallModal(
            if (isGerman) "Hersteller-Dossier '" + grp.name + "' freischalten"
            else "Unlock Maker Dossier '" + grp.name + "'"
        )
    } else {
        onSelectMaker(grp)
    }
}
