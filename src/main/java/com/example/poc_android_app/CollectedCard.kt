package com.example.poc_android_app

import androidx.compose.ui.graphics.Color
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * One trading card of the collection tab. The add dialog builds it from a card of the TCG data;
 * variant, language and the price picks keep their defaults until edited.
 */
data class CollectedCard(
    val cardId: String,
    val cardName: String,
    val set: String,
    val number: String,
    val rarity: String,
    val imageUrl: String,
    val reverseImageUrl: String?,
    val types: List<String>?,
    val priceReverse: Double?,
    val priceHolo: Double?,
    val grading: String,
    val latestPrice: Double?,
    val notes: String,
    val variant: String = "Normal",
    val language: String = "EN",
    val priceVariant: String? = null,
    val priceGrading: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val id: String = UUID.randomUUID().toString(),
) {
    /** The card in the shape of the TCG data (id, name, set.name, number, rarity, images.large, types) plus the collection's own fields. */
    fun toRow(): JSONObject = JSONObject()
        .put("id", cardId)
        .put("name", cardName)
        .put("set", JSONObject().put("name", set))
        .put("number", number)
        .put("rarity", rarity)
        .put("images", JSONObject().put("large", imageUrl))
        .put("types", types?.let { JSONArray(it) })
        .put("reverse_image_url", reverseImageUrl)
        .put("price_reverse", priceReverse)
        .put("price_holo", priceHolo)
        .put("grading", grading)
        .put("latest_price", latestPrice)
        .put("notes", notes)
        .put("variant", variant)
        .put("language", language)
        .put("price_variant", priceVariant)
        .put("price_grading", priceGrading)
        .put("timestamp", timestamp)
        .put("entry_id", id)

    companion object {
        private fun JSONObject.optText(name: String): String? = if (isNull(name)) null else optString(name)
        private fun JSONObject.optNumber(name: String): Double? = if (isNull(name)) null else optDouble(name)

        /** The card a row of [toRow] holds. */
        fun fromRow(row: JSONObject) = CollectedCard(
            cardId = row.optString("id"),
            cardName = row.optString("name"),
            set = row.optJSONObject("set")?.optString("name") ?: "",
            number = row.optString("number"),
            rarity = row.optString("rarity"),
            imageUrl = row.optJSONObject("images")?.optString("large") ?: "",
            reverseImageUrl = row.optText("reverse_image_url"),
            types = row.optJSONArray("types")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } },
            priceReverse = row.optNumber("price_reverse"),
            priceHolo = row.optNumber("price_holo"),
            grading = row.optString("grading"),
            latestPrice = row.optNumber("latest_price"),
            notes = row.optString("notes"),
            variant = row.optString("variant"),
            language = row.optString("language"),
            priceVariant = row.optText("price_variant"),
            priceGrading = row.optText("price_grading"),
            timestamp = row.optLong("timestamp"),
            id = row.optString("entry_id"),
        )

        /** The initials of the variant's words: "Reverse Holo" gives "RH", "Normal" gives "N". */
        fun variantAbbr(variant: String): String =
            variant.split(' ', '_', '-').filter { it.isNotEmpty() }.joinToString("") { it.take(1).uppercase() }

        private val rarityNamesDe = mapOf(
            "common" to "Häufig",
            "uncommon" to "Nicht so häufig",
            "rare" to "Selten",
            "rare_holo" to "Selten Holo",
            "rare_ultra" to "Ultra selten",
            "legendary" to "Legendär",
            "secret" to "Geheim",
        )

        /** "rare_holo" or "Rare Holo" gives "Rare Holo" (German "Selten Holo"). */
        fun rarityDisplayName(rarity: String, lang: Localization.Lang): String {
            val key = rarity.trim().lowercase().replace(' ', '_')
            if (lang == Localization.Lang.DE) rarityNamesDe[key]?.let { return it }
            return key.split('_').filter { it.isNotEmpty() }.joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
        }

        /** A colour of its own for each card name, the same on every call. */
        fun familyColor(name: String): Color =
            Color.hsv(((name.trim().lowercase().hashCode() % 360) + 360) % 360f, 0.45f, 0.95f)
    }
}
