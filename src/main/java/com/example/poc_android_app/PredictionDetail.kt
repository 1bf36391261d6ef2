/*
 * Pairs one predicted label with its confidence score.
 */
package com.example.poc_android_app

data class PredictionDetail(
    val label: String,
    val confidence: Double
)
