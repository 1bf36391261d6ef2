/*
 * Holds the outcome of matching a scan against awards: the best match, which is null when there is
 * none, its score and level, and per-slot findings and statuses keyed by photo slot.
 */
package com.example.poc_android_app

/**
 * Only the first three fields lack defaults, so analyzedSlotCount starts at 1 and
 * authenticityVerdict at AUTHENTIC unless the caller sets them.
 */
data class ScanMatchResult(
    val award: AwardResponse?,
    val confidenceScore: Float,
    val confidenceLevel: ScanConfidenceLevel,
    val alternativeSuggestions: List<AwardResponse> = emptyList(),
    val analyzedCharacteristics: String = "",
    val slotFindings: Map<ScanPhotoSlotType, String> = emptyMap(),
    val slotStatuses: Map<ScanPhotoSlotType, SlotCheckStatus> = emptyMap(),
    val analyzedSlotCount: Int = 1,
    val detectedItemName: String? = null,
    val detectedManufacturer: String? = null,
    val authenticityVerdict: AuthenticityVerdict = AuthenticityVerdict.AUTHENTIC,
    val discrepancyWarnings: List<String> = emptyList(),
    val makerSpecificCheckpoints: List<String> = emptyList(),
)
