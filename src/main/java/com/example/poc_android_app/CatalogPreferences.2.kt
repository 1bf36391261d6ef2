package com.example.poc_android_app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Hardware
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.SportsMartialArts
import androidx.compose.ui.graphics.vector.ImageVector
import java.util.Locale

// Fixed catalog category definitions; matching is done by keywords in matchesCatalogCategory
val catalogCategories = listOf(
    CatalogCategory("all",           R.string.cat_all,           Icons.Default.FilterList),
    CatalogCategory("medals",        R.string.cat_medals,        Icons.Default.MilitaryTech),
    CatalogCategory("uniforms",      R.string.cat_uniforms,      Icons.Default.Checkroom),
    CatalogCategory("headgear",      R.string.cat_headgear,      Icons.Default.SportsMartialArts),
    CatalogCategory("edged_weapons", R.string.cat_edged_weapons, Icons.Default.Hardware),
    CatalogCategory("firearms",      R.string.cat_firearms,      Icons.Default.Hardware),
    CatalogCategory("equipment",     R.string.cat_equipment,     Icons.Default.Hardware),
    CatalogCategory("documents",     R.string.cat_documents,     Icons.Default.Description),
    CatalogCategory("photos",        R.string.cat_photos,        Icons.Default.Photo),
    CatalogCategory("books",         R.string.cat_books,         Icons.Default.MenuBook),
    CatalogCategory("vehicles",      R.string.cat_vehicles,      Icons.Default.DirectionsCar),
    CatalogCategory("models",        R.string.cat_models,        Icons.Default.DirectionsBoat)
)

// Returns true if the award category matches the selected filter category ID
fun matchesCatalogCategory(award: AwardResponse, selectedCategoryId: String): Boolean {
    // "all" returns before any text is built, so it matches every award, including ones with blank
    // categories.
    if (selectedCategoryId == "all") return true
    // Null German or English names become empty, because a string template would otherwise insert
    // the literal "null" into the search text.
    val raw  = award.category
    val de   = award.categoryDe ?: ""
    val en   = award.categoryEn ?: ""
    // Combine raw/de/en for multilingual keyword matching
    val text = "$raw $de $en".lowercase(Locale.ROOT)

    // Keywords are plain substring checks, so one award can match several chips, and short keys
    // like "cap" or "ww" also hit longer words.
    return when (selectedCategoryId) {
        "medals"        -> text.contains("kampfabzeichen") || text.contains("orden") || 
                           text.contains("ehrenzeichen") || text.contains("medal") || 
                           text.contains("cross") || text.contains("spange") || 
                           text.contains("badge") || text.contains("ww") || 
                           text.contains("abzeichen") || text.contains("schild") || 
                           text.contains("ärmelband") || text.contains("aermelband") || 
                           text.contains("kriegsmarine") || text.contains("luftwaffe")
        "uniforms"      -> text.contains("uniform") || text.contains("effekten")
        "headgear"      -> text.contains("kopfbedeckung") || text.contains("helm") || 
                           text.contains("mütze") || text.contains("headgear") || 
                           text.contains("cap") || text.contains("helmet")
        "edged_weapons" -> text.contains("blankwaffe") || text.contains("dolch") || 
                           text.contains("schwert") || text.contains("messer") || 
                           text.contains("dagger") || text.contains("knife") || 
                           text.contains("blade") || text.contains("sword")
        "firearms"      -> text.contains("schusswaffe") || text.contains("gewehr") || 
                           text.contains("pistole")
        "equipment"     -> text.contains("ausrüstung") || text.contains("koppel") || 
                           text.contains("buckle") || text.contains("equipment")
        "documents"     -> text.contains("dokument") || text.contains("urkunde") || 
                           text.contains("document") || text.contains("certificate")
        "photos"        -> text.contains("foto") || text.contains("bild") || 
                           text.contains("album") || text.contains("photo")
        "books"         -> text.contains("buch") || text.contains("literatur") || 
                           text.contains("book")
        "vehicles"      -> text.contains("fahrzeug") || text.contains("panzer") || 
                           text.contains("vehicle")
        "models"        -> text.contains("modell") || text.contains("model")
        else            -> {
            // Direct case-insensitive match on any of the category fields
            award.category.equals(selectedCategoryId, ignoreCase = true) ||
            award.categoryDe.equals(selectedCategoryId, ignoreCase = true) ||
            award.categoryEn.equals(selectedCategoryId, ignoreCase = true)
        }
    }
}

/**
 * Expects an already lowercased key. Only the first matching branch counts, so a key containing
 * both "dolch" and "marine" gets Hardware. Anything unmatched falls back to MilitaryTech.
 */
private fun iconForMasterCategory(catLower: String): ImageVector {
    return when {
        catLower.contains("blankwaffe") || catLower.contains("dolch") || catLower.contains("dagger") -> Icons.Default.Hardware
        catLower.contains("kopfbedeckung") || catLower.contains("helm") || catLower.contains("headgear") -> Icons.Default.SportsMartialArts
        catLower.contains("dokument") || catLower.contains("urkunde") || catLower.contains("document") -> Icons.Default.Description
        catLower.contains("marine") || catLower.contains("navy") -> Icons.Default.DirectionsBoat
        else -> Icons.Default.MilitaryTech
    }
}

// Dynamically builds the list of category chips from the loaded awards.
// Groups items by their German category (falling back to the raw category) but uses the German or English display name.
// Chip list = [Alle Fachgebiete/All Categories] + [all categories sorted by unit count]
fun buildDynamicCatalogCategories(awards: List<AwardResponse>, isGerman: Boolean): List<DynamicCatalogCategory> {
    // Each award counts at least one unit: variantsCount 3 with 5 variants gives 5, and null with
    // no variants gives 1. This total also includes awards skipped below, so "all" can exceed the
    // sum of the other chips.
    val totalUnits = awards.sumOf { maxOf(it.variantsCount ?: 0, it.variants.size, 1) }

    // canonicalId -> (displayLabel, unitCount)
    val grouped = linkedMapOf<String, Pair<String, Int>>()
    // Keys keep first-seen order, and the stable descending sort keeps that order for chips with
    // equal counts. Awards whose key trims to blank are skipped.
    awards.forEach { award ->
        // Use the German category (or the raw category if it is missing or blank) as the grouping key
        val canonicalId = (award.categoryDe?.takeIf { it.isNotBlank() } ?: award.category).trim().ifBlank { return@forEach }
        // Use the display-friendly language-specific name as the chip label
        val displayLabel = getDisplayCategory(award, isGerman).ifBlank { canonicalId }
        // Must stay the same formula as totalUnits, or the "all" count drifts from the chip
        // counts.
        val count = maxOf(award.variantsCount ?: 0, maxOf(award.variants.size, 1))
        val prev = grouped[canonicalId]
        // Counts accumulate per key, but the label is overwritten, so the last award in the group
        // supplies it.
        grouped[canonicalId] = Pair(displayLabel, (prev?.second ?: 0) + count)
    }

    // Sort descending by unit count
    val sorted = grouped.entries
        .sortedByDescending { it.value.second }
        .map { (k, v) -> DynamicCatalogCategory(k, v.first, v.second, iconForMasterCategory(k.lowercase(Locale.ROOT))) }

    // The id must stay "all" to hit the shortcut in matchesCatalogCategory.
    val allChip = DynamicCatalogCategory("all", if (isGerman) "Alle Fachgebiete" else "All Categories", totalUnits, Icons.Default.FilterList)

    // With no awards this returns only the "all" chip, with count 0.
    return listOf(allChip) + sorted
}
