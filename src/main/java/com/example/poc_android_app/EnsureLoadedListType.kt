/*
 * Subclassing TypeToken keeps List<AwardResponse> at runtime so Gson can deserialize award lists.
 */
package com.example.poc_android_app

import com.google.gson.reflect.TypeToken

internal class EnsureLoadedListType : TypeToken<List<AwardResponse>>()
