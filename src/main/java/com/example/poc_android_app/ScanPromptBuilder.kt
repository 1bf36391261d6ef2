package com.example.poc_android_app

import android.content.Context
import android.util.Log
import java.text.Normalizer
import java.util.Locale

/**
 * Shared prompt construction for scans: reference catalog with German and
 * English names, visual disambiguation rules and name-based award lookup.
 */
object ScanPromptBuilder {

    private const val TAG = "ScanPromptBuilder"
    /**
     * 10 minutes = 600,000 ms.
     */
    private const val CATALOG_MAX_AGE_MS = 10 * 60 * 1000L

    @Volatile
    private var lastCatalogSyncAt: Long = 0

    /**
     * Visual disambiguation rules for confusable item families. The model must
     * decide by observed motif, never by how frequent an item is.
     */
    val DISAMBIGUATION_BLOCK = """
        - VISUAL DISAMBIGUATION (commonly confused families – decide by motif, NOT by frequency!):
          * Luftwaffe wreath badges: look at the EAGLE POSE first.
            • Flieger-Erinnerungsabzeichen (Retired Aircrew Commemorative): eagle SITTING upright on a ROCK with FOLDED/closed wings, swastika at the base of the wreath. No spread wings!
            • Flugzeugführerabzeichen (Pilot): eagle in flight with WIDE SPREAD wings across the wreath, flying left.
            • Beobachterabzeichen (Observer): eagle perched on swastika, head turned BACK over its shoulder.
            • Gemeinsames Flugzeugführer- und Beobachterabzeichen: gold wreath + silver flying eagle.
            • Fliegerschützenabzeichen: eagle DIVING diagonally down-left (with or without lightning bolts).
            • Fallschirmschützenabzeichen: gilt eagle diving down-left; Heer version has national eagle at the top of the wreath.
            • Segelflugzeugführerabzeichen: gliding eagle with very long narrow wings.
          * If the visible object clearly matches a name in the list, use that ID even if the item is rare.
          * If none of the reference items matches the motif, return matched_id = null instead of forcing the closest ID.
    """.trimIndent()

    /**
     * Syncs the OTA catalog before scanning.
     * Skipped when the last sync is younger than CATALOG_MAX_AGE_MS.
     */
    fun ensureFreshCatalog(context: Context) {
        val now = System.currentTimeMillis()
        if (now - lastCatalogSyncAt < CATALOG_MAX_AGE_MS) return
        val synced = ShowroomData.syncOtaCatalogNow(context)
        // The timestamp is set whatever the sync returns, so the next call within the window skips
        // even after a zero result.
        lastCatalogSyncAt = now
        Log.d(TAG, "Pre-scan catalog sync: $synced awards")
    }

    private fun shortSignature(award: AwardResponse): String {
        val cat = award.categoryDe ?: award.category
        // Whitespace is collapsed and the text is cut to 140 characters, so each catalog entry
        // stays on one prompt line.
        val desc = (award.descriptionDe ?: award.description)
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(140)
        // Up to three distinct non-blank makers, joined as "A/B/C".
        val makers = award.variants
            .mapNotNull { it.makerName.takeIf(String::isNotBlank) }
            .distinct()
            .take(3)
            .joinToString("/")

        return buildString {
            append(cat)
            if (desc.isNotBlank()) append(" | ").append(desc)
            if (makers.isNotBlank()) append(" | Makers: ").append(makers)
        }
    }

    /**
     * Ready-to-insert reference block for system prompts: one line per award
     * with ID, German and English name and a short signature.
     */
    fun buildReferenceCatalogBlock(awards: List<AwardResponse>): String =
        awards.joinToString("\n") { a ->
            val de = a.nameDe ?: a.name
            val en = a.nameEn ?: a.name
            "                ${a.id}: $de ($en) — ${shortSignature(a)}"
        }

    fun normalize(s: String): String {
        // Umlauts and ß are spelled out before NFD stripping, so "Führer" becomes "fuehrer" (not
        // "fuhrer") and matches a name typed as "Fuehrer".
        val lower = s.lowercase(Locale.ROOT)
            .replace("ä", "ae")
            .replace("ö", "oe")
            .replace("ü", "ue")
            .replace("ß", "ss")
        val nfd = Normalizer.normalize(lower, Normalizer.Form.NFD)
        return nfd.replace(Regex("\\p{M}"), "")
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun compact(s: String): String =
        normalize(s).replace(" ", "")

    /**
     * Find an award by name similar to the model's item_name: exact match,
     * then substring match, then token overlap of at least 0.6.
     */
    fun findAwardByName(itemName: String, awards: List<AwardResponse>): AwardResponse? {
        if (itemName.isBlank()) return null
        // Spaces are removed so "Flieger Schützen" and "Fliegerschützen" compare equal.
        val q = compact(itemName)

        awards.firstOrNull { a ->
            listOfNotNull(a.nameDe, a.nameEn, a.name).any { compact(it) == q }
        }?.let { return it }

        // Containment is checked both ways, so a short catalog name inside a longer model answer
        // also matches. The first award in list order wins.
        awards.firstOrNull { a ->
            listOfNotNull(a.nameDe, a.nameEn, a.name).any { compact(it).let { c ->
                c.contains(q) || q.contains(c)
            } }
        }?.let { return it }

        // Short words (3 characters or fewer) are dropped, so a query made only of them returns
        // null.
        val qTokens = normalize(itemName).split(" ").filter { it.length > 3 }.toSet()
        if (qTokens.isEmpty()) return null

        // Jaccard score on the German name only (or name), using tokens longer than 3 characters.
        // Example: catalog tokens {a, b, c}, query tokens {a, b} gives 2/3 ≈ 0.67, which passes
        // 0.6. Ties keep the earlier award.
        return awards.map { a ->
            val tokens = normalize(a.nameDe ?: a.name).split(" ").filter { it.length > 3 }.toSet()
            val score = if (tokens.isEmpty()) 0.0
            else tokens.intersect(qTokens).size.toDouble() / tokens.union(qTokens).size
            a to score
        }.filter { it.second >= 0.6 }.maxByOrNull { it.second }?.first
    }
}
