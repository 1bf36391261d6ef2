/*
 * Turns a finished scan match into the argument list for the staging sync. It picks a display
 * title and category, then passes along scores, findings and encoded images. Slot-keyed maps are
 * re-keyed by enum name, and statuses are converted to their names.
 */
package com.example.poc_android_app

import android.content.Context

/**
 * Derives a title and category for a scan result and hands the result,
 * its slot findings and statuses and the encoded images to
 * [GeminiVisionScanner.syncScanToStagingBackend].
 */
suspend fun syncMatchToStaging(
    finalMatchResult: ScanMatchResult,
    context: Context,
    encodedSnapshot: Map<ScanPhotoSlotType, String>
) {
    val award = finalMatchResult.award
    val item = finalMatchResult.detectedItemName
            ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    // Title precedence is award German name, then award name, then detected item, then the fixed
    // fallback; for example, no award and item "null" yields "Unbekanntes Exponat".
    val chosenName = award?.let { it.nameDe ?: it.name }
        ?: item
        ?: "Unbekanntes Exponat"
    // The category never uses the item name, so without an award it is the fixed fallback.
    val chosenCategory = award?.let { it.categoryDe ?: it.category }
        ?: "Orden & Ehrenzeichen"

    GeminiVisionScanner.syncScanToStagingBackend(
        context.applicationContext,
        award?.id,
        chosenName,
        chosenCategory,
        finalMatchResult.confidenceScore,
        finalMatchResult.detectedManufacturer ?: "",
        finalMatchResult.authenticityVerdict.name,
        finalMatchResult.analyzedCharacteristics,
        finalMatchResult.slotFindings.map { "${it.key.titleDe}: ${it.value}" },
        finalMatchResult.discrepancyWarnings,
        encodedSnapshot,
        finalMatchResult.slotFindings.mapKeys { (slot, _) -> slot.name },
        finalMatchResult.slotStatuses.mapKeys { (slot, _) -> slot.name }
            .mapValues { (_, status) -> status.name },
        finalMatchResult.makerSpecificCheckpoints,
        finalMatchResult.detectedItemName,
        finalMatchResult.analyzedSlotCount,
        false,
    )
}
