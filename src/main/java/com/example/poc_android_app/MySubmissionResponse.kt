/*
 * Gson-mapped view of one submission returned by the API, with snake_case JSON keys bound to
 * camelCase properties through @SerializedName. Every parameter has a default, so Kotlin also
 * emits a no-argument constructor.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * Only id, userId and status are non-null. The image, notes, score and reason fields default to
 * null, and status starts as "PENDING".
 */
data class MySubmissionResponse(
    val id: Int = 0,
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("user_alias") val userAlias: String? = null,
    val status: String = "PENDING",
    @SerializedName("raw_image_front") val rawImageFront: String? = null,
    @SerializedName("raw_image_back") val rawImageBack: String? = null,
    @SerializedName("curated_image_front") val curatedImageFront: String? = null,
    @SerializedName("curated_image_back") val curatedImageBack: String? = null,
    @SerializedName("suggested_name") val suggestedName: String? = null,
    @SerializedName("suggested_category") val suggestedCategory: String? = null,
    @SerializedName("user_notes") val userNotes: String? = null,
    @SerializedName("ai_confidence_score") val aiConfidenceScore: Double? = null,
    @SerializedName("target_award_id") val targetAwardId: Int? = null,
    @SerializedName("rejection_reason") val rejectionReason: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
