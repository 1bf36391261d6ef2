/*
 * Drives the vortex progress to 1 over 750 ms with a custom cubic Bézier easing, suspending until
 * it finishes or is cancelled.
 */
package com.example.poc_android_app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

/** Vortex-Fortschritt 0→1 — playVortexAndEnter. */
internal suspend fun vortexProgressCoroutine(vortexProgress: Animatable<Float, AnimationVector1D>) {
    vortexProgress.animateTo(1f, tween(750, easing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)))
}
