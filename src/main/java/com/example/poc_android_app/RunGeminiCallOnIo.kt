package com.example.poc_android_app

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call

/**
 * Executes one Gemini request on `Dispatchers.IO`.
 * Returns the response body on success, logs the error body and yields null otherwise.
 */
suspend fun runGeminiCallOnIo(
    call: Call,
    modelCandidate: String
): String? = withContext(Dispatchers.IO) {
    // execute() blocks, hence the IO dispatcher. Network exceptions propagate to the caller.
    val resp = call.execute()
    if (!resp.isSuccessful) {
        Log.e(
            "GeminiVision",
            "Gemini API error ($modelCandidate) ${resp.code}: ${resp.body?.string().orEmpty()}"
        )
        null
    } else {
        // A success with no body also yields null.
        resp.body?.string()
    }
}
