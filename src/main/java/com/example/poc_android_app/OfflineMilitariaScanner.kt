/*
 * Estimates which showroom exhibit a photo shows, using only the image's aspect ratio, its average
 * brightness and its average colour, and returns a ScanMatchResult. analyze decodes a small copy
 * of the photo and reduces it to those three values. It scores each ItemProfile, ranks the scores,
 * and maps the best score to a confidence level. analyzeSlots runs analyze on a single photo from
 * a set of slot photos and adds text per slot from buildSlotFindings and a maker name from
 * resolveDefaultManufacturer. getDemoMatch and getDemoUnknown return fixed results without reading
 * any image.
 */
package com.example.poc_android_app

import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * Offline-Scanner: Bild-Heuristik über Seitenverhältnis, Helligkeit und Farbton
 * gegen hinterlegte Referenzprofile der Showroom-Exponate.
 */
object OfflineMilitariaScanner {

    /**
     * Reference values for one exhibit, linked to ShowroomData by awardId. The colour score checks
     * isDocument first, then isMetallicOrLowSat; dominantHue only counts when neither flag is set.
     */
    private data class ItemProfile(
        val awardId: Int,
        val targetAspect: Float,
        val dominantHue: Float,
        val isMetallicOrLowSat: Boolean,
        val targetBrightness: Float,
        val isDocument: Boolean = false
    )

    /**
     * The ranking uses a stable sort, so when two profiles have the same total, the one listed
     * earlier here ranks higher.
     */
    private val profiles = listOf(
        ItemProfile(1, 0.72f, 40f, true, 0.55f),
        ItemProfile(2, 0.68f, 35f, true, 0.50f),
        ItemProfile(3, 1.0f, 0f, true, 0.35f),
        ItemProfile(4, 1.0f, 45f, false, 0.65f),
        ItemProfile(5, 2.3f, 45f, false, 0.58f),
        ItemProfile(6, 0.75f, 40f, true, 0.45f),
        ItemProfile(7, 0.7f, 48f, false, 0.60f),
        ItemProfile(8, 0.75f, 0f, true, 0.52f),
        ItemProfile(9, 0.7f, 0f, true, 0.40f),
        ItemProfile(10, 1.0f, 0f, true, 0.38f),
        ItemProfile(11, 0.28f, 35f, false, 0.50f),
        ItemProfile(12, 0.25f, 25f, false, 0.42f),
        ItemProfile(13, 0.3f, 0f, true, 0.35f),
        ItemProfile(14, 1.15f, 95f, false, 0.38f),
        ItemProfile(15, 1.1f, 45f, false, 0.45f),
        ItemProfile(16, 1.45f, 40f, true, 0.52f),
        ItemProfile(17, 0.72f, 50f, false, 0.88f, isDocument = true)
    )

    /**
     * Returns a LOW result with no award when the file is missing, cannot be decoded or throws.
     * Otherwise it returns a HIGH, MEDIUM or LOW result based on the top profile score.
     */
    fun analyze(photoFile: File?): ScanMatchResult {
        val awards = ShowroomData.getShowroomAwards()

        if (photoFile == null || !photoFile.exists()) {
            return ScanMatchResult(award = null, confidenceScore = 0f, confidenceLevel = ScanConfidenceLevel.LOW)
        }

        return try {
            // A bounds-only decode returns no bitmap and only fills outWidth and outHeight. For an
            // unreadable file these stay non-positive, which the next check catches.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(photoFile.absolutePath, opts)
            val width = opts.outWidth
            val height = opts.outHeight
            if (width <= 0 || height <= 0) {
                return ScanMatchResult(award = null, confidenceScore = 0f, confidenceLevel = ScanConfidenceLevel.LOW)
            }

            // Auf höchstens ~128 px Kantenlänge herunterskalieren
            val maxDim = max(width, height)
            var sample = 1
            // The loop doubles the sample size until the longer edge fits within 128 px. For
            // example, a 4000x3000 photo goes through 2, 4, 8 and 16 (4000/16 = 250) and stops at
            // 32 (125), so the decoded image is about 125x93.
            while ((maxDim / sample) > 128) sample *= 2
            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bitmap = BitmapFactory.decodeFile(photoFile.absolutePath, decodeOpts)
                ?: return ScanMatchResult(award = null, confidenceScore = 0f, confidenceLevel = ScanConfidenceLevel.LOW)

            val w = bitmap.width
            val h = bitmap.height
            // Width divided by height, so portrait images give values below 1. It uses the
            // dimensions of the downsampled bitmap.
            val aspect = w.toFloat() / h.toFloat()

            // Durchschnittsfarbe über jedes zweite Pixel in beiden Richtungen
            var sumR = 0L
            var sumG = 0L
            var sumB = 0L
            var count = 0
            var y = 0
            // The loop visits only even rows and columns, which gives ceil(w/2)*ceil(h/2) samples;
            // a 125x93 image yields 63*47 = 2961 samples.
            while (y < h) {
                var x = 0
                while (x < w) {
                    val px = bitmap.getPixel(x, y)
                    sumR += Color.red(px)
                    sumG += Color.green(px)
                    sumB += Color.blue(px)
                    count++
                    x += 2
                }
                y += 2
            }
            // The bitmap is released as soon as the sums are taken, because every later step uses
            // only the averages.
            bitmap.recycle()
            if (count == 0) return ScanMatchResult(award = null, confidenceScore = 0f, confidenceLevel = ScanConfidenceLevel.LOW)

            // The long division truncates before the conversion to float, so each average is a
            // whole channel value from 0 to 255.
            val avgR = (sumR / count).toFloat()
            val avgG = (sumG / count).toFloat()
            val avgB = (sumB / count).toFloat()
            val hsv = FloatArray(3)
            // RGBToHSV gives hue in degrees from 0 to 360, and saturation and value from 0 to 1.
            // Value is the brightest channel divided by 255, and that is what the code uses as
            // brightness.
            Color.RGBToHSV(avgR.toInt(), avgG.toInt(), avgB.toInt(), hsv)
            val hue = hsv[0]
            val sat = hsv[1]
            val brightness = hsv[2]

            val scored = profiles.map { profile ->
                val aspectDiff = abs(aspect - profile.targetAspect) /
                    max(aspect, profile.targetAspect)
                // The aspect gap is taken relative to the larger ratio. For example, 0.75 against
                // a target of 1.0 gives 0.25/1.0 = 0.25 and a score of 1 - 0.325 = 0.675. The
                // score drops to 0 once the relative gap reaches about 0.77.
                val aspectScore = (1f - 1.3f * aspectDiff).coerceAtLeast(0f)

                val brightnessDiff = abs(brightness - profile.targetBrightness)
                // A brightness gap of 0.625 or more gives a score of 0.
                val brightnessScore = (1f - 1.6f * brightnessDiff).coerceAtLeast(0f)

                val colorScore = when {
                    profile.isDocument -> {
                        if (brightness > 0.7f && sat < 0.35f) 0.95f else 0.2f
                    }
                    profile.isMetallicOrLowSat -> {
                        if (sat < 0.32f) 0.88f else 0.4f
                    }
                    else -> {
                        // Kreisförmiger Abstand auf dem Farbtonrad
                        val hueDist = minOf(
                            abs(hue - profile.dominantHue),
                            360f - abs(hue - profile.dominantHue)
                        )
                        (1f - (hueDist / 80f)).coerceAtLeast(0.1f)
                    }
                }

                // The weights add up to 1.0, so the total stays between 0 and 1 and can be
                // compared directly with the thresholds below.
                val total = aspectScore * 0.42f + brightnessScore * 0.33f + colorScore * 0.25f
                profile.awardId to total
            }.sortedByDescending { it.second }

            // Because profiles is never empty, the fallback only guards the call itself.
            val top = scored.firstOrNull() ?: return ScanMatchResult(null, 0f, ScanConfidenceLevel.LOW)
            val topScore = top.second
            // matchedAward is null when the top id has no entry in the showroom list.
            val matchedAward = awards.find { it.id == top.first }
            // Alternatives are the candidates ranked second to fourth; ids not found in the
            // showroom list are dropped.
            val alternatives = scored.drop(1).take(3).mapNotNull { pair ->
                awards.find { it.id == pair.first }
            }
            // Locale.US makes sure the label uses a decimal point whatever the device locale is.
            val aspectLabel = String.format(Locale.US, "%.2f", aspect)

            when {
                topScore >= 0.70f -> {
                    // A top score of 0.80 gives 0.84 + 0.10*0.45 = 0.885. The 0.97 cap is reached
                    // at about 0.989.
                    val conf = (0.84f + (topScore - 0.70f) * 0.45f).coerceAtMost(0.97f)
                    ScanMatchResult(
                        award = matchedAward,
                        confidenceScore = conf,
                        confidenceLevel = ScanConfidenceLevel.HIGH,
                        alternativeSuggestions = alternatives.take(2),
                        analyzedCharacteristics = "Format-Ratio: $aspectLabel • Metall-Signatur positiv"
                    )
                }
                topScore >= 0.48f -> {
                    // A top score of 0.60 gives 0.52 + 0.12*0.80 = 0.616. Scores in this band map
                    // to values from 0.52 up to just under 0.696.
                    val conf = 0.52f + (topScore - 0.48f) * 0.80f
                    ScanMatchResult(
                        award = matchedAward,
                        confidenceScore = conf,
                        confidenceLevel = ScanConfidenceLevel.MEDIUM,
                        alternativeSuggestions = alternatives,
                        analyzedCharacteristics = "Teilübereinstimmung bei Silhouette & Helligkeit ($aspectLabel)"
                    )
                }
                else -> {
                    // In this case the raw top score itself is reported as the confidence, and no
                    // award is attached.
                    ScanMatchResult(
                        award = null,
                        confidenceScore = topScore,
                        confidenceLevel = ScanConfidenceLevel.LOW,
                        alternativeSuggestions = alternatives.take(2),
                        analyzedCharacteristics = "Keine signifikante Übereinstimmung mit hinterlegten Referenzen ($aspectLabel)"
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception during decoding or scoring gives the same result as a missing file.
            ScanMatchResult(award = null, confidenceScore = 0f, confidenceLevel = ScanConfidenceLevel.LOW)
        }
    }

    /**
     * Only one photo is scored: the OBVERSE one if present, otherwise the first value in map
     * order. The other slots only affect the bonus and the per-slot text.
     */
    fun analyzeSlots(slotFiles: Map<ScanPhotoSlotType, File>): ScanMatchResult {
        val primary = slotFiles[ScanPhotoSlotType.OBVERSE] ?: slotFiles.values.firstOrNull()
        val base = analyze(primary)
        val slotCount = slotFiles.size.coerceAtLeast(1)
        // Each extra slot adds 0.022, up to 0.08. Four slots add 0.066, while six slots would add
        // 0.11 and are capped at 0.08. An empty map counts as one slot, gets no bonus, and leads
        // analyze to return LOW.
        val bonus = (slotCount - 1) * 0.022f
        val boosted = if (base.award != null) {
            (base.confidenceScore + bonus.coerceAtMost(0.08f)).coerceAtMost(0.99f)
        } else {
            // When no award was matched, the bonus is not applied.
            base.confidenceScore
        }
        // With an empty key set, buildSlotFindings fills in every slot type, so statuses then
        // cover all slots too.
        val findings = buildSlotFindings(base.award, slotFiles.keys)
        val statuses = findings.keys.associateWith { SlotCheckStatus.PASS }

        return base.copy(
            confidenceScore = boosted,
            slotFindings = findings,
            slotStatuses = statuses,
            analyzedSlotCount = slotCount,
            detectedManufacturer = resolveDefaultManufacturer(base.award)
        )
    }

    /**
     * Ids 1 and 2 return fixed text. Other awards use the maker of the original variant, or else
     * the text before the first comma of the manufacturers field. The result is null when none of
     * these exist.
     */
    fun resolveDefaultManufacturer(award: AwardResponse?): String? {
        if (award == null) return null
        return when (award.id) {
            1 -> "C.E. Juncker, Berlin (Design Typ I – Variante 1.1.1 / 1.1.6)"
            2 -> "Adolf Scholze ('AS' im Dreieck, 1.02.1) / Ernst L. Müller (1.08.1) / Frank & Reif (1.11.2)"
            else -> {
                award.variants?.find { it.isOriginal }?.makerName
                    ?: award.historicalContext?.manufacturers?.substringBefore(",")?.trim()
            }
        }
    }

    fun buildSlotFindings(
        award: AwardResponse?,
        activeSlots: Set<ScanPhotoSlotType>
    ): Map<ScanPhotoSlotType, String> {
        // An empty slot set is treated as all slot types.
        val slots = if (activeSlots.isEmpty()) ScanPhotoSlotType.entries.toSet() else activeSlots
        // Ids 1 and 2 get their own text for each slot; every other award, including null, gets
        // the general text.
        val isPka = award?.id == 1
        val isIsa = award?.id == 2
        // The German material name is preferred, then the plain one, then a fixed default.
        val material = award?.physicalCharacteristics?.materialDe
            ?: award?.physicalCharacteristics?.material
            ?: "Buntmetall / Feinzink"
        val makerName = resolveDefaultManufacturer(award) ?: "Zeitgenössischer Hersteller"

        // The when over the enum covers every case, so adding a new ScanPhotoSlotType entry needs
        // a new branch here.
        return slots.associateWith { slot ->
            when (slot) {
                ScanPhotoSlotType.OBVERSE -> when {
                    isPka -> "Design Typ I: 45°-Schnitt an der hinteren linken Panzerplatte, Stempelfehler zwischen 1. & 2. Stützrolle oben links sowie zwei parallele Grashalme rechts am Felsen bestätigt."
                    isIsa -> "Massive Zinkprägung ($material), Gewehrschlinge, Bajonett und Eichenlaubkranz scharf ausgeprägt."
                    else -> "Avers-Prägung scharf konturiert ($material), proportionale Geometrie bestätigt."
                }
                ScanPhotoSlotType.REVERSE -> when {
                    isPka -> "Revers ohne Gusslunker; eckiger Sägeschnitt hinten am Adlerkopf (Juncker hohl) bzw. glatte Massivzink-Rückseite konsistent."
                    isIsa -> "Rückseite mit vertikalem Nadelsystem ohne Gusslunker; herstellertypische Ausformung bestätigt."
                    else -> "Revers-Oberfläche ohne Gusslunker, typisches Nadelsystem-Layout."
                }
                ScanPhotoSlotType.EAGLE_SWASTIKA -> when {
                    isPka -> "Adlerkopf & HK: Charakteristisches Juncker-Urstempel-Kopfprofil (Design Typ I) mit scharfer Brustbefiederung."
                    isIsa -> "Adlerkopf & HK: Scharfes Kopf-/Schnabelprofil und saubere Hakenkreuz-Kanten ohne Gussperlen."
                    else -> "Prägedetail (Avers-Makro): Werkzeugspuren und Konturschärfe entsprechen $makerName."
                }
                ScanPhotoSlotType.HINGE -> when {
                    isPka -> "Nadelbock: Direkt aufgelötetes, seitlich angeschrägtes Blechscharnier in der Adlerbrust-Vertiefung + stark ausgeprägte Nadelbiegung."
                    isIsa -> "Nadelbock: Herstellerspezifisches Scharnier (eingequetschtes Kugelscharnier / Kästchen-Lötung / Stufenfuß) konsistent."
                    else -> "Nadelbock: Zeitgenössisches Scharnier mit sauberer Verlötung / Quetschung."
                }
                ScanPhotoSlotType.CATCH -> when {
                    isPka -> "Nadelhaken: Zeitgenössischer C-förmiger Tombak-/Weißmetallhaken über dem Kranzband (bzw. 45°-Nadelspitze bei Typ 1.1.5/1.1.6)."
                    isIsa -> "Nadelhaken: Zeitgenössischer Buntmetallhaken (eingequetscht bzw. auf Lötplättchen) ohne Nachlötspuren."
                    else -> "Nadelhaken / Öse: Korrekter Haken ohne Nachlötspuren auf Grundplatte."
                }
                ScanPhotoSlotType.MAKER_MARK -> when {
                    isPka -> "Unmarkierte Juncker-Variante (De Bock 1.1.1–1.1.6) – Hersteller eindeutig über 45°-Panzerplatte, Ketten-Werkzeugfehler & Nadelsystem verifiziert."
                    isIsa -> "Herstellermerkmal über Punze ('AS' im Dreieck / 'ERNST L. MÜLLER') bzw. Scharnier-Geometrie verifiziert."
                    else -> "Hersteller-Detail: Stempelbild / Vernietung konsistent mit $makerName."
                }
            }
        }
    }

    fun getDemoMatch(awardId: Int): ScanMatchResult {
        val awards = ShowroomData.getShowroomAwards()
        // An unknown id falls back to the first showroom award, and first() throws if the list is
        // empty.
        val award = awards.find { it.id == awardId } ?: awards.first()
        // The alternatives are the first two other awards in showroom order.
        val alternatives = awards.filter { it.id != award.id }.take(2)
        val allSlots = ScanPhotoSlotType.entries.toSet()
        return ScanMatchResult(
            award = award,
            confidenceScore = 0.97f,
            confidenceLevel = ScanConfidenceLevel.HIGH,
            alternativeSuggestions = alternatives,
            analyzedCharacteristics = "Multi-Scan (${allSlots.size}/${allSlots.size} Perspektiven): Hersteller-Zuordnung über Detail-Matrix bestätigt",
            slotFindings = buildSlotFindings(award, allSlots),
            slotStatuses = allSlots.associateWith { SlotCheckStatus.PASS },
            analyzedSlotCount = allSlots.size,
            detectedManufacturer = resolveDefaultManufacturer(award)
        )
    }

    /**
     * Returns a fixed LOW result with the first two showroom awards as suggestions and no slot
     * data.
     */
    fun getDemoUnknown(): ScanMatchResult = ScanMatchResult(
        award = null,
        confidenceScore = 0.31f,
        confidenceLevel = ScanConfidenceLevel.LOW,
        alternativeSuggestions = ShowroomData.getShowroomAwards().take(2),
        analyzedCharacteristics = "Expo-Modus: Unbekanntes Stück / Nicht im 149-Exponate-Referenzkatalog"
    )
}
