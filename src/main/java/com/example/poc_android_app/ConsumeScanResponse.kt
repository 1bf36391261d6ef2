/*
 * Holds the server's reply to consuming a scan: whether it was allowed, the tier, and free scans
 * left.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so JSON keys missing from the reply keep these values.
 */
data class ConsumeScanResponse(
    val status: String = "ok",
    val allowed: Boolean = true,
    @SerializedName("subscription_tier") val subscriptionTier: String = "FREE",
    @SerializedName("free_scans_remaining") val freeScansRemaining: Int = 0
)
