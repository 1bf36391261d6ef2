/*
 * Request body for an OTP request, with its origin tagged "android_app" by default.
 */
package com.example.poc_android_app

data class OtpRequestPayload(
    val email: String,
    val source: String = "android_app"
)
