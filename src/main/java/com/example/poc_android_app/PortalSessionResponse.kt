package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * Response shape for a subscription portal session request.
 *
 * [portalUrl] is the portal URL to open; [detail] is an optional message.
 */
data class PortalSessionResponse(
    val status: String = "ok",
    @SerializedName("portal_url") val portalUrl: String = "",
    val detail: String? = null
)
