/*
 * Subclassing TypeToken keeps List<AwardResponse> at runtime for Gson deserialization.
 */
package com.example.poc_android_app

import com.google.gson.reflect.TypeToken

private class SyncOtaCatalogListType : TypeToken<List<AwardResponse>>()
