/*
 * Reports one vision scan's prompt and completion token counts as JSON to a cost-logging endpoint,
 * with device info and, when one is set, a collector id. The request runs synchronously on the
 * scanner's shared HTTP client and blocks the calling thread.
 */
package com.example.poc_android_app

import android.content.Context
import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Posts the token usage of a vision scan to the `POST /api/v1/costs/log` endpoint.
 * Failures are logged and otherwise ignored.
 */
fun logCostTelemetry(
    context: Context,
    modelName: String,
    promptToks: Int,
    candToks: Int
) {
    try {
        val cid = CatalogPreferences.getCollectorId(context).trim()
        val logPayload = JSONObject().apply {
            put("model_name", modelName)
            put("operation", "android_vision_scan")
            put("prompt_tokens", promptToks)
            put("completion_tokens", candToks)
            // Because the id is trimmed first, a blank id such as "  " leaves out the collector_id
            // key entirely.
            if (cid.isNotEmpty()) put("collector_id", cid)
            put("device_info", CatalogPreferences.getDeviceInfo())
        }
        val logReq = Request.Builder()
            .url("https://api.collector-backend.example/api/v1/costs/log")
            .post(logPayload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // The response is closed without being read, so an error status counts as success; only
        // thrown exceptions reach the catch.
        GeminiVisionScanner.httpClient.newCall(logReq).execute().close()
    } catch (e: Exception) {
        Log.d("GeminiVision", "Non-fatal cost telemetry sync skipped: ${e.message}")
    }
}
