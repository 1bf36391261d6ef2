package com.example.poc_android_app

import java.util.Locale

// The functions here turn raw maker measurement text into short, readable dimension strings.
fun extractSingleMetricForMakerAndroid(raw: String?, makerName: String?): String {
    if (raw.isNullOrBlank()) return ""
    val blockedTokens = setOf("adolf", "ernst", "rudolf", "wilhelm", "gebr", "type", "design")
    val tokens = (makerName ?: "")
        .split(Regex("[\\s,()/.-]+"))
        .map { it.trim() }
        .filter { it.length >= 4 && it.lowercase(Locale.ROOT) !in blockedTokens }
    for (tok in tokens) {
        val esc = Regex.escape(tok)
        // pattern: MakerName ... "= X mm" (measurement follows maker name)
        val afterRe = Regex("${esc}[^0-9]{0,20}(\\d+(?:[.,]\\d+)?)\\s*(mm|cm)", RegexOption.IGNORE_CASE)
        // The first token that matches wins, so token order in the maker name decides which value
        // is returned.
        afterRe.find(raw)?.let { return "${it.groupValues[1]} ${it.groupValues[2]}" }
        // pattern: "X mm (... MakerName ...)" (maker name appears later in parentheses; value before it)
        val beforeRe = Regex("(\\d+(?:[.,]\\d+)?)\\s*(mm|cm)\\s*\\([^)]*${esc}", RegexOption.IGNORE_CASE)
        beforeRe.find(raw)?.let { return "${it.groupValues[1]} ${it.groupValues[2]}" }
    }
    // If no per-maker hit and the text has no blade/head-size wording (klinge/kopfgröße),
    // return the first mm/cm value as a clean short token.
    val first = Regex("(\\d+(?:[.,]\\d+)?)\\s*(mm|cm)\\b", RegexOption.IGNORE_CASE).find(raw)
    // Text mentioning klinge or kopfgröße skips this shortcut and falls through to the cut-off
    // text.
    if (first != null && !raw.contains("klinge", true) && !raw.contains("kopfgröße", true)) {
        return "${first.groupValues[1]} ${first.groupValues[2]}"
    }
    // generic fallback: cut off parenthetical and semicolon sections
    return raw.substringBefore("(").substringBefore(";").trim()
}

// ── Helpers ───────────────────────────────────────────────────────────────────

// Picks the concise descriptive dimensions line:
// 1) Prefer height_mm × width_mm if both present.
// 2) Else parse weight_target for "A mm × B mm|cm".
// 3) Else use the per-maker height/width values from the physical characteristics.
// 4) If both of those are blank, use the physical characteristics dimensions text.
fun formatConciseDimensions(
    v: VariantResponse,
    award: AwardResponse,
    isGerman: Boolean,
    measurementSystem: MeasurementSystem
): String {
    // 1) numeric fields
    val h = v.heightMm
    val w = v.widthMm
    // Zero or negative sizes count as absent and fall through to the text sources.
    if (h != null && w != null && h > 0.0 && w > 0.0) {
        return UnitConverter
            .formatDimensions("${h} mm × ${w} mm", measurementSystem)
            .ifBlank { "—" }
    }

    // 2) weight_target raw string – parse "A mm × B <unit>"
    val wtRaw = if (isGerman) v.weightTargetDe ?: v.weightTarget else v.weightTargetEn ?: v.weightTarget
    val wtMatch = wtRaw?.let {
        // The unit after the first number is optional, so "130 × 80 mm" still matches.
        Regex("(\\d+(?:[.,]\\d+)?)\\s*(?:mm|cm)?\\s*[×xX]\\s*(\\d+(?:[.,]\\d+)?)\\s*(mm|cm)", RegexOption.IGNORE_CASE).find(it)
    }
    if (wtMatch != null) {
        val twoVal = wtMatch.groupValues[1]
        // Both values take the unit found after the second number, so "130 × 80 mm" becomes "130
        // mm × 80 mm".
        val twoUnit = wtMatch.groupValues[3]
        val oneVal = wtMatch.groupValues[2]
        val oneUnit = wtMatch.groupValues[3]
        // format as "130 mm × 80 mm" using the detected unit for both values, then convert units
        return UnitConverter
            .formatDimensions("$twoVal $twoUnit × $oneVal $oneUnit", measurementSystem)
            .ifBlank { "—" }
    }

    // 3) physical_characteristics fields
    val pc = award.physicalCharacteristics
    val rawH = if (isGerman) (pc?.heightDe ?: pc?.height) else (pc?.heightEn ?: pc?.height)
    val rawW = if (isGerman) (pc?.widthDe ?: pc?.width) else (pc?.widthEn ?: pc?.width)

    // 4) no height/width text at all: fall back to the dimensions text
    if (rawH.isNullOrBlank() && rawW.isNullOrBlank()) {
        val d = if (isGerman) (pc?.dimensionsDe ?: pc?.dimensions) else (pc?.dimensionsEn ?: pc?.dimensions)
        val dimRaw = if (!d.isNullOrBlank()) {
            val pairMatch = Regex(
                "(\\d+(?:[.,]\\d+)?\\s*(?:mm|cm)?\\s*[×xX]\\s*\\d+(?:[.,]\\d+)?\\s*(?:mm|cm)?)",
                RegexOption.IGNORE_CASE
            ).find(d)
            // A matched pair keeps its original units or their absence; otherwise parenthetical
            // and semicolon sections are cut.
            pairMatch?.groupValues?.get(1) ?: d.substringBefore("(").substringBefore(";").trim()
        } else ""
        return UnitConverter.formatDimensions(dimRaw, measurementSystem).ifBlank { "—" }
    }

    // extract per-maker measurement fragments (or a short token) from height and width
    val hVal = extractSingleMetricForMakerAndroid(rawH, v.makerName)
    val wVal = extractSingleMetricForMakerAndroid(rawW, v.makerName)
    // With only one side found, the result is a single value without "×".
    val descRaw = if (hVal.isNotBlank() && wVal.isNotBlank()) "$hVal × $wVal"
                  else if (hVal.isNotBlank()) hVal
                  else if (wVal.isNotBlank()) wVal
                  else ""
    // Convert units (mm ↔ cm) depending on the active measurement system, then apply safe fallback.
    val converted = UnitConverter.formatDimensions(descRaw, measurementSystem)
    // "—" is returned when no source yields text.
    return converted.ifBlank { "—" }
}
