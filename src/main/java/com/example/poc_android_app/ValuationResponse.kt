/*
 * Holds one valuation record read through Gson, with SerializedName mapping snake_case JSON keys
 * onto camelCase properties.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so a no-argument constructor exists and currency stays EUR unless
 * the JSON supplies it.
 */
data class ValuationResponse(
    val id: Int? = null,
    @SerializedName("award_id") val awardId: Int? = null,
    @SerializedName("mint_condition") val mintCondition: String? = null,
    @SerializedName("worn_condition") val wornCondition: String? = null,
    @SerializedName("with_certificate") val withCertificate: String? = null,
    val currency: String = "EUR",
    val notes: String? = null,
    @SerializedName("notes_de") val notesDe: String? = null,
    @SerializedName("notes_en") val notesEn: String? = null
)
