/*
 * Fades the login card's alpha to 0 over 350 ms with fast-out-slow-in easing, suspending until the
 * animation finishes or is cancelled.
 */
package com.example.poc_android_app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Kurzes Ausfaden der Login-Karte — playVortexAndEnter. */
internal suspend fun cardFadeCoroutine(cardAlpha: Animatable<Float, AnimationVector1D>) {
    cardAlpha.animateTo(0f, tween(350, easing = FastOutSlowInEasing))
}
