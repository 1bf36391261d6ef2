/*
 * Response body with a required status and an id that may be absent.
 */
package com.example.poc_android_app

data class TelemetryResponse(
    val status: String,
    val id: Int? = null
)
