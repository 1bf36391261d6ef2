/*
 * Turns photo-slot files into downscaled, rotation-corrected JPEG Base64 strings, hands multi-slot
 * analysis to a package-level analyzer on the IO dispatcher, and posts results and images to a
 * backend over one shared OkHttp client. Encoded images are cached in memory by file path and
 * modification time, so a slot encoded early by preEncodeSlot is reused when the same unchanged
 * file is encoded again. The volatile session fields hold the state of the current scan, and
 * clearSession resets them together. Backend syncing tries one JSON ingest call first and, only
 * for manual submissions that get a non-2xx reply, falls back to uploading images and then sending
 * a second submission that references the returned URLs.
 */
package com.example.poc_android_app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Direct Gemini Vision Integration Layer for MilDex Scanning.
 */
object GeminiVisionScanner {
    private const val TAG = "GeminiVision"
    private const val MODEL_NAME = "gemini-3.8-flash"
    private const val FALLBACK_MODEL_NAME = "gemini-3.1-flash-lite"
    /**
     * Keys combine the absolute path and lastModified, so rewriting a file at the same path
     * produces a new key instead of returning the stale encoding.
     */
    private val slotCache = ConcurrentHashMap<String, String>()

    /**
     * Returns system-resolved IPv4 addresses after dropping any in 192.0.2.x, 0.x or 127.x; IPv6
     * results are dropped whenever at least one IPv4 address remains.
     */
    private val ipv4PreferredDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            val systemAddrs = try {
                // A failing first lookup is swallowed here so the branches below still run.
                Dns.SYSTEM.lookup(hostname)
            } catch (e: Exception) {
                emptyList()
            }
            val validIpv4 = systemAddrs
                .filterIsInstance<Inet4Address>()
                .filter {
                    val host = it.hostAddress ?: ""
                    !host.startsWith("192.0.2.") && !host.startsWith("0.") && !host.startsWith("127.")
                }
            
            // Branch order matters: filtered IPv4 wins; otherwise googleapis.com hosts get the
            // fixed list; otherwise the unfiltered system result is used.
            return if (validIpv4.isNotEmpty()) {
                validIpv4
            } else if (hostname.contains("googleapis.com", ignoreCase = true)) {
                // Fixed fallback addresses for googleapis.com hosts
                listOf(
                    InetAddress.getByAddress(hostname, byteArrayOf()),
                    InetAddress.getByAddress(hostname, byteArrayOf()),
                    InetAddress.getByAddress(hostname, byteArrayOf())
                )
            } else {
                // When the first lookup gave nothing, this repeats it, and any exception from this
                // second call reaches OkHttp as the lookup failure.
                if (systemAddrs.isEmpty()) Dns.SYSTEM.lookup(hostname) else systemAddrs
            }
        }
    }

    /**
     * callTimeout caps the whole call, including DNS, connect, write and read, at 22 seconds, even
     * though the separate phase timeouts add up to more than that.
     */
    internal val httpClient = OkHttpClient.Builder()
        .dns(ipv4PreferredDns)
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .callTimeout(22, TimeUnit.SECONDS)
        .build()

    /**
     * Each field is volatile on its own, so a reader on another thread may briefly see some fields
     * reset and others not while clearSession runs.
     */
    @Volatile
    var currentSessionSlots: Map<ScanPhotoSlotType, File> = emptyMap()
    @Volatile
    var lastAnalyzedFingerprint: String? = null
    @Volatile
    var lastScanResult: ScanMatchResult? = null
    @Volatile
    var lastEncodedSlots: Map<ScanPhotoSlotType, String> = emptyMap()
    @Volatile
    var lastSubmittedFingerprint: String? = null

    /**
     * Builds a fingerprint of the given slot files from slot key, file name, size and modification time.
     */
    fun computeSlotsFingerprint(slots: Map<ScanPhotoSlotType, File>): String {
        // An empty map yields an empty string; sorting by slot key makes the result independent of
        // map iteration order, e.g. one slot with key k and a 2048-byte a.jpg gives
        // "k:a.jpg:2048:" followed by its modification time.
        if (slots.isEmpty()) return ""
        return slots.entries
            .sortedBy { it.key.key }
            .joinToString("|") { (slot, file) ->
                "${slot.key}:${file.name}:${file.length()}:${file.lastModified()}"
            }
    }

    /**
     * Clears current active scan session.
     */
    fun clearSession() {
        currentSessionSlots = emptyMap()
        lastAnalyzedFingerprint = null
        lastScanResult = null
        lastEncodedSlots = emptyMap()
        lastSubmittedFingerprint = null
    }

    /**
     * Returns stored custom Gemini API key from SharedPreferences (optional).
     */
    fun getStoredApiKey(context: Context): String {
        // A missing preference gives an empty string, and surrounding whitespace is trimmed from a
        // stored key.
        val prefs = context.getSharedPreferences("mildex_scanner_prefs", Context.MODE_PRIVATE)
        return prefs.getString("custom_gemini_api_key", null)?.trim() ?: ""
    }

    /**
     * Pre-encodes a single saved slot file into a compressed Base64 string and caches it.
     */
    fun preEncodeSlot(slot: ScanPhotoSlotType, file: File) {
        // Missing files are skipped without touching the cache.
        if (!file.exists()) return
        val cacheKey = "${file.absolutePath}_${file.lastModified()}"
        if (!slotCache.containsKey(cacheKey)) {
            // A failed encoding returns null and is not cached, so a later call tries the file
            // again.
            encodeFileToBase64(file)?.let {
                slotCache[cacheKey] = it
                Log.d(TAG, "Hardware pre-encoding done for slot ${slot.key}: ${it.length} chars")
            }
        }
    }

    internal fun encodeFileToBase64(file: File): String? {
        val cacheKey = "${file.absolutePath}_${file.lastModified()}"
        slotCache[cacheKey]?.let { return it }

        // A bounds-only decode reads the dimensions without allocating pixels; if the file can't
        // be decoded, outWidth and outHeight stay at -1, the loop never runs, and the full decode
        // below returns null.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        var inSampleSize = 1
        val maxDim = maxOf(options.outWidth, options.outHeight)
        // Doubles the sample size until the longer edge fits 1100, e.g. 4000 px goes 4000, 2000,
        // then 1000 at inSampleSize 4; 2200 px stops at 2 with exactly 1100.
        while (maxDim / inSampleSize > 1100) {
            inSampleSize *= 2
        }
        
        val decodeOptions = BitmapFactory.Options().apply {
            this.inSampleSize = inSampleSize
            inPreferredConfig = Bitmap.Config.RGB_565 // 50% lower memory
        }
        // An undecodable file ends the method with null before anything is cached.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, decodeOptions) ?: return null

        // Read EXIF rotation to fix upside-down images
        val rotatedBitmap = try {
            val exif = ExifInterface(file.absolutePath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            // Only the three pure rotations are handled; mirrored or transposed EXIF orientations
            // fall into else and stay unrotated.
            val rotationDegrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (rotationDegrees != 0f) {
                val matrix = Matrix().apply { postRotate(rotationDegrees) }
                val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                // createBitmap can return the same instance, so the source is recycled only when a
                // new bitmap was made.
                if (rotated != bitmap) bitmap.recycle()
                rotated
            } else {
                bitmap
            }
        } catch (e: Exception) {
            // Any EXIF read failure falls back to the unrotated bitmap rather than failing the
            // encode.
            bitmap
        }

        val maxScanEdge = 1100
        // Acts as a guard if the decoded bitmap still exceeds 1100 px after sampling; the ratio
        // keeps the aspect, e.g. 1600x1200 scales by 0.6875 to 1100x825.
        val finalBitmap = if (maxOf(rotatedBitmap.width, rotatedBitmap.height) > maxScanEdge) {
            val ratio = maxScanEdge.toFloat() / maxOf(rotatedBitmap.width, rotatedBitmap.height)
            val newWidth = (rotatedBitmap.width * ratio).toInt()
            val newHeight = (rotatedBitmap.height * ratio).toInt()
            val scaled = Bitmap.createScaledBitmap(rotatedBitmap, newWidth, newHeight, true)
            if (scaled != rotatedBitmap) rotatedBitmap.recycle()
            scaled
        } else {
            rotatedBitmap
        }

        val outputStream = ByteArrayOutputStream()
        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 82, outputStream)
        val compressedBytes = outputStream.toByteArray()
        
        // Every intermediate bitmap has been recycled by now, so after this line only the
        // compressed bytes remain.
        finalBitmap.recycle()
        
        // NO_WRAP keeps the Base64 on a single line, so it can go into a JSON string without
        // embedded newlines.
        val encoded = Base64.encodeToString(compressedBytes, Base64.NO_WRAP)
        slotCache[cacheKey] = encoded
        return encoded
    }

    /**
     * Single-image analysis, delegating to the multi-slot analyzer with the file as obverse slot.
     */
    suspend fun analyzeWithGemini(
        context: Context,
        photoFile: File?,
        explicitKey: String? = null,
        onProgress: ((Float, String, String) -> Unit)? = null
    ): ScanMatchResult {
        // A null or missing file gets no network call and instead returns a low-confidence result
        // with zero score and no candidates.
        return if (photoFile != null && photoFile.exists()) {
            val single = mapOf(ScanPhotoSlotType.OBVERSE to photoFile)
            analyzeMultiSlotsWithGemini(context, single, explicitKey, onProgress)
        } else {
            ScanMatchResult(null, 0.0f, ScanConfidenceLevel.LOW, emptyList(), "Keine Bilddatei vorhanden")
        }
    }

    /**
     * Analyzes multiple photo slots with Gemini on the IO dispatcher.
     */
    suspend fun analyzeMultiSlotsWithGemini(
        context: Context,
        slotFiles: Map<ScanPhotoSlotType, File>,
        explicitKey: String? = null,
        onProgress: ((Float, String, String) -> Unit)? = null
    ): ScanMatchResult = withContext(Dispatchers.IO) {
        // The package qualifier makes this call reach the top-level function; written unqualified,
        // it would resolve to this member and recurse.
        com.example.poc_android_app.analyzeMultiSlotsWithGemini(explicitKey, context, slotFiles, onProgress)
    }

    /**
     * Submits the current scan as a community item.
     */
    suspend fun submitCurrentScanAsCommunityItem(
        context: Context,
        scanResult: ScanMatchResult,
        slotFiles: Map<ScanPhotoSlotType, File>
    ): Boolean = withContext(Dispatchers.IO) {
        CommunityScanSubmission(slotFiles, scanResult, context).submit()
    }

    /**
     * Syncs the scan result to the staging backend.
     */
    fun syncScanToStagingBackend(
        context: Context,
        matchedAwardId: Int?,
        awardName: String,
        category: String,
        confidence: Float,
        manufacturer: String,
        verdictStr: String,
        reasoning: String,
        featuresList: List<String> = emptyList(),
        discrepancyList: List<String> = emptyList(),
        encodedSlots: Map<ScanPhotoSlotType, String>,
        slotFindings: Map<String, String> = emptyMap(),
        slotStatuses: Map<String, String> = emptyMap(),
        makerCheckpoints: List<String> = emptyList(),
        detectedItemName: String? = null,
        analyzedSlotCount: Int = 1,
        isManualSubmission: Boolean = false
    ) {
        // Uses blocking execute calls without switching dispatcher, so callers must run it off the
        // main thread; every failure ends in the catch, and nothing is returned.
        try {
            val cId = CatalogPreferences.getCollectorId(context).ifBlank { "Anonym" }
            val payload = JSONObject().apply {
                put("collector_id", cId)
                if (matchedAwardId != null) put("matched_award_id", matchedAwardId)
                put("award_name", awardName)
                put("category", category)
                put("confidence", confidence.toDouble())
                put("detected_manufacturer", manufacturer)
                put("authenticity_verdict", verdictStr)
                put("reasoning", reasoning)
                put("features", JSONArray(featuresList))
                put("discrepancies", JSONArray(discrepancyList))
                put("slot_findings", JSONObject(slotFindings))
                put("slot_statuses", JSONObject(slotStatuses))
                put("maker_checkpoints", JSONArray(makerCheckpoints))
                if (!detectedItemName.isNullOrBlank()) put("detected_item_name", detectedItemName)
                put("analyzed_slot_count", analyzedSlotCount)
                put("is_manual_submission", isManualSubmission)
                encodedSlots[ScanPhotoSlotType.OBVERSE]?.let {
                    put("image_front_b64", it)
                }
                encodedSlots[ScanPhotoSlotType.REVERSE]?.let {
                    put("image_back_b64", it)
                }
                (encodedSlots[ScanPhotoSlotType.MAKER_MARK] ?: encodedSlots[ScanPhotoSlotType.EAGLE_SWASTIKA] ?: encodedSlots[ScanPhotoSlotType.HINGE])?.let {
                    put("image_hallmark_b64", it)
                }
            }

            val cleanUrl = "https://api.backend.example/".removeSuffix("/")
            val request = Request.Builder()
                .url("$cleanUrl/api/v1/submissions/auto-scan-ingest")
                .post(payload.toString().toRequestBody("application/json".toMediaType()))
                .build()

            // Only the status code is used, and the response is closed at once to free the
            // connection.
            val response = httpClient.newCall(request).execute()
            val code = response.code
            response.close()

            // If the ingest failed for a manual submission, upload the images and submit through the quarantine pipeline
            if (code !in 200..299 && isManualSubmission) {
                // Falls back to whichever encoded slot the map yields first when there is no
                // obverse image.
                val primarySlot = encodedSlots[ScanPhotoSlotType.OBVERSE] ?: encodedSlots.values.firstOrNull()
                val primaryUrl = uploadB64Slot(primarySlot, "front")

                // Without a front image URL the fallback stops; back and hallmark uploads that
                // fail are simply left out of the payload.
                if (primaryUrl != null) {
                    val secondaryUrl = uploadB64Slot(encodedSlots[ScanPhotoSlotType.REVERSE], "back")
                    val tertiaryUrl = uploadB64Slot(
                        encodedSlots[ScanPhotoSlotType.MAKER_MARK] ?: encodedSlots[ScanPhotoSlotType.EAGLE_SWASTIKA] ?: encodedSlots[ScanPhotoSlotType.HINGE],
                        "hallmark"
                    )

                    val subPayload = JSONObject().apply {
                        put("user_id", cId)
                        put("user_alias", "KI-Scanner ($cId)")
                        put("suggested_name", awardName)
                        put("suggested_category", category)
                        // Notes are cut to at most 500 characters after the verdict, manufacturer
                        // and reasoning are joined.
                        put("user_notes", "[KI-Scan • $verdictStr] Hersteller: $manufacturer. $reasoning".take(500))
                        put("raw_image_front", primaryUrl)
                        if (secondaryUrl != null) put("raw_image_back", secondaryUrl)
                        if (tertiaryUrl != null) put("raw_image_hallmark", tertiaryUrl)
                    }

                    val subReq = Request.Builder()
                        .url("$cleanUrl/api/v1/submissions/submit")
                        .post(subPayload.toString().toRequestBody("application/json".toMediaType()))
                        .build()
                    // The outcome of this submission is not checked; the response is only closed.
                    httpClient.newCall(subReq).execute().close()
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Smart scan quarantine sync skipped: ${e.message}")
        }
    }

    /**
     * Builds a single-part multipart/form-data body by hand and returns the URL from the JSON
     * reply, or null for blank input, a non-2xx status, or a missing or blank url field; network
     * or JSON exceptions propagate to the caller.
     */
    private fun uploadB64Slot(slotB64: String?, slotLabel: String): String? {
        if (slotB64.isNullOrBlank()) return null
        val imageBytes = android.util.Base64.decode(slotB64, android.util.Base64.DEFAULT)
        // The boundary comes from the current time in milliseconds, so uploads made in the same
        // millisecond share a boundary string.
        val boundary = "----MilDexSlot${System.currentTimeMillis()}"
        
        val header = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"scan_${slotLabel}.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray()
        val footer = "\r\n--$boundary--\r\n".toByteArray()
        // The body is laid out as header, raw JPEG bytes, then closing boundary, and the copies
        // below fill it in that order at adjacent offsets.
        val finalBody = ByteArray(header.size + imageBytes.size + footer.size)
        
        System.arraycopy(header, 0, finalBody, 0, header.size)
        System.arraycopy(imageBytes, 0, finalBody, header.size, imageBytes.size)
        System.arraycopy(footer, 0, finalBody, header.size + imageBytes.size, footer.size)

        val cleanUrl = "https://api.backend.example/".removeSuffix("/")
        val upReq = Request.Builder()
            .url("$cleanUrl/api/v1/submissions/upload-image")
            .post(finalBody.toRequestBody("multipart/form-data; boundary=$boundary".toMediaType()))
            .build()
        
        return httpClient.newCall(upReq).execute().use { resp ->
            if (resp.isSuccessful) {
                val json = JSONObject(resp.body?.string() ?: "{}")
                json.optString("url", "").takeIf { it.isNotBlank() }
            } else null
        }
    }

}
