/*
 * Holds the body of a checkout session request, with Gson names mapping properties to snake_case
 * JSON keys.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * Only planId is required, and planKey copies it unless given. The waiver flag starts false unless
 * a caller sets it.
 */
data class CheckoutSessionRequest(
    @SerializedName("plan_id") val planId: String,
    @SerializedName("plan_key") val planKey: String = planId,
    val email: String? = null,
    @SerializedName("collector_id") val collectorId: String? = null,
    val locale: String? = null,
    @SerializedName("success_url") val successUrl: String? = null,
    @SerializedName("cancel_url") val cancelUrl: String? = null,
    @SerializedName("withdrawal_waiver_accepted") val withdrawalWaiverAccepted: Boolean = false
)
