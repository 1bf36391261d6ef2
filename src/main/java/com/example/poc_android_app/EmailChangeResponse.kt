/*
 * Reply to an email change; since every field has a default, a JSON key missing from the reply
 * keeps its default value, such as status "ok".
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

data class EmailChangeResponse(
    val status: String = "ok",
    val email: String? = null,
    @SerializedName("collector_id") val collectorId: String? = null,
    val detail: String? = null
)
