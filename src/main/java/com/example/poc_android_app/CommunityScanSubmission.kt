/*
 * Sends one finished scan result, with its photos, to the staging backend as a manual submission.
 * A fingerprint of the slot files is compared against shared state on GeminiVisionScanner so the
 * same photo set is not sent twice, and it is stored there after a successful sync. Photo
 * encodings already cached on GeminiVisionScanner are reused before any file is re-encoded. The
 * method returns true when it sends or skips, and false when no image encodes or any exception
 * occurs.
 */
package com.example.poc_android_app

import android.content.Context
import android.util.Log

import java.io.File

class CommunityScanSubmission(
    private val slotFiles: Map<ScanPhotoSlotType, File>,
    private val scanResult: ScanMatchResult,
    private val context: Context
) {
    suspend fun submit(): Boolean {
        try {
            val currentFp = GeminiVisionScanner.computeSlotsFingerprint(slotFiles)
            // A blank fingerprint never counts as a repeat, so such submissions always proceed.
            if (currentFp.isNotBlank() && currentFp == GeminiVisionScanner.lastSubmittedFingerprint) {
                return true
            }

            val encoded = LinkedHashMap<ScanPhotoSlotType, String>()
            // When cached encodings exist they are taken whole and slotFiles are not read;
            // otherwise missing or unencodable files are skipped.
            if (GeminiVisionScanner.lastEncodedSlots.isNotEmpty()) {
                encoded.putAll(GeminiVisionScanner.lastEncodedSlots)
            } else {
                for ((slot, file) in slotFiles) {
                    if (file.exists()) {
                        GeminiVisionScanner.encodeFileToBase64(file)?.let { b64 ->
                            encoded[slot] = b64
                        }
                    }
                }
            }
            if (encoded.isEmpty()) return false

            val matchedAward = scanResult.award

            // Title order: German award name, then English name, then the detected item name
            // unless it is blank or the literal "null", then a German placeholder.
            var resolvedTitle = matchedAward?.nameDe ?: matchedAward?.name
            if (resolvedTitle == null && !scanResult.detectedItemName.isNullOrBlank() && !scanResult.detectedItemName.equals("null", ignoreCase = true)) {
                resolvedTitle = scanResult.detectedItemName
            }
            if (resolvedTitle == null) resolvedTitle = "Unbekanntes Exponat"

            // Category follows the same German-first order and defaults to a German label.
            val resolvedCategory = matchedAward?.categoryDe ?: matchedAward?.category ?: "Orden & Ehrenzeichen"
            val resolvedMaker = scanResult.detectedManufacturer ?: ""
            val resolvedVerdict = scanResult.authenticityVerdict.name
            val resolvedChars = scanResult.analyzedCharacteristics
            val resolvedFindings = scanResult.slotFindings.entries.map { "${it.key.titleDe}: ${it.value}" }
            val resolvedWarnings = scanResult.discrepancyWarnings

            GeminiVisionScanner.syncScanToStagingBackend(
                context = context,
                matchedAwardId = matchedAward?.id,
                awardName = resolvedTitle,
                category = resolvedCategory,
                confidence = scanResult.confidenceScore,
                manufacturer = resolvedMaker,
                verdictStr = resolvedVerdict,
                reasoning = resolvedChars,
                featuresList = resolvedFindings,
                discrepancyList = resolvedWarnings,
                encodedSlots = encoded,
                slotFindings = scanResult.slotFindings.entries.associate { it.key.name to it.value },
                slotStatuses = scanResult.slotStatuses.entries.associate { it.key.name to it.value.name },
                makerCheckpoints = scanResult.makerSpecificCheckpoints,
                detectedItemName = scanResult.detectedItemName,
                analyzedSlotCount = scanResult.analyzedSlotCount,
                isManualSubmission = true,
            )

            // The fingerprint is stored only after the sync returns without throwing, so a failed
            // sync can be retried with the same photos.
            if (currentFp.isNotBlank()) {
                GeminiVisionScanner.lastSubmittedFingerprint = currentFp
            }
            return true
        } catch (e: Exception) {
            // Any exception, including one from encoding, is logged and turned into false.
            Log.e("GeminiVision", "Explicit community submission failed", e)
            return false
        }
    }
}
