/*
 * Holds one award image as parsed by Gson, mapping snake_case JSON keys to properties; since every
 * parameter has a default, absent keys keep those defaults.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

data class AwardImageResponse(
    val id: Int = 0,
    @SerializedName("award_id") val awardId: Int = 0,
    @SerializedName("variant_id") val variantId: Int? = null,
    @SerializedName("image_url") val imageUrl: String = "",
    @SerializedName("image_type") val imageType: String = "detail",
    val label: String? = null,
    @SerializedName("label_de") val labelDe: String? = null,
    @SerializedName("label_en") val labelEn: String? = null,
    @SerializedName("sort_order") val sortOrder: Int = 0
)
