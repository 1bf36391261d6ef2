package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * Collector login request with optional device and app version metadata.
 */
data class CollectorLoginPayload(
    val identifier: String,
    @SerializedName("access_code") val accessCode: String,
    @SerializedName("device_info") val deviceInfo: String? = null,
    @SerializedName("app_version") val appVersion: String? = null
)
