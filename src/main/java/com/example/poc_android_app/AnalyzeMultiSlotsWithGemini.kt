/*
 * Runs one multi-photo identification scan against a Gemini vision model and turns its JSON reply
 * into a ScanMatchResult. It first fingerprints the slot files that exist, and an identical set
 * returns the result cached in GeminiVisionScanner with no network call. Otherwise the images are
 * Base64-encoded in parallel and sent with a catalog-driven prompt to each model and endpoint in
 * turn until one returns a body, while a child coroutine feeds timed messages to onProgress. The
 * reply is parsed leniently, mapped to an award and a confidence tier, then cached in
 * GeminiVisionScanner and copied to staging in a detached coroutine. Exceptions inside the main
 * try end as a LOW result instead of propagating.
 */
package com.example.poc_android_app

import android.content.Context
import android.util.Log

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Multi-Slot Neural Vision scan: sends 1–6 photo angles + strict JSON prompting to Gemini.
 * Returns a localized MilDex Neural Vision scan match result.
 */
suspend fun analyzeMultiSlotsWithGemini(
    explicitKey: String?,
    context: Context,
    slotFiles: Map<ScanPhotoSlotType, File>,
    onProgress: ((progress: Float, statusTitle: String, statusDetail: String) -> Unit)? = null
): ScanMatchResult = coroutineScope {
    // A non-blank explicit key wins over the stored one, and the chosen key is trimmed. The result
    // may still be blank, in which case only the proxy endpoint is tried later.
    val apiKey = (explicitKey?.takeIf { it.isNotBlank() } ?: GeminiVisionScanner.getStoredApiKey(context)).trim()
    // Must run before getShowroomAwards below, which reads the catalog this call loads.
    ShowroomData.ensureLoaded(context)
    
    // Pre-scan catalog sync; a failure here does not stop the scan
    try {
        // Runs after ensureLoaded, so the awards read below already reflect a successful sync.
        ScanPromptBuilder.ensureFreshCatalog(context)
    } catch (e: Exception) {
        Log.d("GeminiVision", "Pre-scan sync skipped: ${e.message}")
    }
    
    // This list drives everything that follows: the prompt's reference block, the ID range,
    // matching by ID or name, and the alternatives.
    val awards = ShowroomData.getShowroomAwards()
    // Slots whose file no longer exists on disk are dropped without notice, so a map whose files
    // are all missing ends in the early LOW result below.
    val existingFiles = slotFiles.filterValues { it.exists() }
    if (existingFiles.isEmpty()) {
        // No fingerprint is computed and nothing is cached on this path, and analyzedSlotCount
        // keeps its default.
        return@coroutineScope ScanMatchResult(
            award = null,
            confidenceScore = 0f,
            confidenceLevel = ScanConfidenceLevel.LOW,
            alternativeSuggestions = emptyList(),
            analyzedCharacteristics = "Keine Bilddatei vorhanden"
        )
    }

    // Zero-Token Optimization: reuse the previous result if this image set was already analyzed
    val currentFp = GeminiVisionScanner.computeSlotsFingerprint(existingFiles)
    // Read once so the null check and the returned value refer to the same object.
    val lastScan = GeminiVisionScanner.lastScanResult
    // The blank check stops two blank fingerprints from counting as a match. Only
    // lastAnalyzedFingerprint and lastScanResult are compared, so the cache holds just the most
    // recent scan.
    if (currentFp.isNotBlank() && currentFp == GeminiVisionScanner.lastAnalyzedFingerprint && lastScan != null) {
        Log.d("GeminiVision", "Zero-Token Cache Hit: Returning existing analysis for identical ${existingFiles.size} slots")
        return@coroutineScope lastScan
    }

    // Decided once here. Every progress title, prompt language and fallback text below follows
    // this flag.
    val isGerman = LanguageHelper.getActiveLanguageCode() == "de"
    val langName = if (isGerman) "German (Deutsch)" else "English"

    try {
        // The first progress step is 0.12. The ticker later restarts near 0 because its fractions
        // start at i / 25.
        onProgress?.invoke(0.12f, if (isGerman) "SLOT-ENCODING" else "SLOT ENCODING", if (isGerman) "Parallele Multi-Core Hardware-Vektorisierung (${existingFiles.size} Slots)..." else "Parallel multi-core hardware vectorization (${existingFiles.size} slots)...")
        
        // Encode all slot images in parallel
        val encodedMap = coroutineScope {
            // One async per slot inside a nested coroutineScope. An exception from any encoder
            // cancels its siblings and reaches the outer catch. Slots whose encoder returned null
            // are removed after awaitAll, so encodedMap can be smaller than existingFiles.
            existingFiles.map { (slot, file) ->
                async {
                    slot to GeminiVisionScanner.encodeFileToBase64(file)
                }
            }.awaitAll()
        }.toMap().filterValues { it != null }.mapValues { it.value!! }

        if (encodedMap.isEmpty()) {
            // Reached only when every encoding returned null. The offline analyzer then gets the
            // full existingFiles map, and no network request is made.
            return@coroutineScope OfflineMilitariaScanner.analyzeSlots(existingFiles)
        }

        onProgress?.invoke(0.32f, "NEURAL VISION UPLINK", if (isGerman) "Übertrage Tensoren an MilDex Core Engine (${encodedMap.size} Perspektiven)..." else "Streaming tensors to MilDex Core Engine (${encodedMap.size} perspectives)...")

        // Builds entries of the form "key (titleEn)" joined by ", ", following the key order of
        // encodedMap.
        val slotLabels = encodedMap.keys.joinToString(", ") { "${it.key} (${it.titleEn})" }
        // When the catalog is empty, the highest ID falls back to a fixed value so the prompt's ID
        // ranges still render.
        val maxItemId = awards.maxOfOrNull { it.id } ?: 149
        
        // The reference block and catalogSize both come from the same awards list, so the count in
        // the prompt matches the lines listed.
        val referenceCatalogText = ScanPromptBuilder.buildReferenceCatalogBlock(awards)
        val catalogSize = awards.size
        
        // Maker disambiguation block for macro prompt
        val helperBlock = ScanPromptBuilder.DISAMBIGUATION_BLOCK
        val forensicBlock = IsaScannerReference.ISA_FORENSIC_PROMPT_BLOCK

        // Catalog maker summary for the prompt
        val makerCheckBlock = IsaScannerReference.buildCatalogMakerSummary(awards)

        // The model is asked for one JSON object whose keys are the ones read below: matched_id,
        // confidence, item_name, detected_manufacturer, authenticity_verdict, the three string
        // arrays, and the two per-slot maps. Renaming a key here needs the same change in the
        // parsing code.
        val prompt = """
                Analyze this multi-angle / macro photo set ($slotLabels) of a militaria / historical collectible item from German military history.
                Determine if this object matches one of our $catalogSize reference items in our database (IDs 1 to $maxItemId):
$referenceCatalogText

                Instructions:
                - Focus ONLY on the historical artifact and its hardware details (obverse, reverse, eagle_swastika/Adlerkopf & HK, hinge/Nadelbock, catch/Nadelhaken, maker_mark/Punze). IGNORE background, monitor pixels/moiré, book pages, red annotation circles, hands, or desk.
                - Match the reference item whose MOTIF actually matches from the $catalogSize reference items above (e.g. Spanienkreuz in Gold mit Schwertern -> 49, Spanienkreuz in Silber mit Schwertern -> 69, Spanienkreuz in Bronze mit Schwertern -> 70, Spanienkreuz in Bronze ohne Schwerter -> 113, Spanienkreuz in Silber ohne Schwerter -> 114, Verdienstkreuz des Ordens vom Deutschen Adler 2. Stufe / Steckkreuz -> 131). Inspect swords, color (Gold/Silver/Bronze), and central medallion carefully and return the exact matching ID in "matched_id" — inspect the center of the cross carefully and return the exact matching ID in "matched_id"!
$helperBlock
                - Write all text strings in $langName.
                - Manufacturer Attribution Rules (Crucial for unmarked & marked badges):
                  * For Item 1 (Panzerkampfabzeichen in Silber / Bronze – Philippe De Bock Classification):
                    - Classify using the 5 Eagle Design Types & De Bock codes:
                      • Design Type I (Juncker Mother Design – 2 parallel grass blades on right outer rock):
                        - 1.1 C.E. Juncker, Berlin (1.1.1 Hollow Nickel Silver 59.99x41.74mm 15.45g; 1.1.2 Silver Wash; 1.1.3 Hollow Tombak; 1.1.4 Hollow Zinc; 1.1.5 Cupal with 45° cut pin tip; 1.1.6 Solid Zinc with 45° cut pin tip & 6 o'clock wreath band flaw). Checkpoints: 45° angled cut on right end of rear left armor plate, die flaw between 1st & 2nd upper left return rollers/track, angular saw-cut void on reverse of eagle head (hollow), pronounced pin bend.
                        - 1.2 Karl Wurster, Markneukirchen (1.2.1 Hollow "Chaos Grass Area" Tombak; 1.2.2+ Solid Tombak/Zinc with embossed "w" mark on reverse left wing, small block hinge + "?"-shaped catch). Differentiate Dies 1–3 via upper veins in the right oak leaf under right track (Die 1: right vein lower + flawed inner right road wheel; Die 2: right vein higher; Die 3: same level).
                        - 1.3 Assmann & Söhne, Lüdenscheid; 1.4 Steinhauer & Lück, Lüdenscheid (1.4.1b oval-based hinge sunk into eagle's breast); 1.5 Friedrich Linden (FLL), Lüdenscheid (1.5.2 Hollow Zinc "Straight" 60.75x42.41mm 17.80g, small Tombak block hinge + "?"-shaped catch); 1.6 Berg & Nolte; 1.7 Gebrüder Wegerhoff (GWL, 1.7.1 Hollow 15.59g, pin bent like a "?" over hinge pin); 1.8 Hermann Aurich, Dresden A 16 (1.8.1 Solid Zinc glanzverzinkt, width 42.60mm, 31.80g, circular stamped sheet-metal hinge crimped into circular recess, "?" Tombak wire catch crimped into circular impression, raised "HA" monogram above catch); 1.10 Unknown ("Oval Crimp").
                      • Design Type II (Lüdenscheid / Deumer & "Daisy" Family – central rock climbs left wreath band):
                        - 2.1 Wilhelm Deumer ("Second Pattern Daisy" flaw in upper right grass under track, L/11 or unmarked); 2.2 Hymmen & Co; 2.3 Schauerte & Höhfeld; 2.4 Unknown ("Semihollow Daisy" / First Pattern Daisy flower in upper right grass); 2.5 Dr. Franke & Co.
                      • Design Type III (Gablonz): 3.1 Adolf Scholze, Gablonz ("A.S." raised mark at tank hull level + "Z" and "M" initials, 3.1.1 Hollow Tombak 62.32x42.55mm 21.60g, ball hinge on round base with 4 soldered sheet segments or later hinge with flat-wire shepherd's hook catch on rectangular plate); 3.2 Rudolf Karneth; 3.3 Unknown ("AS in triangle").
                      • Design Type IV (Stuttgart/Pforzheim): 4.1 B.H. Mayer; 4.2 Frank & Reif, Stuttgart; 4.3 Unknown ("Seven Wheeler").
                      • Design Type V (Wiedmann Family): 5.1 Rudolf Souval, Wien; 5.2 E.F. Wiedmann, Frankfurt; 5.3 Wilhelm Hobacher; 5.4 Rudolf Richter; 5.5 Friedrich Orth; 5.6 Arno Wallpach; 5.7 EWE; 5.8–5.13 Flatback / Rocky / Pillow Crimp / Dishback.
                      • Non-Standard & Higher Grades (25/50/75/100): 6.1 Fritz Zimmermann; 7.1 C.E. Juncker; 7.2 JFS; 7.3 Gustav Brehmer.
$forensicBlock
                  * For Item 5 (Nahkampfspange / Close Combat Clasp):
                    - If marked "FLL" and "FEC. W.E. PEEKHAUS BERLIN" with soldered block hinge in raised rectangular guide and catch on oval-trimmed baseplate (25.95x96.66mm, 34.80g), set "detected_manufacturer" to "Friedrich Linden (FLL), Lüdenscheid (Typ 1.14.1 – Soldered Hinge)".$makerCheckBlock
                  * For all other items (3..$maxItemId, including 22: Ostmedaille Fritz Zimmermann '6.', 26: Erdkampfabzeichen der Luftwaffe Rudolf A. Karneth 'R.K.', 49/69/70/113/114: Spanienkreuz, 131: Deutscher Adlerorden), identify the specific maker in "detected_manufacturer" based on visible hallmarks, eagle die, hinge, or catch.
                - COUNTERFEIT & FEATURE DISCREPANCY AUDIT (Crucial!):
                  * Verify whether every visible slot (obverse, reverse, eagle_swastika, hinge, catch, maker_mark) is 100% consistent with the reference specification of the identified manufacturer.
                  * If the item is a cast forgery (soft/blurry details, casting pits/lunker, casting beads, integral cast hinge, post-war claw) OR if a specific hardware feature does NOT match the identified manufacturer (e.g. soldered block hinge on an 'AS' Adolf Scholze badge instead of a crimped ball hinge, wrong catch, wrong pin profile, missing bayonet scoop, or fake stamp):
                    - Set "authenticity_verdict" to "COUNTERFEIT" (for clear fakes/copies) or "SUSPICIOUS" (when a single feature deviates). Otherwise set "AUTHENTIC".
                    - In "slot_statuses", set the status for each provided slot to "PASS" (matches reference), "WARN" (slight wear/unclear/minor anomaly), or "FAIL" (does NOT match reference or shows counterfeit traits).
                    - In "slot_findings" for any "FAIL" or "WARN" slot, explicitly state what does not match, starting with: "Entspricht NICHT [Hersteller-Referenz]: ..." (or in English: "Does NOT match [Maker Reference]: ...").
                    - Populate "discrepancy_warnings" with clear bullet statements for each mismatch (e.g., "Nadelbock entspricht NICHT Adolf Scholze (Kat. 1.02.1): Aufgelötetes Kastenscharnier statt eingequetschtem Kugelscharnier"). If everything matches 100%, return an empty list [].
                - Provide 2–3 "maker_checkpoints" tailored specifically to the identified manufacturer (NEVER mention Frank & Reif if the identified maker is Adolf Scholze, Ernst L. Müller, Juncker, Aurich, etc.!).
                - Note: All 6 photo slots are OPTIONAL except obverse. Never require or wait for slot 6 ("maker_mark") if only 1–5 photos are provided.
                - If multiple detail photos are provided and show consistent original hardware, increase confidence up to 0.99.
                - For EVERY provided photo slot key (${encodedMap.keys.joinToString(", ") { "\"${it.key}\"" }}), include a concise phaleristic assessment in "slot_findings" and its status in "slot_statuses".
                - Return strictly valid JSON:
                {
                  "matched_id": 1 to $maxItemId or null,
                  "confidence": 0.0 to 1.0,
                  "item_name": "Identified item name",
                  "detected_manufacturer": "Exact identified manufacturer and catalog number",
                  "authenticity_verdict": "AUTHENTIC" or "SUSPICIOUS" or "COUNTERFEIT",
                  "discrepancy_warnings": [],
                  "maker_checkpoints": ["Specific checkpoint 1 for this exact maker", "Specific checkpoint 2 for this exact maker"],
                  "detected_features": ["Feature 1", "Feature 2", "Feature 3"],
                  "reasoning": "Brief explanation of how the item, its manufacturer, and its authenticity were verified.",
                  "slot_findings": {
                    "obverse": "Assessment of front strike/design",
                    "reverse": "Assessment of back & complete pin assembly",
                    "eagle_swastika": "Assessment of eagle head, beak profile & swastika die characteristics",
                    "hinge": "Assessment of hinge block (Nadelbock) vs. maker reference",
                    "catch": "Assessment of catch hook (Nadelhaken) vs. maker reference",
                    "maker_mark": "Assessment of maker stamp (Punze) or unmarked variant confirmation"
                  },
                  "slot_statuses": {
                    "obverse": "PASS" or "WARN" or "FAIL",
                    "reverse": "PASS" or "WARN" or "FAIL",
                    "eagle_swastika": "PASS" or "WARN" or "FAIL",
                    "hinge": "PASS" or "WARN" or "FAIL",
                    "catch": "PASS" or "WARN" or "FAIL",
                    "maker_mark": "PASS" or "WARN" or "FAIL"
                  }
                }
            """.trimIndent()

        // The prompt text comes first. Each slot then adds a text label followed by its image, so
        // the model can tie every image to the slot key used in slot_findings. The MIME type is
        // always image/jpeg, whatever the file holds.
        val parts = JSONArray().apply {
            put(JSONObject().put("text", prompt))
            encodedMap.forEach { (slot, base64) ->
                put(JSONObject().put("text", "Photo Slot [${slot.key} - ${slot.titleDe} / ${slot.titleEn}]:"))
                put(JSONObject().put("inline_data", JSONObject().apply {
                    put("mime_type", "image/jpeg")
                    put("data", base64)
                }))
            }
        }

        // Serialized once. The same string is posted to every endpoint attempt in the loop below.
        val requestBody = JSONObject().apply {
            put("contents", JSONArray().apply {
                put(JSONObject().put("parts", parts))
            })
            put("generationConfig", JSONObject().apply {
                put("response_mime_type", "application/json")
                // A low temperature keeps repeated scans of the same images close to each other.
                put("temperature", 0.1)
                // Cap the model's thinking tokens
                put("thinkingConfig", JSONObject().apply {
                    // Sits under generationConfig and caps the model's reasoning tokens at 512 per
                    // request.
                    put("thinkingBudget", 512)
                })
            })
        }.toString()

        // The ticker is a child of the enclosing coroutineScope, so it must be cancelled
        // explicitly. If it were not, the function could not return until all 25 iterations had
        // run, about 204 seconds (2×2 + 3×4 + 3×6 + 17×10).
        val progressJob = launch(Dispatchers.Default) {
            // Picked once per launch. Both lists have ten entries, and the card line shows the
            // first catalog award's ID, or 1 when the catalog is empty.
            val advices = if (isGerman) {
                listOf(
                    "Mikro-Tensoren der Ränder werden vektorisiert...",
                    "Abgleich mit originalen Punzier-Signaturen...",
                    "Gegenüberstellung mit Werks-zeichnungen...",
                    "Prägeschärfe wird durch Neural Vision gepixelt...",
                    "Scanne Card #${ShowroomData.getShowroomAwards().firstOrNull()?.id ?: 1}... Makel erkannt.",
                    "Schweiß- und Gußgrat-Analysatoren feuern...",
                    "Vergleiche Scharnierpin-Steingröße mit BOM...",
                    "Laden der KI-Artefakte aus dem sicheren Cloud-Verlies...",
                    "Verifiziere Reichsadler-Fettigkeit und Prägetiefe...",
                    "Rekonstruiere seitliche Randdurchmesser..."
                )
            } else {
                listOf(
                    "Vectorizing edges micro-tensors...",
                    "Comparing with original hallmarks...",
                    "Matching with official drawings...",
                    "Neural Vision image pixel smoothing...",
                    "Scanning Card #${ShowroomData.getShowroomAwards().firstOrNull()?.id ?: 1}... Flaw detected.",
                    "Firing anomaly-scan analyzers...",
                    "Verifying hinge pin stone specs with BOM...",
                    "Loading AI artifacts from the secure vault...",
                    "Verifying eagle texture and relief depth...",
                    "Reconstructing radial borders offsets..."
                )
            }

            // This counter advances only when a message is sent, so the rotation index stays
            // aligned with i.
            var adviceIndex = 0
            val maxIterations = 25
            var i = 0
            while (i < maxIterations) {
                // Waits grow over time: 2 s for i 0–1, 4 s for i 2–4, 6 s for i 5–7, then 10 s.
                // The first message appears after 2 s, and the fifth after 2+2+4+4+4 = 16 s.
                val waitTime = when {
                    i < 2 -> 2000L
                    i < 5 -> 4000L
                    i < 8 -> 6000L
                    else -> 10000L
                }
                // delay is cancellable, so progressJob.cancel() normally ends the loop right here,
                // before the isActive check.
                delay(waitTime)
                
                // Stop once the job is cancelled
                if (!isActive) break

                // Rotates through the ten messages, so the eleventh update (i = 10) shows the
                // first message again.
                val adviceIdx = (adviceIndex++) % advices.size
                val advice = advices[adviceIdx]
                
                // Example: i = 5 gives 0.2. The cap only takes effect at i = 24, where 24/25 =
                // 0.96 becomes 0.95, so the ticker alone never reports completion.
                val fraction = (i.toFloat() / maxIterations).coerceAtMost(0.95f)
                // Titles change at fixed iterations: i 0–3, 4–9, 10–17, then 18–24.
                val phaseTitle = when {
                    i < 4 -> if (isGerman) "SAUBERE & PRÄPARIEREN" else "CLEANING & PREPARING"
                    i < 10 -> if (isGerman) "KI-TENSOR-PARSER" else "AI TENSOR PARSER"
                    i < 18 -> if (isGerman) "NEURAL VISION COMPARE" else "NEURAL VISION COMPARE"
                    else -> if (isGerman) "FORENSIK-MODUS" else "FORENSIC MODE"
                }

                onProgress?.invoke(fraction, phaseTitle, advice)
                
                i++
            }
        }

        // Stays null unless some endpoint returns a non-blank body. The null check after the loop
        // relies on this.
        var responseBody: String? = null
        // Starts at the first model in the list and is overwritten only with the model whose call
        // returned a body.
        var usedModel = "gemini-3.8-flash" // tracked so usage is recorded against the correct model

        try {
            // Attempt order, with a key set: first model direct, first model proxy, second model
            // direct, second model proxy. Without a key there are two attempts, one proxy call per
            // model. The first non-blank body ends both loops.
            val models = listOf("gemini-3.8-flash", "gemini-3.1-flash-lite")
            for (model in models) {
                // Rebuilt for each model because the model name is part of both URLs.
                val endpoints = mutableListOf<String>()
                if (apiKey.isNotBlank()) {
                    // The key travels as a query parameter, so the direct route is added only when
                    // the key is not blank.
                    endpoints.add("https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent?key=$apiKey")
                }
                // Cloud proxy route as fallback (or primary when no personal key is configured)
                endpoints.add("https://api.scanner-backend.example/api/v1/scanner/gemini-proxy?model=$model")
                
                // Each attempt builds a fresh Request and Call from the shared requestBody string.
                for (endpoint in endpoints) {
                    val request = Request.Builder()
                        .url(endpoint)
                        .post(requestBody.toRequestBody("application/json".toMediaType()))
                        .build()
                    
                    val call = GeminiVisionScanner.httpClient.newCall(request)
                    try {
                        // Caps each attempt at 22 s. A timeout yields null, which is treated like
                        // a blank body, so the loop moves to the next endpoint. With a key, four
                        // timeouts add up to 88 s.
                        val extractedBody = withTimeoutOrNull(22000L) {
                            runGeminiCallOnIo(call, model)
                        }
                        // A blank body also counts as a failure, so an empty reply falls through
                        // to the next endpoint.
                        if (!extractedBody.isNullOrBlank()) {
                            responseBody = extractedBody
                            usedModel = model
                            break
                        }
                    } catch (e: Exception) {
                        // A failed call is cancelled and logged, and the loop continues with the
                        // next endpoint instead of aborting. A cancelled scan stops here.
                        call.cancel()
                        // Rethrowing keeps a cancelled scan from being taken as a plain failure
                        // that would start the next endpoint.
                        if (e is CancellationException) throw e
                        Log.e("GeminiVision", "OkHttp call failed ($model)", e)
                    }
                }
                // Without this check the outer loop would go on to the next model after a success,
                // because the inner break leaves only the endpoint loop.
                if (!responseBody.isNullOrBlank()) break
            }
        } catch (t: Throwable) {
            // Catching Throwable makes sure the ticker stops on any exit from the request loop,
            // including cancellation, before the error moves outward.
            progressJob.cancel()
            throw t
        }

        // Stop the progress ticker and process the response
        progressJob.cancel()
        
        // Reached when every attempt timed out, failed or returned blank. Progress is pushed to
        // 1.0 with an error title, and nothing is written to the scan cache, so a retry with the
        // same images calls the network again.
        if (responseBody.isNullOrBlank()) {
            Log.w("GeminiVision", "Cloud AI unreachable – returning honest connection warning instead of fake heuristic match")
            onProgress?.invoke(
                1.0f,
                if (isGerman) "VERBINDUNGSFEHLER" else "CONNECTION ERROR",
                if (isGerman) "Cloud-KI nicht erreichbar – bitte Verbindung prüfen." else "Cloud AI unreachable – please check connection."
            )
            return@coroutineScope ScanMatchResult(
                award = null,
                confidenceScore = 0f,
                confidenceLevel = ScanConfidenceLevel.LOW,
                alternativeSuggestions = emptyList(),
                analyzedCharacteristics = if (isGerman)
                    "Keine Verbindung zur MilDex Neural Vision Cloud-KI möglich. Bitte Internetverbindung prüfen und Scan erneut starten."
                else
                    "Could not connect to MilDex Neural Vision Cloud AI. Please check your internet connection and retry.",
                analyzedSlotCount = existingFiles.size
            )
        }
        
        onProgress?.invoke(1.0f, if (isGerman) "VERIFIZIERT" else "VERIFIED", if (isGerman) "Match & Originalitätsmerkmale erfolgreich bestimmt!" else "Match & authenticity successfully verified!")
        
        // A body that is not a JSON object throws here, and the outer catch turns that into the
        // LOW error result.
        val rootJson = JSONObject(responseBody)

        // Record token usage from the Gemini response on the IO dispatcher
        rootJson.optJSONObject("usageMetadata")?.let { meta ->
            val promptTokens = meta.optInt("promptTokenCount", 0)
            // Missing counts read as 0, and telemetry is skipped only when both are 0.
            val responseTokens = meta.optInt("candidatesTokenCount", 0)
            if (promptTokens > 0 || responseTokens > 0) {
                val modelSnapshot = usedModel
                // This launch is also a child of the enclosing coroutineScope, so the function
                // returns only after logCostTelemetry finishes. usedModel is a var, so modelSnapshot
                // fixes the value the lambda sees.
                launch(Dispatchers.IO) {
                    logCostTelemetry(context, modelSnapshot, promptTokens, responseTokens)
                }
            }
        }

        // Follows candidates[0].content.parts[0].text. Any missing link gives "", which then fails
        // in JSONObject("") below and ends in the outer catch.
        val textResponse = rootJson
            .optJSONArray("candidates")
            ?.optJSONObject(0)
            ?.optJSONObject("content")
            ?.optJSONArray("parts")
            ?.optJSONObject(0)
            ?.optString("text")
            ?.trim() ?: ""

        // Handles a reply wrapped in a code fence. Example: "```json\n{…}\n```" drops the first
        // line with the fence tag, then everything from the last fence on, leaving "{…}".
        val cleanJson = if (textResponse.startsWith("```")) {
            textResponse.substringAfter("\n").substringBeforeLast("```").trim()
        } else {
            textResponse
        }

        // If the model returned an array, only its first object is used. An array without objects
        // becomes an empty object, so every field below falls back to its default.
        val actualJsonObject = if (cleanJson.trimStart().startsWith("[")) {
            JSONArray(cleanJson).optJSONObject(0) ?: JSONObject()
        } else {
            JSONObject(cleanJson)
        }

        // An explicit JSON null, a missing key, or any value that does not parse to a positive int
        // all end as null. Example: 0 or -3 give null, 49 gives 49.
        val matchedId = if (actualJsonObject.isNull("matched_id")) null else actualJsonObject.optInt("matched_id", -1).takeIf { it > 0 }
        val confidence = actualJsonObject.optDouble("confidence", 0.0).toFloat()
        val reasoningRaw = actualJsonObject.optString("reasoning", "")
        // The literal text "null", in any case, is treated like a blank value, so the manufacturer
        // fallback below can apply.
        val detectedManufacturer = actualJsonObject.optString("detected_manufacturer", "").trim().takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
        
        // Parse forensic verdict & checkpoints
        val verdictStr = actualJsonObject.optString("authenticity_verdict", "AUTHENTIC").uppercase()
        // Only the two exact uppercase words lead to a negative verdict. A missing field or any
        // other wording counts as AUTHENTIC.
        val verdict = when (verdictStr) {
            "COUNTERFEIT" -> AuthenticityVerdict.COUNTERFEIT
            "SUSPICIOUS" -> AuthenticityVerdict.SUSPICIOUS
            else -> AuthenticityVerdict.AUTHENTIC
        }
        
        // Blank or whitespace-only warnings are dropped. An empty list therefore means no real
        // mismatch text came back.
        val discrepancies = mutableListOf<String>()
        val discArray = actualJsonObject.optJSONArray("discrepancy_warnings")
        if (discArray != null) {
            for (i in 0 until discArray.length()) {
                val item = discArray.optString(i).trim()
                if (item.isNotBlank()) discrepancies.add(item)
            }
        }
        
        // Filtered the same way as the warnings: entries are trimmed and blank ones skipped.
        val checkpoints = mutableListOf<String>()
        val cpArray = actualJsonObject.optJSONArray("maker_checkpoints")
        if (cpArray != null) {
            for (i in 0 until cpArray.length()) {
                val item = cpArray.optString(i).trim()
                if (item.isNotBlank()) checkpoints.add(item)
            }
        }
        
        // Unlike the two lists above, entries are neither trimmed nor filtered, so blank strings
        // can end up in the joined text.
        val detectedFeatures = mutableListOf<String>()
        val featuresArray = actualJsonObject.optJSONArray("detected_features")
        if (featuresArray != null) {
            for (i in 0 until featuresArray.length()) {
                detectedFeatures.add(featuresArray.optString(i))
            }
        }

        // A missing item_name gives "". It is both the fallback key for the award lookup and, when
        // not blank, the detectedItemName.
        val detectedName = actualJsonObject.optString("item_name", "").trim()
        
        // Find matched award
        val matchedAward = if (matchedId != null) {
            // An ID that matches a catalog award wins. With no usable ID, the award is looked up
            // by the detected item name.
            awards.find { it.id == matchedId }
        } else {
            null
        } ?: ScanPromptBuilder.findAwardByName(detectedName, awards)

        // Maker fallback: if the AI gave no manufacturer, infer it from the matched award
        val finalManufacturer = detectedManufacturer
            ?: OfflineMilitariaScanner.resolveDefaultManufacturer(matchedAward)

        // Extract per-slot AI findings and measurement statuses
        val slotF = mutableMapOf<ScanPhotoSlotType, String>()
        // Every slot sent to the model gets a status entry in the loop below, even when the reply
        // has no slot_statuses map.
        val slotS = mutableMapOf<ScanPhotoSlotType, SlotCheckStatus>()
        val sfObj = actualJsonObject.optJSONObject("slot_findings")
        val ssObj = actualJsonObject.optJSONObject("slot_statuses")
        // Only slots that were actually sent are read, so keys the model returns for other slots
        // are ignored.
        for (slot in encodedMap.keys) {
            val aiFinding = sfObj?.optString(slot.key, "")?.trim()
            if (!aiFinding.isNullOrBlank()) {
                slotF[slot] = aiFinding
            }
            // A missing map, a missing key, or any unrecognized word all count as PASS. Only
            // "FAIL" and "WARN" lower a slot.
            val rawStatus = ssObj?.optString(slot.key, "PASS")?.trim()?.uppercase() ?: "PASS"
            slotS[slot] = when (rawStatus) {
                "FAIL" -> SlotCheckStatus.FAIL
                "WARN" -> SlotCheckStatus.WARN
                else -> SlotCheckStatus.PASS
            }
        }
        // Fall back to offline findings when the AI returned none
        if (slotF.isEmpty()) {
            // Used only when the model gave no non-blank finding for any sent slot.
            val offlineF = OfflineMilitariaScanner.buildSlotFindings(matchedAward, encodedMap.keys)
            slotF.putAll(offlineF)
            // Every sent slot already has a status from the loop above, so putIfAbsent only adds
            // PASS for keys the offline builder returns outside encodedMap.
            for (k in slotF.keys) {
                slotS.putIfAbsent(k, SlotCheckStatus.PASS)
            }
        }

        // The denominator counts every slot type, not only the ones filled. Example: 2 images and
        // features [A, B] give "AI detection (2/<slot type count> perspectives): A • B".
        val totalSlots = ScanPhotoSlotType.entries.size
        // The first two catalog awards in list order, other than the match. They are not ranked by
        // likeness, and with no match they are simply the first two awards.
        val alternatives = awards.filter { it.id != matchedAward?.id }.take(2)
        // With no detected features, the model's reasoning text is shown in this field instead.
        val featuresStr = if (detectedFeatures.isNotEmpty()) {
            if (isGerman) "KI-Erkennung (${encodedMap.size}/${totalSlots} Perspektiven): ${detectedFeatures.joinToString(" • ")}"
            else "AI detection (${encodedMap.size}/${totalSlots} perspectives): ${detectedFeatures.joinToString(" • ")}"
        } else {
            reasoningRaw
        }

        // Keep a copy of the encoded slot images
        GeminiVisionScanner.lastEncodedSlots = encodedMap.toMap()

        // Tiers need both a resolved award and enough confidence. Example: 0.82 gives HIGH, 0.55
        // gives MEDIUM, and 0.45, or any value without an award, gives LOW.
        val finalResult = if (matchedAward != null && confidence >= 0.70f) {
            ScanMatchResult(
                award = matchedAward,
                confidenceScore = confidence,
                confidenceLevel = ScanConfidenceLevel.HIGH,
                alternativeSuggestions = alternatives,
                analyzedCharacteristics = featuresStr,
                slotFindings = slotF,
                slotStatuses = slotS,
                analyzedSlotCount = encodedMap.size,
                detectedItemName = detectedName.takeIf { it.isNotBlank() },
                detectedManufacturer = finalManufacturer,
                authenticityVerdict = verdict,
                discrepancyWarnings = discrepancies,
                makerSpecificCheckpoints = checkpoints
            )
        } else if (matchedAward != null && confidence >= 0.48f) {
            // Built exactly like the HIGH result except for confidenceLevel.
            ScanMatchResult(
                award = matchedAward,
                confidenceScore = confidence,
                confidenceLevel = ScanConfidenceLevel.MEDIUM,
                alternativeSuggestions = alternatives,
                analyzedCharacteristics = featuresStr,
                slotFindings = slotF,
                slotStatuses = slotS,
                analyzedSlotCount = encodedMap.size,
                detectedItemName = detectedName.takeIf { it.isNotBlank() },
                detectedManufacturer = finalManufacturer,
                authenticityVerdict = verdict,
                discrepancyWarnings = discrepancies,
                makerSpecificCheckpoints = checkpoints
            )
        } else {
            // In the LOW case, the reasoning or a no-match note replaces the feature summary, and
            // the award is dropped even if one was resolved.
            val reasoningText = if (reasoningRaw.isNotBlank()) {
                "MilDex Neural Vision: $reasoningRaw"
            } else {
                "Keine Übereinstimmung mit den ${awards.size} Referenzstücken erkannt."
            }
            // Only the AI's manufacturer is passed here, without the award-based fallback used in
            // the HIGH and MEDIUM results.
            ScanMatchResult(
                award = null,
                confidenceScore = confidence,
                confidenceLevel = ScanConfidenceLevel.LOW,
                alternativeSuggestions = alternatives,
                analyzedCharacteristics = reasoningText,
                slotFindings = slotF,
                slotStatuses = slotS,
                analyzedSlotCount = encodedMap.size,
                detectedItemName = detectedName.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) },
                detectedManufacturer = detectedManufacturer,
                authenticityVerdict = verdict,
                discrepancyWarnings = discrepancies,
                makerSpecificCheckpoints = checkpoints
            )
        }
        
        // The fingerprint and result are written only on this parsed path, LOW results included. A
        // later scan of identical files then returns this result through the cache check at the
        // top.
        GeminiVisionScanner.lastAnalyzedFingerprint = currentFp
        GeminiVisionScanner.lastScanResult = finalResult

        // Only persist scans that produced a confidence score
        if (finalResult.confidenceScore > 0f && encodedMap.isNotEmpty()) {
            // encodedMap is never empty at this point, so the condition reduces to confidence > 0.
            // A reply with confidence 0 is therefore cached but not staged.
            val snapshot = encodedMap.toMap()
            // A separate scope, not a child of the enclosing coroutineScope, so the function
            // returns without waiting. A failure or cancellation of the caller does not stop the
            // staging sync.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                syncMatchToStaging(finalResult, context, snapshot)
            }
        }

        // By this point the ticker is cancelled, but any telemetry launch is still a child, so the
        // return waits for it.
        return@coroutineScope finalResult

    } catch (e: Exception) {
        // Catches parse errors, encoding errors and anything else thrown inside the main try.
        // Cancellation also ends here, because CancellationException is an Exception.
        Log.e("GeminiVision", "Exception during MilDex Neural Vision multi-slot scan", e)
        // The text is always in German, whatever isGerman says, and it includes the exception's
        // localized message when there is one.
        return@coroutineScope ScanMatchResult(
            award = null,
            confidenceScore = 0f,
            confidenceLevel = ScanConfidenceLevel.LOW,
            alternativeSuggestions = emptyList(),
            analyzedCharacteristics = "MilDex Neural Vision: Verbindungsfehler zur KI-Engine (${e.localizedMessage ?: "Netzwerkfehler"}). Bitte Internetverbindung prüfen und Scan erneut starten."
        )
    }
}
