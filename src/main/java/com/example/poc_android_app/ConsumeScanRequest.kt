package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * Request to consume a scan for a collector, identified by email or collector id.
 */
data class ConsumeScanRequest(
    val email: String? = null,
    @SerializedName("collector_id") val collectorId: String? = null
)
