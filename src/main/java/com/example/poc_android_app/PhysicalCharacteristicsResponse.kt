/*
 * Holds one record of physical attributes decoded from JSON by Gson, with each attribute kept as a
 * nullable string, so values such as height or weight stay unparsed text. Keys written in
 * snake_case are bound to camelCase properties through @SerializedName.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so Kotlin emits a no-argument constructor, and a JSON key that
 * is absent leaves its property null. Each attribute comes three ways: unsuffixed, with _de and
 * with _en. Unannotated properties take their key from the property name, so renaming one changes
 * which JSON key it reads.
 */
data class PhysicalCharacteristicsResponse(
    val id: Int? = null,
    @SerializedName("award_id") val awardId: Int? = null,
    val height: String? = null,
    val width: String? = null,
    val dimensions: String? = null,
    val weight: String? = null,
    val material: String? = null,
    @SerializedName("material_and_manufacturing") val materialAndManufacturing: String? = null,
    @SerializedName("pin_system") val pinSystem: String? = null,
    @SerializedName("hardware_material") val hardwareMaterial: String? = null,
    val versions: String? = null,
    @SerializedName("height_de") val heightDe: String? = null,
    @SerializedName("height_en") val heightEn: String? = null,
    @SerializedName("width_de") val widthDe: String? = null,
    @SerializedName("width_en") val widthEn: String? = null,
    @SerializedName("dimensions_de") val dimensionsDe: String? = null,
    @SerializedName("dimensions_en") val dimensionsEn: String? = null,
    @SerializedName("weight_de") val weightDe: String? = null,
    @SerializedName("weight_en") val weightEn: String? = null,
    @SerializedName("material_de") val materialDe: String? = null,
    @SerializedName("material_en") val materialEn: String? = null,
    @SerializedName("material_and_manufacturing_de") val materialAndManufacturingDe: String? = null,
    @SerializedName("material_and_manufacturing_en") val materialAndManufacturingEn: String? = null,
    @SerializedName("pin_system_de") val pinSystemDe: String? = null,
    @SerializedName("pin_system_en") val pinSystemEn: String? = null,
    @SerializedName("hardware_material_de") val hardwareMaterialDe: String? = null,
    @SerializedName("hardware_material_en") val hardwareMaterialEn: String? = null,
    @SerializedName("versions_de") val versionsDe: String? = null,
    @SerializedName("versions_en") val versionsEn: String? = null
)
