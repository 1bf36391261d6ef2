/*
 * Lists the unit systems a user can pick, each with a key, a title and a subtitle of sample units.
 */
package com.example.poc_android_app

enum class MeasurementSystem(
    val key: String,
    val title: String,
    val subtitle: String,
) {
    METRIC("metric", "Metric (SI units)", "m, cm, mm, kg, g, °C, l, ml, etc."),
    IMPERIAL_UK("imperial_uk", "Imperial (UK)", "in, ft, yd, mi, °F, oz, lb, st, etc."),
    US_CUSTOMARY("us_customary", "US customary", "in, ft, yd, mi, °F, oz, lb, etc."),
}
