/*
 * Gson body confirming an email change: collector id, current and new email, and the code.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

data class EmailChangeConfirmPayload(
    @SerializedName("collector_id") val collectorId: String,
    @SerializedName("current_email") val currentEmail: String,
    @SerializedName("new_email") val newEmail: String,
    val code: String
)
