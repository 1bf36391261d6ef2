/*
 * Describes one drawn dossier folder: placement by angle and distance ratio, dp size, tilt, color
 * and labels.
 */
package com.example.poc_android_app

import androidx.compose.ui.graphics.Color

data class ArchiveDossier(
    val id: Int,
    val angleDeg: Float,
    val distanceRatio: Float,
    val folderColor: Color,
    val labelText: String,
    val stampText: String,
    val widthDp: Float,
    val heightDp: Float,
    val tiltOffset: Float
)
