/*
 * Loads the award catalog at startup and publishes it into the caller's Compose state. It tries
 * the summary catalog page first and requests the plain award list only when the summary returns
 * no items. The four MutableState values are shared with the caller. The loading flag is raised
 * only when no awards are in memory, and the finally block clears it again.
 */
package com.example.poc_android_app

import android.util.Log

import androidx.compose.runtime.MutableState

/**
 * Lädt den Katalog beim Start: bevorzugt Summary-Endpunkt ([MilitariaApi.getCatalogPage]),
 * Fallback [MilitariaApi.getAwards] nur wenn [CatalogPageResponse.items] leer.
 */
internal suspend fun fetchAwardsOnStartup(
    awards: MutableState<List<AwardResponse>>,
    isLoading: MutableState<Boolean>,
    hasLiveNetworkCatalog: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    // Nur Spinner zeigen, wenn noch nichts im Arbeitsspeicher liegt.
    if (awards.value.isEmpty()) {
        isLoading.value = true
    }
    val t0 = System.currentTimeMillis()
    try {
        val activeLang = LanguageHelper.getActiveLanguageCode()
        // Both requests ask for at most 500 entries. Only the summary request passes the active
        // language code.
        var list = NetworkClient.api.getCatalogPage(
            limit = 500,
            summary = true,
            lang = activeLang
        ).items
        if (list.isEmpty()) {
            list = NetworkClient.api.getAwards(
                limit = 500
            )
        }
        val elapsed = System.currentTimeMillis() - t0
        Log.i(
            "MilDexPerf",
            "Startup API catalog summary fetched ${list.size} awards in ${elapsed}ms"
        )
        // An empty result leaves the current awards, the live flag and the error untouched, so an
        // earlier list stays on screen.
        if (list.isNotEmpty()) {
            ShowroomData.cacheAwards(list)
            hasLiveNetworkCatalog.value = true
            awards.value = list
            errorMessage.value = null
        }
    } catch (e: Exception) {
        Log.w(
            "MilDexPerf",
            "Startup API failed after ${System.currentTimeMillis() - t0}ms: ${e.message}"
        )
        // When awards are already shown, a failure is only logged. The user keeps the earlier list
        // instead of seeing an error.
        if (awards.value.isEmpty()) {
            errorMessage.value = e.localizedMessage ?: "Netzwerkfehler"
        }
    } finally {
        isLoading.value = false
    }
}
