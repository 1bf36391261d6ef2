/*
 * After a one-time code is sent, polls the auth status for the entered email. Once the server
 * reports a verified session with a collector id, it stores and reports that session and starts
 * the entry animation. The loop's exit depends on otpSentState and the shared isUnlockingState,
 * which other unlock paths may also set.
 */
package com.example.poc_android_app

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Nach OTP-Versand alle 1,5 s den Auth-Status abfragen, bis verifiziert oder abgebrochen;
 * bei Erfolg Session speichern und Vortex abspielen.
 */
internal suspend fun magicLinkPollCoroutine(
    context: Context,
    emailState: MutableState<String>,
    otpSentState: MutableState<Boolean>,
    isUnlockingState: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    onUnlockSuccess: () -> Unit,
    cardAlpha: Animatable<Float, AnimationVector1D>,
    portalGlow: Animatable<Float, AnimationVector1D>,
    vortexProgress: Animatable<Float, AnimationVector1D>,
) {
    val cleanEmail = emailState.value.trim()
    if (!otpSentState.value || !cleanEmail.contains("@") || isUnlockingState.value) return
    // Both flags are read again before each round, so clearing otpSentState or an unlock elsewhere
    // stops the polling. The first request goes out about 1.5 s after start.
    while (otpSentState.value && !isUnlockingState.value) {
        delay(1500L)
        try {
            val statusResp = NetworkClient.api.pollAuthStatus(cleanEmail)
            val cid = statusResp.collectorId?.trim() ?: ""
            // The flag is checked again because the request suspended. A missing or blank id
            // counts as unverified: verified=true with collectorId null keeps polling.
            if (statusResp.verified && cid.isNotEmpty() && !isUnlockingState.value) {
                CatalogPreferences.saveCollectorSession(
                    context,
                    cid,
                    statusResp.email?.takeIf { it.isNotBlank() } ?: cleanEmail,
                    statusResp.accessToken,
                )
                CatalogPreferences.reportAppSessionAndUpdate(context)
                CatalogPreferences.sendTelemetry(context, "app_login", message = "Cross-Device Magic Link Entriegelung ($cid)")
                isUnlockingState.value = true
                playVortexAndEnter(
                    coroutineScope = coroutineScope,
                    onUnlockSuccess = onUnlockSuccess,
                    cardAlpha = cardAlpha,
                    portalGlow = portalGlow,
                    vortexProgress = vortexProgress,
                )
                break
            }
        } catch (_: Exception) {
            // Poll-Fehler: ignorieren, nächster Tick.
        }
    }
}
