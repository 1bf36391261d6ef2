/*
 * Holds the result of a status poll decoded from JSON by Gson, with snake_case keys mapped onto
 * camelCase properties through the annotations.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * Only verified and status are required; every other field is nullable, so readers must handle
 * null even where a default is given.
 */
data class PollStatusResponse(
    val verified: Boolean,
    val status: String,
    @SerializedName("collector_id") val collectorId: String? = null,
    val email: String? = null,
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("subscription_tier") val subscriptionTier: String? = "FREE",
    @SerializedName("subscription_status") val subscriptionStatus: String? = "inactive",
    @SerializedName("subscription_expires_at") val subscriptionExpiresAt: String? = null,
    @SerializedName("free_scans_remaining") val freeScansRemaining: Int? = 3
)
