/*
 * Defaults describe a frame with no object in the reticle, not steady, zero edge score and high
 * motion.
 */
package com.example.poc_android_app

data class FrameLockDiagnostics(
    val hasObjectInReticle: Boolean = false,
    val isSteady: Boolean = false,
    val edgeScore: Float = 0.0f,
    val motionDelta: Float = 99f
)
