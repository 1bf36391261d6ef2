/*
 * Gson adapter that reads a field holding either one value or an array as a list of trimmed
 * strings, and writes a list back as a plain JSON array. On reading, a lone element is wrapped in
 * a list and each element is mapped by its kind. Nulls and blank results are dropped. For an
 * object element, the first non-blank string is taken from a key order chosen by the active
 * language.
 */
package com.example.poc_android_app

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Toleriert Felder, die entweder ein einzelner String ODER eine JSON-Liste von
 * Strings (oder von Objekten wie {"feature": "..."}) sein koennen.
 * Leere bzw. nur aus Leerzeichen bestehende Eintraege werden verworfen.
 */
class FlexibleStringListAdapter : JsonDeserializer<List<String>>, JsonSerializer<List<String>> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): List<String>? {
        // A missing or JSON-null field stays null rather than becoming an empty list.
        if (json == null || json.isJsonNull) return null
        val elements = if (json.isJsonArray) json.asJsonArray.toList() else listOf(json)
        // If the language lookup throws, the German key order is used; with code "en", {"feature":
        // "A", "feature_en": "B"} yields "B".
        val preferGerman = runCatching { LanguageHelper.getActiveLanguageCode() == "de" }.getOrDefault(true)
        return elements.mapNotNull { element ->
            when {
                element.isJsonNull -> null
                // Numbers and booleans become their string form; a blank string is removed by the
                // final filter.
                element.isJsonPrimitive -> element.asString.trim()
                element.isJsonObject -> {
                    val obj = element.asJsonObject
                    // Bei zweisprachigen Objekten die aktive Sprache bevorzugen.
                    val keys = if (preferGerman) {
                        listOf("feature", "feature_de", "text", "description", "feature_en")
                    } else {
                        listOf("feature_en", "feature", "text_en", "text", "description")
                    }
                    // A key whose value is absent, not a primitive, or blank is skipped, so the
                    // next key is tried.
                    keys.firstNotNullOfOrNull { key ->
                        obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotBlank() }
                    }
                }
                else -> null
            }
        }.filter { it.isNotBlank() }
    }

    override fun serialize(src: List<String>?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        val array = JsonArray()
        // A null list serializes to an empty array, not to JSON null.
        src?.forEach { array.add(JsonPrimitive(it)) }
        return array
    }
}
