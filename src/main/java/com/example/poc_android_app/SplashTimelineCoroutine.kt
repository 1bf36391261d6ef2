/*
 * Runs the intro sequence in the receiver scope. Side jobs start the medal spin and later the
 * crossfade, while the function body only waits and finally switches to the login phase.
 */
package com.example.poc_android_app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Intro-Timeline: Medaille drehen, Intro aus- und Tresor einblenden, dann Wechsel zu
 * [SplashPhase.LOGIN_VAULT].
 */
internal suspend fun CoroutineScope.splashTimelineCoroutine(
    medalRotationY: Animatable<Float, AnimationVector1D>,
    introFadeOut: Animatable<Float, AnimationVector1D>,
    vaultFadeIn: Animatable<Float, AnimationVector1D>,
    splashPhaseState: MutableState<SplashPhase>,
) {
    launch {
        // Vorab-Anfrage an die API; Ergebnis und Fehler werden ignoriert.
        try {
            NetworkClient.api.pollAuthStatus("")
        } catch (_: Exception) {
        }
    }
    launch {
        medalRotationY.animateTo(
            720f,
            tween(2200, easing = CubicBezierEasing(0.15f, 0f, 0.2f, 1f)),
        )
    }
    // The fades begin at 2000 ms, 200 ms before the 2200 ms spin ends. The phase switch at 2500 ms
    // comes while the 600 ms vault fade-in still has 100 ms left, and the launched jobs are not
    // awaited.
    delay(2000)
    launch { introFadeOut.animateTo(0f, tween(500)) }
    launch { vaultFadeIn.animateTo(1f, tween(600)) }
    delay(500)
    splashPhaseState.value = SplashPhase.LOGIN_VAULT
}
