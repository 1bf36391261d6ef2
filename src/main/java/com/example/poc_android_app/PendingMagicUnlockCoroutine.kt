/*
 * Completes an unlock that was flagged in CatalogPreferences rather than on this screen. It clears
 * the flag, copies the stored session into the screen states, reports the session and starts the
 * entry animation.
 */
package com.example.poc_android_app

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Ausstehender Magic-Link-Unlock aus [CatalogPreferences]: Session-Daten laden und Vortex abspielen.
 */
internal suspend fun pendingMagicUnlockCoroutine(
    context: Context,
    isUnlockingState: MutableState<Boolean>,
    hasSavedSessionState: MutableState<Boolean>,
    savedCollectorIdState: MutableState<String>,
    emailState: MutableState<String>,
    coroutineScope: CoroutineScope,
    onUnlockSuccess: () -> Unit,
    cardAlpha: Animatable<Float, AnimationVector1D>,
    portalGlow: Animatable<Float, AnimationVector1D>,
    vortexProgress: Animatable<Float, AnimationVector1D>,
) {
    if (!CatalogPreferences.pendingMagicUnlock || isUnlockingState.value) return
    // The flag is cleared before any other work, so a repeated call returns at the guard and the
    // unlock runs once per setting of the flag.
    CatalogPreferences.pendingMagicUnlock = false
    hasSavedSessionState.value = CatalogPreferences.hasActiveSession(context)
    savedCollectorIdState.value = CatalogPreferences.getCollectorId(context)
    emailState.value = CatalogPreferences.getCollectorEmail(context)
    CatalogPreferences.reportAppSessionAndUpdate(context)
    // Set before the animation so the biometric and polling paths, which check this flag, back
    // off.
    isUnlockingState.value = true
    playVortexAndEnter(
        coroutineScope = coroutineScope,
        onUnlockSuccess = onUnlockSuccess,
        cardAlpha = cardAlpha,
        portalGlow = portalGlow,
        vortexProgress = vortexProgress,
    )
}
