/*
 * Telemetry event body for Gson, where SerializedName maps camelCase properties to snake_case
 * keys, while confidence and message keep their own names. Only collectorId and eventType are
 * required; the rest default to null, and durationSeconds to zero.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

data class TelemetryPayload(
    @SerializedName("collector_id")    val collectorId: String,
    @SerializedName("event_type")      val eventType: String,
    @SerializedName("award_id")        val awardId: Int? = null,
    @SerializedName("award_name")      val awardName: String? = null,
    @SerializedName("duration_seconds") val durationSeconds: Int = 0,
    val confidence: Double? = null,
    @SerializedName("maker_detected")  val makerDetected: String? = null,
    @SerializedName("checks_passed")   val checksPassed: String? = null,
    @SerializedName("device_info")     val deviceInfo: String? = null,
    @SerializedName("app_version")     val appVersion: String? = null,
    val message: String? = null
)
