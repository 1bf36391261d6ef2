package com.example.poc_android_app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Verified
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun MakerSpecificationsCard(
    award: AwardResponse,
    makerGroup: MakerGroupResponse,
    selectedVariantIdx: Int,
    isGerman: Boolean,
    measurementSystem: MeasurementSystem,
    oliveAccent: Color,
    cardBg: Color,
    borderColor: Color,
    textColor: Color
) {
    val variants = makerGroup.variants
    // An out-of-range index falls back to the first variant. variants must not be empty, because
    // first() throws on an empty list.
    val activeVariant = if (selectedVariantIdx in variants.indices) variants[selectedVariantIdx] else variants.first()

    val dim = formatConciseDimensions(activeVariant, award, isGerman, measurementSystem)
    val wt = formatSingleTargetWeight(activeVariant, award, isGerman, measurementSystem)
    // The localized field is used when present, otherwise the neutral field.
    val rawMat = if (isGerman) activeVariant.materialDe ?: activeVariant.material else activeVariant.materialEn ?: activeVariant.material
    val mat = formatConciseMaterial(rawMat, isGerman)
    
    val pinSystemDe = if (isGerman) activeVariant.pinSystemDe ?: activeVariant.pinSystem else activeVariant.pinSystemEn ?: activeVariant.pinSystem
    val rawPinFull = stripExternalReferences(pinSystemDe).replace(Regex("\\s+"), " ").trim()
    // Keep the pin system fully intact if it's relatively concise (up to 160 characters).
    // Otherwise, fall back to the concise formatter.
    val isShortEnough = rawPinFull.length in 1..160
    // An empty pin text has length 0, which is outside 1..160, so it also falls back to the
    // concise formatter.
    val pin = if (isShortEnough) rawPinFull else formatConcisePinSystem(activeVariant, award, isGerman)
    
    val hingeStr = stripExternalReferences(activeVariant.hingeType).trim()
    
    // A blank hinge, or one matching the pin text, counts as a duplicate. Otherwise the first 28
    // characters of either string are checked against the other. An empty pin also counts, since
    // every string contains the empty string.
    val isHingeDup = if (hingeStr.isBlank() || hingeStr.equals(pin, ignoreCase = true)) {
        true
    } else {
        // Check whether a prefix of either string is already inside the other
        val pinLower = pin.lowercase()
        val hingeLower = hingeStr.lowercase()
        pinLower.contains(hingeLower.take(28)) || hingeLower.contains(pinLower.take(28))
    }
    
    // Only non-blank parts are joined, for example "type · material · magnetic". It is empty when
    // none apply.
    val catchStr = buildList {
        val cleanCatchType = stripExternalReferences(activeVariant.catchType).trim()
        val cleanCatchMaterial = stripExternalReferences(activeVariant.catchMaterial).trim()
        if (cleanCatchType.isNotBlank()) add(cleanCatchType)
        if (cleanCatchMaterial.isNotBlank()) add(cleanCatchMaterial)
        if (activeVariant.isCatchMagnetic == true) add(if (isGerman) "magnetisch" else "magnetic")
    }.joinToString(" · ")
    
    // Makerzeichen cleaner for dict-like entries such as {'text': ...}
    val marksClean = remember(activeVariant.id, activeVariant.makerMarks) {
        val raw = activeVariant.makerMarks ?: emptyList()
        // Duplicates are compared case-insensitively, and the first spelling seen is kept.
        val collected = raw.flatMap { item ->
            val trimmed = item.trim()
            val hasDictText = trimmed.contains("'text'") || trimmed.contains("\"text\"")
            if (hasDictText) {
                // Only values without quote characters are captured. Blank captures are dropped.
                val matches = Regex("""['"]text['"]\s*:\s*['"]([^'"]+)['"]""").findAll(trimmed)
                matches.map { it.groupValues[1].trim() }.filter { it.isNotBlank() }.toList()
            } else {
                val cleaned = stripExternalReferences(trimmed).trim()
                listOf(cleaned).filter { it.isNotBlank() }
            }
        }.distinctBy { it.lowercase() }
        
        // Drop "unmarked" entries only when at least one real mark remains
        val unmarkedRegex = Regex("""^(unmarkiert|unmarked|ohne\s)""", RegexOption.IGNORE_CASE)
        // If every entry is an "unmarked" one, the list is kept as is so the card still shows that
        // the piece is unmarked.
        if (collected.any { !unmarkedRegex.containsMatchIn(it) }) {
            collected.filterNot { unmarkedRegex.containsMatchIn(it) }
        } else {
            collected
        }
    }
    
    val rarityStr = stripExternalReferences(activeVariant.rarityNote).trim()
    
    // Distinguishing features parsing
    val featuresClean = remember(activeVariant.id, activeVariant.distinguishingFeatures, isGerman) {
        val raw = activeVariant.distinguishingFeatures ?: emptyList()
        raw.mapNotNull { featureStr ->
            val trimmed = featureStr.trim()
            val isJsonLike = trimmed.startsWith("{")
            val extracted = if (isJsonLike && trimmed.contains("feature")) {
                val key = if (isGerman) "feature" else "feature_en"
                // German reads "feature" and English prefers "feature_en", falling back to
                // "feature". With no match the whole raw string is kept.
                val match = Regex("""\"$key\"\s*:\s*\"([^\"]+)\"""").find(trimmed)
                    ?: Regex("""\"feature\"\s*:\s*\"([^\"]+)\"""").find(trimmed)
                match?.groupValues?.get(1) ?: trimmed
            } else {
                trimmed
            }
            // A leading "[PUNZE]" tag is removed in any letter case.
            val cleaned = stripExternalReferences(extracted)
                .replace(Regex("^\\[PUNZE]\\s*", RegexOption.IGNORE_CASE), "")
                .trim()
            cleaned.takeIf { it.isNotBlank() }
        }
    }
    
    val fakeNotesDe = if (isGerman) activeVariant.fakeNotesDe ?: activeVariant.fakeNotes else activeVariant.fakeNotesEn ?: activeVariant.fakeNotes
    val rawNote = stripExternalReferences(fakeNotesDe).trim()
    // The note is kept only if it has at least 20 characters and does not hold a ")" without any
    // "(". A 25-character note containing only ")" is dropped.
    val variantNote = if (rawNote.length >= 20 && (!rawNote.contains(")") || rawNote.contains("("))) rawNote else ""

    // The glossary is recomputed only when one of these keys changes.
    val glossaryEntries = remember(
        makerGroup.slug,
        activeVariant.id,
        mat,
        pin,
        hingeStr,
        catchStr,
        featuresClean
    ) {
        findMatchingGlossaryTermsAndroid(
            listOf(
                makerGroup.name,
                makerGroup.location,
                activeVariant.makerName,
                activeVariant.variantName,
                mat,
                pin,
                hingeStr,
                catchStr,
            ) + featuresClean
        )
    }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        EncyclopediaCard(
            if (isGerman) "Spezifikationen" else "Specifications",
            Icons.Default.Tune,
            oliveAccent, cardBg, borderColor
        ) {
            makerSpecificationsBody(
                isGerman,
                dim,
                textColor,
                wt,
                mat,
                award,
                pin,
                isHingeDup,
                hingeStr,
                catchStr,
                marksClean,
                rarityStr,
                this
            )
        }

        // Key Features & Checkpoints Card
        if (featuresClean.isNotEmpty() || variantNote.isNotBlank()) {
            // Gold marks an original variant outside the "fake_type" category. Everything else
            // gets red.
            val isOriginal = activeVariant.isOriginal && makerGroup.makerCategory != "fake_type"
            val accent = if (isOriginal) Color(0xFFD4AF37) else Color(0xFFEF5350)
            EncyclopediaCard(
                if (isGerman) "Besonderheiten & Prüfmerkmale" else "Key Features & Checkpoints",
                Icons.Default.Verified,
                accent, cardBg, borderColor
            ) {
                makerSpecificationsChecks(
                    featuresClean,
                    variantNote,
                    isOriginal,
                    accent,
                    oliveAccent,
                    textColor,
                    isGerman,
                    this
                )
            }
        }

        if (glossaryEntries.isNotEmpty()) {
            CollectorGlossaryCardAndroid(
                entries = glossaryEntries,
                isGerman = isGerman,
                scopeKey = "${makerGroup.slug}-${activeVariant.id}",
                accent = Color(0xFFD4AF37),
                cardBg = cardBg,
                borderColor = borderColor,
                textColor = textColor,
                mutedColor = textColor.copy(alpha = 0.65f),
            )
        }
    }
}
