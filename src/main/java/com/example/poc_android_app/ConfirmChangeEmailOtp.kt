/*
 * Confirms an email change with the entered code, falling back to plain OTP verification of the
 * new address if the dedicated confirm call throws. After either succeeds, the session is saved
 * with the resulting email, the caller is notified and step becomes "success". Any exception shows
 * the invalid-code message, and busy is cleared in all cases.
 */
package com.example.poc_android_app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun confirmChangeEmailOtp(
    collectorId: String,
    cleanCurr: String,
    cleanNew: String,
    cleanCode: String,
    context: Context,
    onEmailUpdated: (String) -> Unit,
    isGerman: Boolean,
    step: MutableState<String>,
    errorMsg: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        var finalEmail = cleanNew
        try {
            val response = NetworkClient.api.confirmEmailChange(EmailChangeConfirmPayload(
                collectorId,
                cleanCurr,
                cleanNew,
                cleanCode
            ))
            // A null email in the response keeps the requested new address.
            finalEmail = response.email ?: cleanNew
        } catch (e: Exception) {
            // Fall back to plain OTP verification of the new address
            NetworkClient.api.verifyOtp(OtpVerifyPayload(
                cleanNew,
                cleanCode,
                CatalogPreferences.getDeviceInfo(),
                "MilDex v1.3.1 (Build 24.11. 21:55)"
            ))
        }

        CatalogPreferences.saveCollectorSession(context, collectorId, finalEmail)
        onEmailUpdated(finalEmail)
        step.value = "success"
    } catch (e: Exception) {
        errorMsg.value =
            if (isGerman) "Ungültiger Bestätigungscode." else "Invalid verification code."
    } finally {
        busy.value = false
    }
}
