package com.example.poc_android_app

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Encodes every slot file to base64 in parallel on `Dispatchers.Default`
 * and returns slot→base64 pairs.
 */
suspend fun encodeValidEntries(
    validEntries: Map<ScanPhotoSlotType, File>
): List<Pair<ScanPhotoSlotType, String?>> = coroutineScope {
    // One coroutine per slot. Results keep the map's iteration order.
    val encodedDeferred = validEntries.map { (type, file) ->
        async(Dispatchers.Default) { type to GeminiVisionScanner.encodeFileToBase64(file) }
    }
    // The first encoding failure is rethrown and the remaining tasks are cancelled.
    encodedDeferred.awaitAll()
}
