/*
 * Request body for an email change; SerializedName maps each property to a snake_case JSON key for
 * Gson.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

data class EmailChangeRequestPayload(
    @SerializedName("collector_id") val collectorId: String,
    @SerializedName("current_email") val currentEmail: String,
    @SerializedName("new_email") val newEmail: String
)
