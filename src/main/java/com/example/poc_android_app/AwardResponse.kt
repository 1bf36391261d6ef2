/*
 * Describes one award as Gson reads it from JSON: base fields, optional German and English text,
 * nested detail objects, lists of variants, maker groups and gallery images, and search metadata.
 * Snake_case keys reach camelCase properties through @SerializedName, while id, name, category,
 * description, valuation and variants match their JSON keys as written. The nested response types
 * are filled from their own JSON objects the same way.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor. Gson can then
 * build the object and keep these defaults for any key missing from the JSON; for example, an
 * object without "variants" yields an empty list rather than null. Strings and lists default to
 * empty values, while translations, nested details and counts default to null, so a missing count
 * stays distinguishable from zero.
 */
data class AwardResponse(
    val id: Int = 0,
    val name: String = "",
    val category: String = "",
    @SerializedName("institution_date") val institutionDate: String = "",
    val description: String = "",
    @SerializedName("image_url_front") val imageUrlFront: String? = null,
    @SerializedName("image_url_back") val imageUrlBack: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("image_url_detail1") val imageUrlDetail1: String? = null,
    @SerializedName("image_url_detail2") val imageUrlDetail2: String? = null,
    
    // ── Translations (DE / EN) ───────────────────────────────────────────────
    @SerializedName("name_de") val nameDe: String? = null,
    @SerializedName("name_en") val nameEn: String? = null,
    @SerializedName("category_de") val categoryDe: String? = null,
    @SerializedName("category_en") val categoryEn: String? = null,
    @SerializedName("institution_date_de") val institutionDateDe: String? = null,
    @SerializedName("institution_date_en") val institutionDateEn: String? = null,
    @SerializedName("description_de") val descriptionDe: String? = null,
    @SerializedName("description_en") val descriptionEn: String? = null,

    // ── Expanded Details (Deep Data) ──────────────────────────────────────────
    val valuation: ValuationResponse? = null,
    @SerializedName("historical_context") val historicalContext: HistoricalContextResponse? = null,
    @SerializedName("physical_characteristics") val physicalCharacteristics: PhysicalCharacteristicsResponse? = null,
    @SerializedName("counterfeit_guide") val counterfeitGuide: CounterfeitGuideResponse? = null,
    
    // ── Variants and Makers ──────────────────────────────────────────────────
    val variants: List<VariantResponse> = emptyList(),
    @SerializedName("maker_groups") val makerGroups: List<MakerGroupResponse> = emptyList(),
    @SerializedName("gallery_images") val galleryImages: List<AwardImageResponse> = emptyList(),

    // ── Search & Metadata ────────────────────────────────────────────────────
    @SerializedName("makers_count") val makersCount: Int? = null,
    @SerializedName("variants_count") val variantsCount: Int? = null,
    @SerializedName("orig_variants_count") val origVariantsCount: Int? = null,
    @SerializedName("fake_variants_count") val fakeVariantsCount: Int? = null,
    @SerializedName("search_text") val searchText: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("is_summary") val isSummary: Boolean? = null,
    @SerializedName("lore_tone") val loreTone: String? = null,
    @SerializedName("category_medal_type") val categoryMedalType: String? = null,
)
