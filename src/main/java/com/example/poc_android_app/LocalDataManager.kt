package com.example.poc_android_app

import android.content.Context
import org.json.JSONArray
import java.io.File

/** The trading cards kept on the device (cards in the TCG data's shape), searched by the collection's manual search. */
object LocalDataManager {
    const val FILE_NAME = "tcg_cards.json"

    /** Null until [load] found the file. */
    var allCards: JSONArray? = null

    fun load(context: Context): JSONArray? {
        val file = File(context.filesDir, FILE_NAME)
        if (allCards == null && file.exists()) allCards = runCatching { JSONArray(file.readText()) }.getOrNull()
        return allCards
    }
}
