/*
 * Reply to an OTP request, read by Gson; collectorId is filled from the JSON key collector_id.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

data class OtpRequestResponse(
    val status: String,
    val email: String,
    @SerializedName("collector_id") val collectorId: String? = null,
)
