/*
 * Holds one shared Gson instance that reads every List<String> field through
 * FlexibleStringListAdapter.
 */
package com.example.poc_android_app

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object MilDexGson {
    private val stringListType: Type = object : TypeToken<List<String>>() {}.type

    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(stringListType, FlexibleStringListAdapter())
        .create()
}
