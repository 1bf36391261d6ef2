/*
 * Holds one collection entry read through Gson, tying a collector to an award and optional
 * variant, with SerializedName mapping snake_case JSON keys.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * Defaults give id 0, empty collectorId, awardId 0 and condition worn when those keys are absent;
 * other fields stay null.
 */
data class VaultItemResponse(
    val id: Int = 0,
    @SerializedName("collector_id") val collectorId: String = "",
    @SerializedName("award_id") val awardId: Int = 0,
    @SerializedName("variant_id") val variantId: Int? = null,
    @SerializedName("maker_slug") val makerSlug: String? = null,
    @SerializedName("catalog_no") val catalogNo: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("variant_name") val variantName: String? = null,
    val condition: String = "worn",
    @SerializedName("purchase_price_eur") val purchasePriceEur: Double? = null,
    val notes: String? = null,
    @SerializedName("added_at") val addedAt: String? = null
)
