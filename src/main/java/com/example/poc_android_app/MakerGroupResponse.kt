package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * Maker group with its variants, as returned by the API.
 * Fields with @SerializedName map the API's snake_case keys.
 */
data class MakerGroupResponse(
    @SerializedName("maker_id") val makerId: Int? = null,
    val slug: String = "",
    val name: String = "",
    val location: String? = null,
    @SerializedName("pkz_number") val pkzNumber: String? = null,
    @SerializedName("ldo_number") val ldoNumber: String? = null,
    @SerializedName("rzm_code") val rzmCode: String? = null,
    @SerializedName("short_codes") val shortCodes: List<String>? = emptyList(),
    @SerializedName("maker_category") val makerCategory: String = "known_maker",
    @SerializedName("is_original") val isOriginal: Boolean = true,
    @SerializedName("variants_count") val variantsCount: Int = 1,
    @SerializedName("preview_image_url") val previewImageUrl: String? = null,
    @SerializedName("hallmark_image_url") val hallmarkImageUrl: String? = null,
    val variants: List<VariantResponse> = emptyList()
) {
    /** The name shown as the maker dossier's title. */
    val displayName: String get() = name
}
