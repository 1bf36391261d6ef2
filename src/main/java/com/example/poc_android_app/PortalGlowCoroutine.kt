/*
 * Raises the portal glow value to 1 over 600 ms with fast-out-slow-in easing; the call suspends
 * until the animation ends or is cancelled.
 */
package com.example.poc_android_app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Portal-Leuchten auf volle Stärke — playVortexAndEnter. */
internal suspend fun portalGlowCoroutine(portalGlow: Animatable<Float, AnimationVector1D>) {
    portalGlow.animateTo(1f, tween(600, easing = FastOutSlowInEasing))
}
