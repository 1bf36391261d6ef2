package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * Billing & Subscription Status
 */
data class BillingStatusResponse(
    val status: String = "ok",
    @SerializedName("collector_id") val collectorId: String = "",
    val email: String = "",
    @SerializedName("subscription_tier") val subscriptionTier: String = "FREE",
    @SerializedName("subscription_status") val subscriptionStatus: String = "inactive",
    @SerializedName("subscription_expires_at") val subscriptionExpiresAt: String? = null,
    @SerializedName("free_scans_remaining") val freeScansRemaining: Int = 3,
    @SerializedName("free_sample_award_id") val freeSampleAwardId: Int = 1,
    @SerializedName("vault_limit") val vaultLimit: Int = 3
)
