/*
 * Decides whether to offer biometric unlock on the vault login screen and, if it does, shows the
 * system prompt. A success reports the session, sets the shared unlocking flag and starts the
 * entry animation. biometricPromptCoroutine only checks preconditions and waits, then hands off to
 * launchBiometricPrompt, which can also be called on its own. Both share isUnlockingState with the
 * other unlock paths, so whichever path sets it first wins.
 */
package com.example.poc_android_app

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Im [SplashPhase.LOGIN_VAULT] mit gespeicherter Session und aktiver Biometrie den Biometrie-Dialog öffnen. */
internal suspend fun biometricPromptCoroutine(
    activity: FragmentActivity?,
    context: Context,
    splashPhaseState: MutableState<SplashPhase>,
    hasSavedSessionState: MutableState<Boolean>,
    errorMessageState: MutableState<String>,
    focusManager: FocusManager,
    isUnlockingState: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    onUnlockSuccess: () -> Unit,
    cardAlpha: Animatable<Float, AnimationVector1D>,
    portalGlow: Animatable<Float, AnimationVector1D>,
    vortexProgress: Animatable<Float, AnimationVector1D>,
) {
    // Each guard returns silently. The prompt appears only in the login phase, with an activity, a
    // saved session, biometrics enabled in preferences and available on the device. Only the first
    // component of the availability result is checked.
    if (splashPhaseState.value != SplashPhase.LOGIN_VAULT) return
    if (activity == null || !hasSavedSessionState.value) return
    if (!CatalogPreferences.isBiometricEnabled(context)) return
    if (!BiometricAuthManager.isBiometricAvailable(activity).first) return
    // Waits 300 ms before prompting; the phase is not checked again after this pause.
    delay(300)
    launchBiometricPrompt(
        context = context,
        activity = activity,
        errorMessageState = errorMessageState,
        focusManager = focusManager,
        isUnlockingState = isUnlockingState,
        coroutineScope = coroutineScope,
        onUnlockSuccess = onUnlockSuccess,
        cardAlpha = cardAlpha,
        portalGlow = portalGlow,
        vortexProgress = vortexProgress,
    )
}

/** Öffnet den Biometrie-Dialog; Erfolg meldet die Sitzung und spielt den Vortex, Fehler landen in [errorMessageState]. */
internal fun launchBiometricPrompt(
    context: Context,
    activity: FragmentActivity,
    errorMessageState: MutableState<String>,
    focusManager: FocusManager,
    isUnlockingState: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    onUnlockSuccess: () -> Unit,
    cardAlpha: Animatable<Float, AnimationVector1D>,
    portalGlow: Animatable<Float, AnimationVector1D>,
    vortexProgress: Animatable<Float, AnimationVector1D>,
) {
    focusManager.clearFocus()
    BiometricAuthManager.promptBiometricAuth(
        activity,
        onSuccess = {
            if (!isUnlockingState.value) {
                // The flag check around this block stops a second success, or a success after
                // another path already unlocked, from reporting the session and starting the
                // animation twice. The old error text is cleared first.
                errorMessageState.value = ""
                CatalogPreferences.reportAppSessionAndUpdate(context)
                isUnlockingState.value = true
                playVortexAndEnter(coroutineScope, onUnlockSuccess, cardAlpha, portalGlow, vortexProgress)
            }
        },
        onError = { errorMessageState.value = it },
    )
}
