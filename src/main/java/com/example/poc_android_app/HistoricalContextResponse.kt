/*
 * Holds one award's historical-context record as Gson parses it from JSON, with each snake_case
 * key mapped to a camelCase property through SerializedName. Each text field comes as a base value
 * plus German and English variants read from keys ending in _de and _en.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so Kotlin generates a no-argument constructor
 * and any key missing from the JSON stays null. The id and manufacturers properties have no
 * annotation and match JSON keys of the same name.
 */
data class HistoricalContextResponse(
    val id: Int? = null,

    @SerializedName("award_id")
    val awardId: Int? = null,

    @SerializedName("institution_date")
    val institutionDate: String? = null,

    // 歴史的背景
    @SerializedName("historical_background")
    val historicalBackground: String? = null,

    // 選考基準
    @SerializedName("award_criteria")
    val awardCriteria: String? = null,

    // 製造者
    val manufacturers: String? = null,

    // 受賞累計数の推定
    @SerializedName("total_awarded_estimate")
    val totalAwardedEstimate: String? = null,

    // 多言語フィールド
    @SerializedName("institution_date_de")
    val institutionDateDe: String? = null,
    @SerializedName("institution_date_en")
    val institutionDateEn: String? = null,

    @SerializedName("historical_background_de")
    val historicalBackgroundDe: String? = null,
    @SerializedName("historical_background_en")
    val historicalBackgroundEn: String? = null,

    @SerializedName("award_criteria_de")
    val awardCriteriaDe: String? = null,
    @SerializedName("award_criteria_en")
    val awardCriteriaEn: String? = null,

    @SerializedName("manufacturers_de")
    val manufacturersDe: String? = null,
    @SerializedName("manufacturers_en")
    val manufacturersEn: String? = null,

    @SerializedName("total_awarded_estimate_de")
    val totalAwardedEstimateDe: String? = null,
    @SerializedName("total_awarded_estimate_en")
    val totalAwardedEstimateEn: String? = null
)
