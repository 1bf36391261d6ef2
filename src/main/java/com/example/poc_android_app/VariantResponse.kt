/*
 * Holds one variant record as parsed from JSON by Gson, with each snake_case key mapped to a
 * property through its serialized name. Base text fields sit beside optional German and English
 * counterparts under the same key with a _de or _en suffix. The marks and features lists are read
 * through FlexibleStringListAdapter rather than Gson's default list handling. Dating comes from
 * nullable exact years, a decade label or an estimated range string.
 */
package com.example.poc_android_app

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor.
 * Gson can use that constructor, which means a key missing from the JSON keeps its default here.
 * For example, a record without is_original reads as true, and one without is_catch_magnetic reads
 * as false even though that property is nullable. Absent decade_label, estimated_year_range and
 * user_type become empty strings, while absent translations, measurements and image URLs stay
 * null.
 */
data class VariantResponse(
    val id: Int = 0,
    @SerializedName("maker_id") val makerId: Int? = null,
    @SerializedName("maker_name") val makerName: String = "",
    val material: String = "",
    @SerializedName("weight_target") val weightTarget: String = "",
    @SerializedName("pin_system") val pinSystem: String = "",
    @SerializedName("is_original") val isOriginal: Boolean = true,
    @SerializedName("fake_notes") val fakeNotes: String? = null,
    
    @SerializedName("maker_name_de") val makerNameDe: String? = null,
    @SerializedName("maker_name_en") val makerNameEn: String? = null,
    @SerializedName("material_de") val materialDe: String? = null,
    @SerializedName("material_en") val materialEn: String? = null,
    @SerializedName("weight_target_de") val weightTargetDe: String? = null,
    @SerializedName("weight_target_en") val weightTargetEn: String? = null,
    @SerializedName("pin_system_de") val pinSystemDe: String? = null,
    @SerializedName("pin_system_en") val pinSystemEn: String? = null,
    @SerializedName("fake_notes_de") val fakeNotesDe: String? = null,
    @SerializedName("fake_notes_en") val fakeNotesEn: String? = null,

    @SerializedName("catalog_no") val catalogNo: String? = null,
    @SerializedName("variant_name") val variantName: String? = null,
    @SerializedName("maker_location") val makerLocation: String? = null,
    @SerializedName("height_mm") val heightMm: Double? = null,
    @SerializedName("width_mm") val widthMm: Double? = null,
    @SerializedName("weight_g") val weightG: Double? = null,
    @SerializedName("hinge_type") val hingeType: String? = null,
    @SerializedName("catch_type") val catchType: String? = null,
    @SerializedName("catch_material") val catchMaterial: String? = null,
    @SerializedName("is_catch_magnetic") val isCatchMagnetic: Boolean? = false,

    @SerializedName("maker_marks")
    @JsonAdapter(FlexibleStringListAdapter::class)
    val makerMarks: List<String>? = null,

    @SerializedName("distinguishing_features")
    @JsonAdapter(FlexibleStringListAdapter::class)
    val distinguishingFeatures: List<String>? = null,

    @SerializedName("rarity_note") val rarityNote: String? = null,
    @SerializedName("source_ref") val sourceRef: String? = null,
    
    // Bild-URLs der Variante (Vorderseite, Rückseite, Marke)
    @SerializedName("image_url_front") val imageUrlFront: String? = null,
    @SerializedName("image_url_back") val imageUrlBack: String? = null,
    @SerializedName("image_url_mark") val imageUrlMark: String? = null,

    // Zeitraum der Variante: exakte Jahre, sonst Jahrzehnt oder geschätzte Spanne
    @SerializedName("year_from") val yearFrom: Int? = null,
    @SerializedName("year_to") val yearTo: Int? = null,
    @SerializedName("decade_label") val decadeLabel: String = "",
    @SerializedName("estimated_year_range") val estimatedYearRange: String = "",
    @SerializedName("user_type") val userType: String = ""
)
