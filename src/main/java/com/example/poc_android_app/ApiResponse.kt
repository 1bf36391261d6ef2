/*
 * Holds a Gson-parsed authenticity result: status, predictions, overall score and recommendation.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

data class ApiResponse(
    val status: String,
    val predictions: Predictions,
    @SerializedName("overall_authenticity_score") val score: Double,
    val recommendation: String
)
