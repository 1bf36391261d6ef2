package com.example.poc_android_app

import java.util.Locale

/**
 * Converts physical dimensions (mm/cm) and weight (g) to Imperial
 * units (inches / ounces) when the measurement system is not metric.
 * Metric callers get the raw values back unchanged.
 */
object UnitConverter {
    private const val MM_TO_INCH = 0.0393701
    private const val CM_TO_INCH = 0.393701
    private const val GRAM_TO_OZ = 0.035274

    /**
     * Converts dimensional strings such as "49.0 mm x 33.0 mm" or "4.9 cm x 3.3 cm"
     * to "1.93 in x 1.30 in". Metric returns the raw string unchanged.
     */
    fun formatDimensions(raw: String?, system: MeasurementSystem): String {
        // Null becomes an empty string, and a blank string is returned as given.
        if (raw.isNullOrBlank()) return raw ?: ""
        if (system == MeasurementSystem.METRIC) return raw

        // This runs before the single-value pass so "49 x 33 mm" converts both numbers. That pass
        // alone would change only "33 mm".
        val pairRegex = Regex("""(?i)(\d+(?:[.,]\d+)?)\s*(?:x|×)\s*(\d+(?:[.,]\d+)?)\s*(mm|cm)""")
        var result = pairRegex.replace(raw) { m ->
            val v1 = m.groupValues[1].replace(',', '.').toDoubleOrNull()
            val v2 = m.groupValues[2].replace(',', '.').toDoubleOrNull()
            val unit = m.groupValues[3].lowercase()
            val factor = if (unit == "cm") CM_TO_INCH else MM_TO_INCH
            // Locale.US keeps a dot decimal: 49 mm × 0.0393701 = 1.929, printed as "1.93 in".
            if (v1 != null && v2 != null) "%.2f in x %.2f in".format(Locale.US, v1 * factor, v2 * factor) else m.value
        }

        // Text already converted ends in "in", so this pass does not convert it again.
        val singleRegex = Regex("""(?i)(\d+(?:[.,]\d+)?)\s*(mm|cm)""")
        result = singleRegex.replace(result) { m ->
            val v = m.groupValues[1].replace(',', '.').toDoubleOrNull()
            val unit = m.groupValues[2].lowercase()
            val factor = if (unit == "cm") CM_TO_INCH else MM_TO_INCH
            if (v != null) "%.2f in".format(Locale.US, v * factor) else m.value
        }

        return result
    }

    /**
     * Converts weight strings such as "9.5 g" to "0.34 oz".
     * Metric returns the raw string unchanged.
     */
    fun formatWeight(raw: String?, system: MeasurementSystem): String {
        if (raw.isNullOrBlank()) return raw ?: ""
        if (system == MeasurementSystem.METRIC) return raw

        // Match "g" not followed by square-meter indicators or other unit suffixes
        val weightRegex = Regex("""(?i)(\d{1,3}[.,]\d{3}|\d+(?:[.,]\d+)?)\s*g(?![a-zA-Z/²\u00b2])""")
        return weightRegex.replace(raw) { m ->
            val numStr = m.groupValues[1]
            // The thousands form is tried first, so "9.217 g" becomes 9217 g, giving "325.12 oz",
            // while "9.5 g" gives "0.34 oz".
            val v = if (numStr.matches(Regex("""^\d{1,3}[.,]\d{3}$"""))) {
                // Treats "9.217" and "9,217" as a thousands separator
                numStr.replace(".", "").replace(",", "").toDoubleOrNull()
            } else {
                numStr.replace(',', '.').toDoubleOrNull()
            }
            if (v != null) "%.2f oz".format(Locale.US, v * GRAM_TO_OZ) else m.value
        }
    }
}
