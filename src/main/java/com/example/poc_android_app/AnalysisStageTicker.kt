/*
 * Emits four fixed, bilingual progress stages for a scan analysis, pausing half a second before
 * each so a progress display advances in steps. Only the award count and the encoded-slot count
 * are read from the inputs, and they are put into the stage texts.
 */
package com.example.poc_android_app

import kotlinx.coroutines.delay

class AnalysisStageTicker(
    private val isGerman: Boolean,
    private val awards: List<AwardResponse>,
    private val encodedSlots: LinkedHashMap<ScanPhotoSlotType, String>,
    private val onProgress: ((Float, String, String) -> Unit)?
) {
    suspend fun run() {
        // Each stage is progress fraction, title and detail text; the last ends at 0.96, not 1.0.
        val stages = listOf(
            Triple(0.52f, if (isGerman) "REFERENZ-ABGLEICH" else "REFERENCE MATCHING", if (isGerman) "Prüfe ${awards.size} Referenzprofile (Avers, Revers, Patina)..." else "Matching obverse, reverse & patina against ${awards.size} profiles..."),
            Triple(0.72f, if (isGerman) "HARDWARE-AUDIT" else "HARDWARE AUDIT", if (isGerman) "Makro-Audit Nadelbock, Öse & Werkzeugspuren..." else "Auditing hinge block, catch & tooling marks..."),
            Triple(0.88f, if (isGerman) "FORENSISCHE SYNTHESE" else "FORENSIC SYNTHESIS", if (isGerman) "Hardware-Konsistenzprüfung & Fälschungsausschluss..." else "Hardware consistency check & counterfeit exclusion..."),
            Triple(0.96f, if (isGerman) "FINALISIERUNG" else "FINALIZATION", if (isGerman) "Konfidenz-Audit wird abgeschlossen (${encodedSlots.size} Perspektiven)..." else "Finalizing confidence audit (${encodedSlots.size} perspectives)...")
        )
        // The 500 ms delay runs even when onProgress is null, so a run always takes about two
        // seconds unless its coroutine is cancelled.
        for ((prog, title, detail) in stages) {
            delay(500L)
            onProgress?.invoke(prog, title, detail)
        }
    }
}
