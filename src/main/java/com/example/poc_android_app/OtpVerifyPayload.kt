/*
 * Body for verifying an OTP code, written by Gson; the optional device and version fields use the
 * snake_case keys device_info and app_version.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

data class OtpVerifyPayload(
    val email: String,
    val code: String,
    @SerializedName("device_info") val deviceInfo: String? = null,
    @SerializedName("app_version") val appVersion: String? = null,
)
