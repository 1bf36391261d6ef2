/*
 * Requests an email-change code, trying the dedicated change call first and a plain OTP request to
 * the new address if it throws. Only when both fail does a localized error replace the move to
 * code entry.
 */
package com.example.poc_android_app

import androidx.compose.runtime.MutableState

suspend fun changeEmailOtpRequest(
    collectorId: String,
    cleanCurr: String,
    cleanNew: String,
    isGerman: Boolean,
    step: MutableState<String>,
    errorMsg: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        try {
            NetworkClient.api.requestEmailChange(EmailChangeRequestPayload(
                collectorId,
                cleanCurr,
                cleanNew
            ))
        } catch (e: Exception) {
            // Fall back to a plain OTP request to the new address
            NetworkClient.api.requestOtp(OtpRequestPayload(
                cleanNew,
                "android_email_change"
            ))
        }

        step.value = "enter_otp"
    } catch (e: Exception) {
        errorMsg.value =
            if (isGerman) "Code-Versand fehlgeschlagen. Bitte Verbindung prüfen." else "Failed to send code."
    } finally {
        // Runs on success and failure alike, so the caller's busy flag is always released.
        busy.value = false
    }
}
