/*
 * Holds one award's counterfeit-checking guide as read from JSON: critical checkpoints, known fake
 * features, weight tolerances and hallmark notes, each also offered in German and English variants
 * under its own key.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin gives this class a no-argument constructor, so
 * Gson can create it and any key missing from the JSON keeps its default, for example
 * criticalCheckpoints stays an empty list.
 */
data class CounterfeitGuideResponse(
    val id: Int? = null,
    @SerializedName("award_id") val awardId: Int? = null,
    @SerializedName("critical_checkpoints") val criticalCheckpoints: List<String> = emptyList(),
    @SerializedName("known_fake_features") val knownFakeFeatures: String? = null,
    @SerializedName("weight_tolerances") val weightTolerances: String? = null,
    @SerializedName("hallmark_guide") val hallmarkGuide: String? = null,
    @SerializedName("critical_checkpoints_de") val criticalCheckpointsDe: List<String>? = null,
    @SerializedName("critical_checkpoints_en") val criticalCheckpointsEn: List<String>? = null,
    @SerializedName("known_fake_features_de") val knownFakeFeaturesDe: String? = null,
    @SerializedName("known_fake_features_en") val knownFakeFeaturesEn: String? = null,
    @SerializedName("weight_tolerances_de") val weightTolerancesDe: String? = null,
    @SerializedName("weight_tolerances_en") val weightTolerancesEn: String? = null,
    @SerializedName("hallmark_guide_de") val hallmarkGuideDe: String? = null,
    @SerializedName("hallmark_guide_en") val hallmarkGuideEn: String? = null
)
