/*
 * On disposal of the Compose effect, reports the time spent on the award detail as an item_view
 * telemetry event with the award id and name.
 */
package com.example.poc_android_app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Sendet beim Verlassen die Verweildauer (mind. 1 s) als Telemetrie. */
class AwardDetailTelemetryDisposable(
    private val enterTimestampMs: Long,
    private val awardId: Int,
    private val context: Context,
    private val award: MutableState<AwardResponse?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Truncating division: 2500 ms gives 2 s, and 400 ms gives 0, which is raised to 1.
        val duration = (((System.currentTimeMillis() - enterTimestampMs) / 1000L)).toInt().coerceAtLeast(1)
        val name = award.value?.let { r -> r.nameDe ?: r.name } ?: "Exponat #$awardId"
        CatalogPreferences.sendTelemetry(context, "item_view", awardId, name, duration)
    }
}
