package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * Checkout session response: status, checkout_url and session_id.
 */
data class CheckoutSessionResponse(
    val status: String = "ok",
    @SerializedName("checkout_url") val checkoutUrl: String = "",
    @SerializedName("session_id") val sessionId: String = ""
)
