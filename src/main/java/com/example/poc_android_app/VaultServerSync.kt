/*
 * Uploads one collected card as JSON to the server with a bearer token, running the blocking call
 * on the IO dispatcher and reporting the outcome as a Boolean instead of throwing.
 */
package com.example.poc_android_app

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object VaultServerSync {
    /**
     * One client shared by every upload, so its connection pool and threads are reused across
     * calls.
     */
    private val client = OkHttpClient()

    /** Uploads one card of the collection tab to the collector's account; true when the server kept it. */
    suspend fun addCardToServer(authToken: String, card: CollectedCard): Boolean = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(NetworkClient.BASE_URL + "api/v1/tcg/cards")
            .header("Authorization", "Bearer $authToken")
            .post(MilDexGson.gson.toJson(card).toRequestBody("application/json".toMediaType()))
            .build()
        // Any exception from the call is logged and becomes false, a non-2xx answer also gives
        // false, and use closes the response body.
        runCatching { client.newCall(request).execute().use { it.isSuccessful } }
            .onFailure { Log.w("VaultServerSync", "Card upload failed: ${it.message}") }
            .getOrDefault(false)
    }
}
