package com.example.poc_android_app

import android.content.Context
import org.json.JSONArray
import java.io.File

/** The collection of the trading-card tab, kept on the device as rows of [CollectedCard.toRow]. */
object LocalCardCache {
    const val FILE_NAME = "tcg_collection.json"

    /** The rows of the collection as last loaded or saved. */
    var cachedCards: JSONArray? = null
        private set

    fun load(context: Context): List<CollectedCard> {
        val file = File(context.filesDir, FILE_NAME)
        cachedCards = if (file.exists()) runCatching { JSONArray(file.readText()) }.getOrNull() else null
        val rows = cachedCards ?: return emptyList()
        return (0 until rows.length()).map { CollectedCard.fromRow(rows.getJSONObject(it)) }
    }

    fun save(context: Context, cards: List<CollectedCard>) {
        val rows = JSONArray(cards.map { it.toRow() })
        File(context.filesDir, FILE_NAME).writeText(rows.toString())
        cachedCards = rows
    }
}
