package com.example.poc_android_app

import android.content.Context
import org.json.JSONArray
import java.io.File

/**
 * The trading cards (in the TCG data's shape) searched by the collection's manual search: the copy kept on
 * the device, else the cards bundled with the app (assets/tcg_cards.json).
 */
object LocalDataManager {
    const val FILE_NAME = "tcg_cards.json"

    /** Null until [load] read the cards. */
    var allCards: JSONArray? = null

    fun load(context: Context): JSONArray? {
        val file = File(context.filesDir, FILE_NAME)
        if (allCards == null) allCards = runCatching {
            JSONArray(if (file.exists()) file.readText() else context.assets.open(FILE_NAME).bufferedReader().use { it.readText() })
        }.getOrNull()
        return allCards
    }
}
