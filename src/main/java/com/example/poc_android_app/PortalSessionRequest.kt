package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * Request body for opening a subscription portal session.
 *
 * [successUrl] is the URL the portal redirects back to on success.
 */
data class PortalSessionRequest(
    @SerializedName("collector_id") val collectorId: String? = null,
    val email: String? = null,
    @SerializedName("success_url") val successUrl: String = "https://vault-app.example/vault/"
)
