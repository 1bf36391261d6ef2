/*
 * Drives the scanner tab end to end, then tests its analysis rules on their own. The UI tests run
 * inside withScanner, which signs in, opens the tab and always closes the app afterwards. In them,
 * take clicks a slot and answers the camera with a generated JPEG, and badges counts filled slots
 * by their delete labels. The rule tests call analyzeMultiSlotsWithGemini with a fixed model
 * reply, which needs GeminiVisionScanner's HTTP client to be swapped for the duration, and they
 * call OfflineMilitariaScanner on plain one-colour pictures. fresh resets the token, the paywall
 * flag, the scanner session and FileProvider's root cache before each test.
 */
package com.example.poc_android_app

import android.graphics.Bitmap
import android.graphics.Color
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Capture per slot, analysis at the stand-in's AI proxy, community submission, demo scan; then the rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerTest {
    private val email = "scanner-${System.nanoTime()}@example.com"
    /**
     * A getter, so each use fetches the application of the test now running.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        CatalogPreferences.activeAccessToken = null
        CatalogPreferences.showPaywallModalState = false
        // Starts the scanner with no slots or result from an earlier test.
        GeminiVisionScanner.clearSession()
        // FileProvider keeps its roots per authority for the process; each Robolectric test has its own data folder.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** A camera picture: a grey table with a detailed (noisy) item in the middle. */
    private fun photo(seed: Long, w: Int = 640, h: Int = 480): ByteArray {
        // The picture is grey, with its middle half in each direction filled with seeded random
        // pixels. For 640x480 that is x 160..479 and y 120..359, and the same seed always gives
        // the same photo.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.rgb(200, 200, 200))
        val rnd = Random(seed)
        for (y in h / 4 until h * 3 / 4) for (x in w / 4 until w * 3 / 4) {
            val v = rnd.nextInt(256)
            // Green is 3/4 and blue 1/2 of red, giving brownish tones.
            bmp.setPixel(x, y, Color.rgb(v, v * 3 / 4, v / 2))
        }
        // Encoded as a JPEG at quality 90, as a camera file would be.
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /**
     * Returns the rows of one state array whose field key equals cid. A missing or JSON-null field
     * never matches.
     */
    private fun rows(kind: String, key: String, cid: String): List<JsonObject> =
        StubServer.state().getAsJsonArray(kind).map { it.asJsonObject }
            .filter { it.get(key)?.takeIf { v -> !v.isJsonNull }?.asString == cid }

    /** Logs in, opens the Scanner tab, runs [block] and closes the app (so nothing of it runs on into the next test). */
    private fun withScanner(block: (AppDriver) -> Unit) {
        val app = launchApp().apply {
            login(email)
            click(activity.getString(R.string.nav_scanner))
            waitForText(activity.getString(R.string.scanner_intro_title))
        }
        // finally closes the app even when block fails, so its work does not spill into the next
        // test.
        try { block(app) } finally { app.close() }
    }

    private fun AppDriver.take(slot: String, seed: Long) {
        click(slot)
        answerCamera(photo(seed))
    }

    /**
     * Each filled slot, macro crops included, shows one Löschen label, so counting that text
     * counts the filled slots.
     */
    private fun AppDriver.badges() = texts().count { it == "Löschen" }

    private fun AppDriver.analyseToResult() {
        click(activity.getString(R.string.btn_done))
        // The result screen is known by its catalogue search button. The wait is up to 60 s, since
        // the analysis goes over the network.
        assertTrue("no result; texts were ${texts()}", waitFor(60000) { has(activity.getString(R.string.scanner_btn_search_catalog)) })
    }

    @Test
    fun captureFillsSlotsWithDiagnosticsAndMacroCrops() = withScanner { app ->
        app.take("Obverse", 1)
        assertTrue(app.waitFor { app.has("Reticle ✓") && app.badges() == 2 }) // obverse + eagle crop
        app.take("Reverse", 2)
        assertTrue(app.waitFor { app.badges() == 5 }) // + reverse, hinge crop, catch crop
        // Two photos fill every slot type except MAKER_MARK.
        assertEquals(ScanPhotoSlotType.entries.toSet() - ScanPhotoSlotType.MAKER_MARK, GeminiVisionScanner.currentSessionSlots.keys)
        // Clicking the first Löschen removes the obverse. That leaves 4 badges, and OBVERSE is
        // gone from the session.
        app.click("Löschen")
        assertEquals(4, app.badges())
        assertFalse(ScanPhotoSlotType.OBVERSE in GeminiVisionScanner.currentSessionSlots)
        // Back leaves the scanner intro.
        app.click(app.activity.getString(R.string.cd_back))
        assertFalse(app.has(app.activity.getString(R.string.scanner_intro_title)))
    }

    @Test
    fun analysisShowsTheProxyAnswerAndReachesStagingCostsAndQuota() = withScanner { app ->
        val cid = CatalogPreferences.getCollectorId(app.activity)
        app.take("Obverse", 3)
        assertTrue(app.waitFor { app.badges() == 2 })
        app.analyseToResult()
        // The stub server records each AI proxy call with the slots it received. The call with the
        // obverse and its eagle crop is this analysis.
        val answer = StubServer.state().getAsJsonArray("ai_answers").map { it.asJsonObject }
            .last { it.getAsJsonArray("slots").map { s -> s.asString }.toSet() == setOf("obverse", "eagle_swastika") }.getAsJsonObject("answer")
        val name = answer.get("item_name").asString
        assertTrue("result of ${answer}; texts were ${app.texts()}", name.isNotBlank() && app.has(name))
        // Confidence is shown as a whole percentage with the fraction cut off: 0.876 * 100 = 87.6
        // shows as 87%.
        assertTrue(app.has(app.activity.getString(R.string.scan_score_format, "${(answer.get("confidence").asFloat * 100).toInt()}%")))
        // One analysis uses one of the three free scans, leaving 2.
        assertEquals(2, CatalogPreferences.freeScansRemainingState)
        // The submission, the cost row and the scan telemetry each arrive asynchronously, so each
        // one is awaited.
        assertTrue(app.waitFor { rows("submissions", "user_id", cid).any { it.get("source").asString == "auto-scan-ingest" } })
        assertTrue(app.waitFor { rows("costs", "collector_id", cid).any { it.get("operation").asString == "android_vision_scan" } })
        assertTrue(app.waitFor { rows("telemetry", "collector_id", cid).any { it.get("event_type").asString == "scan" } })
        app.click(app.activity.getString(R.string.btn_new_scan))
        app.waitForText(app.activity.getString(R.string.scanner_intro_title))
        assertTrue(GeminiVisionScanner.currentSessionSlots.isEmpty() && GeminiVisionScanner.lastScanResult == null)
        CatalogPreferences.setScanMode(app.activity, "offline") // the offline scanner reads the photo's format (640x480)
        app.take("Obverse", 6)
        assertTrue(app.waitFor { app.badges() == 2 })
        app.analyseToResult()
        // 640 / 480 = 1.33, the aspect ratio the offline scanner reports.
        assertTrue(app.texts().toString(), app.has("1.33"))
        assertEquals(1, CatalogPreferences.freeScansRemainingState)
    }

    @Test
    fun resultIsSubmittedAndShowsInTheCommunityList() = withScanner { app ->
        val cid = CatalogPreferences.getCollectorId(app.activity)
        app.take("Obverse", 4)
        assertTrue(app.waitFor { app.badges() == 2 })
        app.analyseToResult()
        val submit = app.activity.getString(R.string.scanner_btn_submit_item)
        app.click(submit)
        // index = 1 clicks the second button with the same label.
        app.click(submit, index = 1)
        // The manual submission is marked in its payload, apart from the automatic one made after
        // the analysis.
        assertTrue(app.waitFor { rows("submissions", "user_id", cid).any { it.getAsJsonObject("payload")?.get("is_manual_submission")?.asBoolean == true } })
        assertTrue(app.waitFor { !app.has(submit) })
        // The newest row for this collector is the manual submission, and its name must show in
        // the Community list.
        val title = rows("submissions", "user_id", cid).last().get("suggested_name").asString
        app.click("Community")
        app.waitForText(title)
    }

    @Test
    fun demoSelectorShowsResultsWithoutCapture() = withScanner { app ->
        val award = ShowroomData.getShowroomAwards().first()
        app.click(app.activity.getString(R.string.scanner_demo_selector_label))
        app.click(getDisplayName(award, false))
        app.waitForText(app.activity.getString(R.string.scanner_status_match))
        app.click(app.activity.getString(R.string.scanner_btn_view_details))
        assertFalse(app.has(app.activity.getString(R.string.scanner_btn_view_details)))
        app.click(app.activity.getString(R.string.nav_scanner))
        app.click(app.activity.getString(R.string.scanner_demo_selector_label))
        // The unknown case shows its description and no details button.
        app.click(app.activity.getString(R.string.scanner_demo_simulate_unknown))
        app.waitForText(app.activity.getString(R.string.scanner_unknown_desc))
        assertFalse(app.has(app.activity.getString(R.string.scanner_btn_view_details)))
        assertEquals(3, CatalogPreferences.freeScansRemainingState) // a demo uses no free scan
    }

    @Test
    fun usedUpFreeScansOpenThePaywallInsteadOfAnalysing() = withScanner { app ->
        runBlocking { repeat(3) { NetworkClient.api.consumeScan(ConsumeScanRequest(email = email)) } }
        app.take("Obverse", 5)
        assertTrue(app.waitFor { app.badges() == 2 })
        app.click(app.activity.getString(R.string.btn_done))
        // Done opens the paywall instead of analysing, with the Scanner tab as its context. The
        // count is 0, and the screen stays on the intro.
        assertTrue(app.waitFor { CatalogPreferences.showPaywallModalState })
        assertEquals(app.activity.getString(R.string.nav_scanner), CatalogPreferences.paywallTriggerContextState)
        assertEquals(0, CatalogPreferences.freeScansRemainingState)
        assertTrue(app.has(app.activity.getString(R.string.scanner_intro_title)))
    }

    // ── rules ────────────────────────────────────────────────────────────────────────────────

    /** Runs [analyzeMultiSlotsWithGemini] on one photo while the AI proxy's model text is [modelText]. */
    private fun analyseWithModelText(modelText: String): ScanMatchResult {
        // Unsafe's staticFieldBase and staticFieldOffset locate the static httpClient field.
        // putObject then writes it directly, without going through Field.set and its checks on
        // final fields.
        val field = GeminiVisionScanner::class.java.getDeclaredField("httpClient")
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null)
        val u = unsafe.javaClass
        val base = u.getMethod("staticFieldBase", java.lang.reflect.Field::class.java).invoke(unsafe, field)
        val offset = u.getMethod("staticFieldOffset", java.lang.reflect.Field::class.java).invoke(unsafe, field) as Long
        val put = u.getMethod("putObject", Any::class.java, Long::class.javaPrimitiveType, Any::class.java)
        val original = GeminiVisionScanner.httpClient
        // The reply has the Gemini response shape, candidates[0].content.parts[0].text, and
        // carries modelText.
        val reply = JSONObject().put("candidates", org.json.JSONArray().put(JSONObject().put("content",
            JSONObject().put("parts", org.json.JSONArray().put(JSONObject().put("text", modelText)))))).toString()
        // Only requests whose URL contains gemini-proxy get this canned 200 answer. All other
        // calls go on to the network unchanged.
        val stub: OkHttpClient = original.newBuilder().addInterceptor { chain ->
            if ("gemini-proxy" !in chain.request().url.toString()) chain.proceed(chain.request())
            else Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(reply.toResponseBody("application/json".toMediaType())).build()
        }.build()
        put.invoke(unsafe, base, offset, stub)
        try {
            GeminiVisionScanner.clearSession()
            // Seed 9 gives the same obverse photo on every call.
            val file = File(ctx.cacheDir, "rule.jpg").apply { writeBytes(photo(9)) }
            return runBlocking { analyzeMultiSlotsWithGemini(null, ctx, mapOf(ScanPhotoSlotType.OBVERSE to file)) }
        } finally {
            // The original client is put back even if the analysis throws, so later tests reach
            // the stub server again.
            put.invoke(unsafe, base, offset, original)
        }
    }

    @Test
    fun confidenceLevelsFollowTheThresholds() {
        // Loads the catalogue so that matched ids 1 and 2 resolve to awards.
        ShowroomData.ensureLoaded(ctx)
        // 0.70 is expected to map to HIGH, 0.48 to MEDIUM and 0.47 to LOW.
        val levels = listOf(0.70, 0.48, 0.47).map { c -> analyseWithModelText("""{"matched_id": 1, "confidence": $c}""") }
        assertEquals(listOf(ScanConfidenceLevel.HIGH, ScanConfidenceLevel.MEDIUM, ScanConfidenceLevel.LOW), levels.map { it.confidenceLevel })
        // At LOW the matched award is dropped, even though matched_id is 1.
        assertEquals(listOf(1, 1, null), levels.map { it.award?.id })
        // Without a matched id the level is LOW even at 0.95, and the reasoning is shown after the
        // MilDex Neural Vision prefix.
        val noMatch = analyseWithModelText("""{"matched_id": null, "confidence": 0.95, "reasoning": "nichts"}""")
        assertEquals(ScanConfidenceLevel.LOW, noMatch.confidenceLevel)
        assertEquals("MilDex Neural Vision: nichts", noMatch.analyzedCharacteristics)
    }

    @Test
    fun replyParserReadsFencedArrayAndMissingFields() {
        ShowroomData.ensureLoaded(ctx)
        // The reply is wrapped in a json code fence, as models often send it. The parser must
        // strip the fence before reading the object.
        val fenced = analyseWithModelText("```json\n{\"matched_id\": 2, \"confidence\": 0.9, \"authenticity_verdict\": \"counterfeit\", " +
            "\"slot_statuses\": {\"obverse\": \"FAIL\"}, \"slot_findings\": {\"obverse\": \"Guss\"}, \"discrepancy_warnings\": [\"a\", \" \"]}\n```")
        assertEquals(2, fenced.award?.id)
        assertEquals(AuthenticityVerdict.COUNTERFEIT, fenced.authenticityVerdict)
        assertEquals(SlotCheckStatus.FAIL, fenced.slotStatuses[ScanPhotoSlotType.OBVERSE])
        assertEquals("Guss", fenced.slotFindings[ScanPhotoSlotType.OBVERSE])
        // The blank warning is dropped and the non-blank one kept.
        assertEquals(listOf("a"), fenced.discrepancyWarnings)
        // For an array reply, its first object is used.
        val array = analyseWithModelText("""[{"matched_id": 1, "confidence": 0.6}]""")
        assertEquals(1, array.award?.id)
        assertEquals(ScanConfidenceLevel.MEDIUM, array.confidenceLevel)
        // missing fields: verdict AUTHENTIC, status PASS, maker and findings from the award's defaults
        assertEquals(AuthenticityVerdict.AUTHENTIC, array.authenticityVerdict)
        assertEquals(SlotCheckStatus.PASS, array.slotStatuses[ScanPhotoSlotType.OBVERSE])
        assertEquals(OfflineMilitariaScanner.resolveDefaultManufacturer(array.award), array.detectedManufacturer)
        assertTrue(array.slotFindings[ScanPhotoSlotType.OBVERSE]!!.isNotBlank())
        // Without matched_id, the award is found by its German display name given as item_name.
        val byName = analyseWithModelText("""{"confidence": 0.8, "item_name": "${getDisplayName(ShowroomData.getShowroomAward(2)!!, true)}"}""")
        assertEquals(2, byName.award?.id)
        // Text with no JSON gives no award and a score of 0.
        val broken = analyseWithModelText("no json at all")
        assertNull(broken.award)
        assertEquals(0f, broken.confidenceScore)
    }

    /** A plain picture of [w]x[h] in one colour, as a file. */
    private fun plain(w: Int, h: Int, color: Int): File {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        // Saved as a lossless PNG, so every pixel keeps the exact colour.
        return File(ctx.cacheDir, "plain_${w}_${h}_$color.png").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    @Test
    fun offlineScoringMatchesProfilesAndAddsTheSlotBonus() {
        ShowroomData.ensureLoaded(ctx)
        val grey = plain(72, 100, Color.rgb(140, 140, 140)) // award 1's profile: aspect 0.72, metallic, brightness 0.55
        val single = OfflineMilitariaScanner.analyze(grey)
        assertEquals(1, single.award?.id)
        assertEquals(ScanConfidenceLevel.HIGH, single.confidenceLevel)
        val three = OfflineMilitariaScanner.analyzeSlots(mapOf(ScanPhotoSlotType.OBVERSE to grey, ScanPhotoSlotType.REVERSE to grey, ScanPhotoSlotType.HINGE to grey))
        // Three slots add 0.044 to the single-slot score, capped at 0.99: 0.90 becomes 0.944, and
        // 0.97 becomes 0.99.
        assertEquals(minOf(0.99f, single.confidenceScore + 0.044f), three.confidenceScore, 0.0001f)
        assertEquals(3, three.analyzedSlotCount)
        assertTrue(three.slotStatuses.values.all { it == SlotCheckStatus.PASS } && three.slotStatuses.size == 3)
        // A 400x40 strip has an aspect ratio of 10, and its saturated blue matches no award
        // profile.
        val odd = OfflineMilitariaScanner.analyzeSlots(mapOf(ScanPhotoSlotType.OBVERSE to plain(400, 40, Color.rgb(20, 40, 250))))
        assertNull(odd.award)
        assertEquals(ScanConfidenceLevel.LOW, odd.confidenceLevel)
        // A file that does not exist gives a result with no award instead of an exception.
        assertNull(OfflineMilitariaScanner.analyze(File(ctx.cacheDir, "missing.jpg")).award)
    }
}
