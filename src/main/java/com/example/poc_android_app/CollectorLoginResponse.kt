package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * Collector login result, including subscription details.
 */
data class CollectorLoginResponse(
    val status: String,
    @SerializedName("collector_id") val collectorId: String,
    val email: String,
    @SerializedName("collector_profile") val collectorProfile: String? = null,
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("subscription_tier") val subscriptionTier: String? = "FREE",
    @SerializedName("subscription_status") val subscriptionStatus: String? = "inactive",
    @SerializedName("subscription_expires_at") val subscriptionExpiresAt: String? = null,
    @SerializedName("free_scans_remaining") val freeScansRemaining: Int? = 3
)
