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
            val confirmPayload = EmailChangeConfirmPayload(
                collectorId,
                cleanCurr,
                cleanNew,
                cleanCode
            )
            val response = NetworkClient.api.confirmEmailChange(confirmPayload)
            finalEmail = response.email ?: cleanNew
        } catch (e: Exception) {
            // Fall back to plain OTP verification of the new address
            val verifyPayload = OtpVerifyPayload(
                cleanNew,
                cleanCode,
                CatalogPreferences.getDeviceInfo(),
                "MilDex v1.3.1 (Build 24.11. 21:55)"
            )
            NetworkClient.api.verifyOtp(verifyPayload)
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
