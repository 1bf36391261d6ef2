/*
 * Groups nullable predictions for pin type, material patina and engraving, mapped from snake_case
 * JSON keys.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

data class Predictions(
    @SerializedName("pin_type") val pinType: PredictionDetail?,
    @SerializedName("material_patina") val materialPatina: PredictionDetail?,
    val engraving: PredictionDetail?
)
