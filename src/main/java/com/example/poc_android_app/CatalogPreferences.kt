/*
 * Stores catalog, scanner, unit, session and billing settings in one private SharedPreferences
 * file, and mirrors the billing values into Compose state so that UI reading those fields
 * recomposes when they change. Billing runs in two steps: initBillingPrefs loads the stored values
 * into state, then syncBillingStatus fetches from the server in the background and writes the
 * result back through setSubscriptionTier. Saving a session and reporting an app start both go
 * through these two steps. Telemetry is sent in background coroutines only when a collector ID is
 * stored, and network errors are logged instead of thrown. The top-level functions below filter
 * awards and build category chips by matching keywords in the award category text.
 */
package com.example.poc_android_app

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Hardware
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.SportsMartialArts
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale


/**
 * Every accessor reopens the same preferences file by PREFS_NAME, so all of these methods read and
 * write one shared key space.
 */
object CatalogPreferences {
    private const val PREFS_NAME = "mildex_catalog_prefs"
    private const val KEY_VIEW_TYPE = "catalog_view_type"
    private const val KEY_CATEGORY_ID = "catalog_category_id"
    private const val KEY_BIOMETRIC_ENABLED = "biometric_lock_enabled"
    private const val KEY_HAPTIC_ENABLED = "scanner_haptic_enabled"
    private const val KEY_RETICLE_ENABLED = "scanner_reticle_enabled"
    private const val KEY_MUTE_SHUTTER = "scanner_mute_shutter"
    private const val KEY_MEASUREMENT_SYSTEM = "measurement_system"
    private const val KEY_UNITS_METRIC = "units_metric"
    private const val KEY_COLLECTOR_ID = "collector_id"
    private const val KEY_COLLECTOR_EMAIL = "collector_email"
    private const val KEY_COLLECTOR_TOKEN = "collector_access_token"
    private const val KEY_LAST_REPORTED_VERSION = "last_reported_app_version"
    private const val KEY_SCAN_MODE = "scan_mode"
    
    // BILLING & PAYMENT STATE
    private const val KEY_SUBSCRIPTION_TIER = "subscription_tier"
    /**
     * The tier and the free-scan count are written together by setSubscriptionTier. When the count
     * key is missing, readers fall back to 3 or to the current in-memory value.
     */
    private const val KEY_FREE_SCANS_REMAINING = "free_scans_remaining"
    
    /**
     * This award ID passes canAccessForensicDetails and canAccessMacroZoom whatever the
     * subscription tier is.
     */
    const val FREE_SAMPLE_AWARD_ID = 1

    // VERSION
    const val APP_VERSION_STRING = "MilDex v1.3.1 (Build 24.11. 21:55)"

    /**
     * This is the in-memory copy of the token stored under KEY_COLLECTOR_TOKEN. Volatile makes a
     * write from one thread visible to readers on other threads. saveCollectorSession and
     * initBillingPrefs set it, and clearCollectorSession nulls it.
     */
    @Volatile var activeAccessToken: String? = null

    var pendingMagicUnlock by mutableStateOf(false)

    /**
     * Awards other than the free sample pass only for PASS_72H, COLLECTOR or PRO. FREE and any
     * unknown tier return false.
     */
    fun canAccessForensicDetails(awardId: Int): Boolean {
        // 1. Immer freigeschaltet für das freie Sample (Award ID 1)
        if (awardId == FREE_SAMPLE_AWARD_ID) return true
        
        // This reads the in-memory state, not the prefs. It holds the default "FREE" until
        // initBillingPrefs, getSubscriptionTier or setSubscriptionTier has run. Uppercasing lets a
        // stored "pro" match.
        val tier = subscriptionTierState.uppercase()
        
        // 2. Zeitpass (72 Stunden), Collector oder Pro freigeschaltet
        return tier == "PASS_72H" || tier == "COLLECTOR" || tier == "PRO"
    }

    fun canAccessMacroZoom(awardId: Int): Boolean {
        // Freies Sample (Award ID 1) darf in Macro-Zoom
        if (awardId == FREE_SAMPLE_AWARD_ID) return true
        // Sonst nur für PRO
        val tier = subscriptionTierState.uppercase()
        // This check is stricter than forensic access: COLLECTOR and PASS_72H return false here.
        return tier == "PRO"
    }

    /**
     * These are the initial values, used until initBillingPrefs copies in the persisted ones.
     */
    var subscriptionTierState by mutableStateOf("FREE")
    var freeScansRemainingState by mutableIntStateOf(3)

    /**
     * Builds "Manufacturer Model • Android-OS release". For example, manufacturer "abc", model
     * "X1" and release "14" give "Abc X1 • Android-OS 14". A model "Abc X1" already starts with
     * the name, so it is not prefixed twice.
     */
    fun getDeviceInfo(): String {
        val manufacturer = android.os.Build.MANUFACTURER ?: "Android"
        val capManufacturer = manufacturer.replaceFirstChar { it.uppercase() }
        val model = (android.os.Build.MODEL ?: "Smartphone").trim()
        
        // Bekannte Modellcodes auf Verkaufsnamen abbilden
        val mappedModel = when (model.uppercase()) {
            "IN2010", "IN2011", "IN2013", "IN2015", "IN2017", "IN2019" -> "8 ($model)"
            "IN2020", "IN2021", "IN2023", "IN2025" -> "8 Pro ($model)"
            "KB2000", "KB2001", "KB2003", "KB2005" -> "8T ($model)"
            "PJZ110", "CPH2653", "CPH2655" -> "13 ($model)"
            "CPH2449EEA", "CPH2447", "CPH2449", "CPH2451" -> "11 ($model)"
            else -> model
        }
        
        val release = android.os.Build.VERSION.RELEASE ?: ""
        val fusedModel = if (mappedModel.startsWith(capManufacturer, ignoreCase = true)) mappedModel else "$capManufacturer $mappedModel"
        // The trim drops the trailing space left when RELEASE is empty.
        return "$fusedModel • Android-OS $release".trim()
    }

    /**
     * Rewrites IDs of the form MDX-CINEY-<digits> or MDX-2026-<digits> (any case, surrounding
     * spaces allowed) as M/26- plus the number zero-padded to at least four digits. Anything else
     * comes back trimmed but otherwise unchanged.
     */
    fun normalizeCollectorId(raw: String): String {
        val clean = raw.trim()
        val match = Regex("^MDX-(?:CINEY|2026)-(\\d+)$", RegexOption.IGNORE_CASE).matchEntire(clean)
        return if (match != null) {
            // Digits too large for an Int fall back to 1. So "mdx-2026-7" gives "M/26-0007",
            // "MDX-CINEY-12345" gives "M/26-12345", and an overflowing number gives "M/26-0001".
            val num = match.groupValues[1].toIntOrNull() ?: 1
            String.format(Locale.US, "M/26-%04d", num)
        } else {
            clean
        }
    }

    fun getCollectorId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val blank = ""
        val raw = prefs.getString(KEY_COLLECTOR_ID, blank) ?: blank
        val norm = normalizeCollectorId(raw)
        // The stored value is migrated on read: a legacy ID, or one with surrounding spaces, is
        // rewritten in its normalized form. An empty value is never written back.
        if (norm != raw && norm.isNotEmpty()) {
            prefs.edit().putString(KEY_COLLECTOR_ID, norm).apply()
        }
        return norm
    }

    fun getCollectorEmail(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val blank = ""
        return prefs.getString(KEY_COLLECTOR_EMAIL, blank) ?: blank
    }

    fun hasActiveSession(context: Context): Boolean {
        // A session needs both a non-blank ID and a non-blank email. The access token is not
        // checked here.
        return getCollectorId(context).isNotBlank() && getCollectorEmail(context).isNotBlank()
    }

    fun clearCollectorSession(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only the identity and the token are removed. The tier, the free-scan count and all UI
        // settings stay in the file.
        prefs.edit().remove(KEY_COLLECTOR_ID).remove(KEY_COLLECTOR_EMAIL).remove(KEY_COLLECTOR_TOKEN).apply()
        activeAccessToken = null
    }

    fun initBillingPrefs(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        subscriptionTierState = prefs.getString(KEY_SUBSCRIPTION_TIER, "FREE")?.uppercase() ?: "FREE"
        freeScansRemainingState = prefs.getInt(KEY_FREE_SCANS_REMAINING, 3)
        // The stored token is loaded only when no token is already held in memory, so a token set
        // earlier in this process is kept.
        activeAccessToken = activeAccessToken ?: prefs.getString(KEY_COLLECTOR_TOKEN, null)
    }

    fun getSubscriptionTier(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // When the key is missing, the default is the current in-memory tier, so state stays as it
        // was (uppercased) instead of resetting to FREE.
        val tier = prefs.getString(KEY_SUBSCRIPTION_TIER, subscriptionTierState)?.uppercase() ?: "FREE"
        subscriptionTierState = tier
        return tier
    }

    fun setSubscriptionTier(context: Context, tier: String, freeScans: Int? = null) {
        val cleanTier = tier.uppercase().trim()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Without an explicit count, FREE gets 3 scans and any other tier gets 99. The tier string
        // is not validated; whatever remains after uppercase and trim is stored.
        val scans = freeScans ?: if (cleanTier == "FREE") 3 else 99
        prefs.edit()
            .putString(KEY_SUBSCRIPTION_TIER, cleanTier)
            .putInt(KEY_FREE_SCANS_REMAINING, scans)
            .apply()
        subscriptionTierState = cleanTier
        freeScansRemainingState = scans
    }

    fun getFreeScansRemaining(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // As with the tier, a missing key keeps the current in-memory count.
        val scans = prefs.getInt(KEY_FREE_SCANS_REMAINING, freeScansRemainingState)
        freeScansRemainingState = scans
        return scans
    }

    fun setFreeScansRemaining(context: Context, scans: Int) {
        // Negative counts are stored as 0. There is no upper bound.
        val safeScans = scans.coerceAtLeast(0)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putInt(KEY_FREE_SCANS_REMAINING, safeScans).apply()
        freeScansRemainingState = safeScans
    }

    var showPaywallModalState by mutableStateOf(false)
    var paywallTriggerContextState by mutableStateOf<String?>(null)

    fun getVaultLimit(): Int {
        // The tier is compared in uppercase. PRO gets 999999 slots, COLLECTOR and PASS_72H get 50,
        // and FREE or any other value gets 3.
        return when (subscriptionTierState.uppercase()) {
            "PRO" -> 999999
            "COLLECTOR", "PASS_72H" -> 50
            else -> 3
        }
    }

    fun openPaywallModal(triggerContext: String? = null) {
        // The trigger is stored before the flag, so by the time the flag turns true the context is
        // already set. This method only opens the modal and never resets the flag.
        paywallTriggerContextState = triggerContext
        showPaywallModalState = true
    }

    fun syncBillingStatus(context: Context) {
        // Local prefs are loaded first, so the UI has values even if the request fails. With
        // neither an ID nor an email it returns without a network call. Otherwise a new IO
        // coroutine scope sends whichever fields are non-empty, passing the empty ones as null.
        initBillingPrefs(context)
        val cid = getCollectorId(context).trim()
        val email = getCollectorEmail(context).trim()
        if (cid.isEmpty() && email.isEmpty()) return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val res = NetworkClient.api.getBillingStatus(
                    email = email.ifEmpty { null },
                    collectorId = cid.ifEmpty { null }
                )
                // The server's collector ID is normalized and stored only if it has the M/26- form
                // and differs from the local trimmed ID. The server's tier and count then go
                // through setSubscriptionTier. A null count there falls back to 3 or 99.
                val authId = normalizeCollectorId(res.collectorId ?: "")
                if (authId.startsWith("M/26-") && authId != cid) {
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_COLLECTOR_ID, authId).apply()
                }
                setSubscriptionTier(context, res.subscriptionTier, res.freeScansRemaining)
            } catch (e: Exception) {
                // Any failure leaves the values that initBillingPrefs loaded.
                Log.d("MilDexBilling", "Billing status offline fallback: ${e.message}")
            }
        }
    }

    /**
     * The ID and email are stored trimmed but not normalized. getCollectorId normalizes them on
     * its next read.
     */
    fun saveCollectorSession(context: Context, collectorId: String, email: String, accessToken: String? = null, subscriptionTier: String? = null, freeScansRemaining: Int? = null) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(KEY_COLLECTOR_ID, collectorId.trim())
            .putString(KEY_COLLECTOR_EMAIL, email.trim())
            .apply {
                if (!accessToken.isNullOrBlank()) {
                    activeAccessToken = accessToken.trim()
                    putString(KEY_COLLECTOR_TOKEN, accessToken.trim())
                }
            }
            .apply()
        
        // A supplied tier is stored directly with no network call. Without one, syncBillingStatus
        // asks the server.
        if (!subscriptionTier.isNullOrBlank()) {
            setSubscriptionTier(context, subscriptionTier, freeScansRemaining)
        } else {
            syncBillingStatus(context)
        }
    }

    fun reportAppSessionAndUpdate(context: Context) {
        // The sync is started before the session check. It runs when either an ID or an email is
        // present, but the version report below needs both.
        initBillingPrefs(context)
        syncBillingStatus(context)

        if (!hasActiveSession(context)) return

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastKnownVersion = prefs.getString(KEY_LAST_REPORTED_VERSION, null)
        // A missing stored version also differs from APP_VERSION_STRING, so a first run counts as
        // an update.
        val isNewApkInstall = lastKnownVersion != APP_VERSION_STRING
        
        if (isNewApkInstall) {
            // The version is recorded before telemetry is sent, so a failed send is not repeated
            // as "apk_updated" on the next start.
            prefs.edit().putString(KEY_LAST_REPORTED_VERSION, APP_VERSION_STRING).apply()
        }

        sendTelemetry(
            context = context,
            eventType = if (isNewApkInstall) "apk_updated" else "app_open",
            awardName = if (isNewApkInstall) "APK Update installiert: $APP_VERSION_STRING" else "App geöffnet ($APP_VERSION_STRING)"
        )
    }

    fun sendTelemetry(
        context: Context,
        eventType: String,
        awardId: Int? = null,
        awardName: String? = null,
        durationSeconds: Int = 0,
        confidence: Double? = null,
        makerDetected: String? = null,
        checksPassed: String? = null,
        message: String? = null
    ) {
        // Nothing is sent without a stored collector ID. Reading it may also rewrite a legacy ID
        // through getCollectorId.
        val cid = getCollectorId(context).trim()
        if (cid.isEmpty()) return
        // Device info is computed on the calling thread. Only the request runs on the IO
        // dispatcher.
        val deviceInfo = getDeviceInfo()

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val payload = TelemetryPayload(
                    collectorId = cid,
                    eventType = eventType,
                    awardId = awardId,
                    awardName = awardName,
                    durationSeconds = durationSeconds,
                    confidence = confidence,
                    makerDetected = makerDetected,
                    checksPassed = checksPassed,
                    deviceInfo = deviceInfo,
                    appVersion = APP_VERSION_STRING,
                    message = message
                )
                NetworkClient.api.trackTelemetry(payload)
            } catch (e: Exception) {
                // Failed sends are only logged; nothing in this method retries them.
                Log.d("MilDexTelemetry", "Telemetry buffered/offline: ${e.message}")
            }
        }
    }

    fun getViewType(context: Context): CatalogViewType {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The enum name is stored. An unknown stored name, such as one for a removed value, falls
        // back to LIST.
        val name = prefs.getString(KEY_VIEW_TYPE, CatalogViewType.LIST.name) ?: CatalogViewType.LIST.name
        return try {
            CatalogViewType.valueOf(name)
        } catch (_: Exception) {
            CatalogViewType.LIST
        }
    }

    fun saveViewType(context: Context, viewType: CatalogViewType) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_VIEW_TYPE, viewType.name).apply()
        // This when is exhaustive over CatalogViewType, so adding an enum value requires a label
        // here. The label is sent in the checksPassed field.
        val viewLabel = when(viewType) { 
            CatalogViewType.GRID -> "Grid (Kachel)"
            CatalogViewType.LIST -> "Liste (Detail)"
            CatalogViewType.MASONRY -> "Masonry (Galerie)"
            CatalogViewType.CAROUSEL -> "Karussell (Fokus)" 
        }
        sendTelemetry(context, eventType = "view_mode_change", checksPassed = viewLabel)
    }

    fun getCategoryId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The default "all" is the ID that matchesCatalogCategory treats as no filter.
        return prefs.getString(KEY_CATEGORY_ID, "all") ?: "all"
    }

    fun saveCategoryId(context: Context, categoryId: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_CATEGORY_ID, categoryId).apply()
    }

    // 💾 Advanced settings persistence
    fun isBiometricEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Biometric lock, haptics and the reticle default to true when never set. Mute shutter
        // defaults to false.
        return prefs.getBoolean(KEY_BIOMETRIC_ENABLED, true)
    }

    fun setBiometricEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply()
    }

    fun isHapticEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_HAPTIC_ENABLED, true)
    }

    fun setHapticEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_HAPTIC_ENABLED, enabled).apply()
    }

    fun isReticleEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_RETICLE_ENABLED, true)
    }

    fun setReticleEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_RETICLE_ENABLED, enabled).apply()
    }

    fun isMuteShutter(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_MUTE_SHUTTER, false)
    }

    fun setMuteShutter(context: Context, muted: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_MUTE_SHUTTER, muted).apply()
    }

    fun getMeasurementSystem(context: Context): MeasurementSystem {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The enum-name key is preferred. When it is absent, the older boolean key decides: true
        // or missing gives METRIC, and false gives IMPERIAL_UK.
        val saved = prefs.getString(KEY_MEASUREMENT_SYSTEM, null)
        if (saved != null) {
            return try {
                MeasurementSystem.valueOf(saved)
            } catch (e: Exception) {
                // A stored name that no longer parses falls back to METRIC instead of consulting
                // the boolean.
                MeasurementSystem.METRIC
            }
        }
        val isMetric = prefs.getBoolean(KEY_UNITS_METRIC, true)
        return if (isMetric) MeasurementSystem.METRIC else MeasurementSystem.IMPERIAL_UK
    }

    fun setMeasurementSystem(context: Context, system: MeasurementSystem) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Both keys are written so the boolean stays consistent. Any system other than METRIC
        // stores false.
        prefs.edit()
            .putString(KEY_MEASUREMENT_SYSTEM, system.name)
            .putBoolean(KEY_UNITS_METRIC, system == MeasurementSystem.METRIC)
            .apply()
    }

    fun isMetricUnits(context: Context): Boolean {
        return getMeasurementSystem(context) == MeasurementSystem.METRIC
    }

    fun setMetricUnits(context: Context, isMetric: Boolean) {
        // The boolean path can only choose METRIC or IMPERIAL_UK.
        setMeasurementSystem(context, if (isMetric) MeasurementSystem.METRIC else MeasurementSystem.IMPERIAL_UK)
    }

    fun getScanMode(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The mode is a free-form string defaulting to "hybrid". setScanMode stores any value
        // without checking it.
        return prefs.getString(KEY_SCAN_MODE, "hybrid") ?: "hybrid"
    }

    fun setScanMode(context: Context, mode: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_SCAN_MODE, mode).apply()
    }

    /**
     * Deletes every top-level entry in cacheDir and returns the bytes counted. Any exception
     * resets the result to 0, even if some entries were already deleted. A file that fails to
     * delete is still counted.
     */
    fun clearCache(context: Context): Long {
        var deletedBytes = 0L
        try {
            val cacheDir = context.cacheDir
            if (cacheDir != null && cacheDir.isDirectory) {
                val files = cacheDir.listFiles()
                // The byte count sums the sizes of the files in each top-level entry, taken before
                // that entry is deleted.
                files?.forEach { file ->
                    deletedBytes += file.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
                    file.deleteRecursively()
                }
            }
        } catch (e: Exception) {
            deletedBytes = 0L
        }
        return deletedBytes
    }
}

// Fixed catalog category definitions; matching is done by keywords in matchesCatalogCategory
val catalogCategories = listOf(
    CatalogCategory("all",           R.string.cat_all,           Icons.Default.FilterList),
    CatalogCategory("medals",        R.string.cat_medals,        Icons.Default.MilitaryTech),
    CatalogCategory("uniforms",      R.string.cat_uniforms,      Icons.Default.Checkroom),
    CatalogCategory("headgear",      R.string.cat_headgear,      Icons.Default.SportsMartialArts),
    CatalogCategory("edged_weapons", R.string.cat_edged_weapons, Icons.Default.Hardware),
    CatalogCategory("firearms",      R.string.cat_firearms,      Icons.Default.Hardware),
    CatalogCategory("equipment",     R.string.cat_equipment,     Icons.Default.Hardware),
    CatalogCategory("documents",     R.string.cat_documents,     Icons.Default.Description),
    CatalogCategory("photos",        R.string.cat_photos,        Icons.Default.Photo),
    CatalogCategory("books",         R.string.cat_books,         Icons.Default.MenuBook),
    CatalogCategory("vehicles",      R.string.cat_vehicles,      Icons.Default.DirectionsCar),
    CatalogCategory("models",        R.string.cat_models,        Icons.Default.DirectionsBoat)
)

// Returns true if the award category matches the selected filter category ID
fun matchesCatalogCategory(award: AwardResponse, selectedCategoryId: String): Boolean {
    // "all" matches every award without looking at its category.
    if (selectedCategoryId == "all") return true
    val raw  = award.category
    val de   = award.categoryDe ?: ""
    val en   = award.categoryEn ?: ""
    // Combine raw/de/en for multilingual keyword matching
    val text = "$raw $de $en".lowercase(Locale.ROOT)

    // Fixed filter IDs use keyword lists. Any other ID, such as a dynamic chip ID from
    // buildDynamicCatalogCategories, must equal one of the three category fields, ignoring case. A
    // null categoryDe or categoryEn never equals it.
    return when (selectedCategoryId) {
        "medals"        -> text.contains("kampfabzeichen") || text.contains("orden") || 
                           text.contains("ehrenzeichen") || text.contains("medal") || 
                           text.contains("cross") || text.contains("spange") || 
                           text.contains("badge") || text.contains("ww") || 
                           text.contains("abzeichen") || text.contains("schild") || 
                           text.contains("ärmelband") || text.contains("aermelband") || 
                           text.contains("kriegsmarine") || text.contains("luftwaffe")
        "uniforms"      -> text.contains("uniform") || text.contains("effekten")
        "headgear"      -> text.contains("kopfbedeckung") || text.contains("helm") || 
                           text.contains("mütze") || text.contains("headgear") || 
                           text.contains("cap") || text.contains("helmet")
        "edged_weapons" -> text.contains("blankwaffe") || text.contains("dolch") || 
                           text.contains("schwert") || text.contains("messer") || 
                           text.contains("dagger") || text.contains("knife") || 
                           text.contains("blade") || text.contains("sword")
        "firearms"      -> text.contains("schusswaffe") || text.contains("gewehr") || 
                           text.contains("pistole")
        "equipment"     -> text.contains("ausrüstung") || text.contains("koppel") || 
                           text.contains("buckle") || text.contains("equipment")
        "documents"     -> text.contains("dokument") || text.contains("urkunde") || 
                           text.contains("document") || text.contains("certificate")
        "photos"        -> text.contains("foto") || text.contains("bild") || 
                           text.contains("album") || text.contains("photo")
        "books"         -> text.contains("buch") || text.contains("literatur") || 
                           text.contains("book")
        "vehicles"      -> text.contains("fahrzeug") || text.contains("panzer") || 
                           text.contains("vehicle")
        "models"        -> text.contains("modell") || text.contains("model")
        else            -> {
            // Direct case-insensitive match on any of the category fields
            award.category.equals(selectedCategoryId, ignoreCase = true) ||
            award.categoryDe.equals(selectedCategoryId, ignoreCase = true) ||
            award.categoryEn.equals(selectedCategoryId, ignoreCase = true)
        }
    }
}

private fun iconForMasterCategory(catLower: String): ImageVector {
    return when {
        // The first matching rule wins, so "marine dolch" gets the Hardware icon because the
        // dagger check comes before the navy check. Anything unmatched gets MilitaryTech.
        catLower.contains("blankwaffe") || catLower.contains("dolch") || catLower.contains("dagger") -> Icons.Default.Hardware
        catLower.contains("kopfbedeckung") || catLower.contains("helm") || catLower.contains("headgear") -> Icons.Default.SportsMartialArts
        catLower.contains("dokument") || catLower.contains("urkunde") || catLower.contains("document") -> Icons.Default.Description
        catLower.contains("marine") || catLower.contains("navy") -> Icons.Default.DirectionsBoat
        else -> Icons.Default.MilitaryTech
    }
}

// Dynamically builds the list of category chips from the loaded awards.
// Groups items by their German category (falling back to the raw category) but uses the German or English display name.
// Chip list = [Alle Fachgebiete/All Categories] + [all categories sorted by unit count]
fun buildDynamicCatalogCategories(awards: List<AwardResponse>, isGerman: Boolean): List<DynamicCatalogCategory> {
    // Each award counts at least one unit, using the largest of variantsCount, the variants list
    // size and 1. For example, variantsCount 5 with 2 variants gives 5, and null with an empty
    // list gives 1. This total includes awards that the loop below skips for a blank category, so
    // the "all" chip can exceed the sum of the other chips.
    val totalUnits = awards.sumOf { maxOf(it.variantsCount ?: 0, it.variants.size, 1) }

    // canonicalId -> (displayLabel, unitCount)
    val grouped = linkedMapOf<String, Pair<String, Int>>()
    awards.forEach { award ->
        // Use the German category (or the raw category if it is missing or blank) as the grouping key
        val canonicalId = (award.categoryDe?.takeIf { it.isNotBlank() } ?: award.category).trim().ifBlank { return@forEach }
        // Use the display-friendly language-specific name as the chip label
        val displayLabel = getDisplayCategory(award, isGerman).ifBlank { canonicalId }
        // This uses the same at-least-one rule as totalUnits.
        val count = maxOf(award.variantsCount ?: 0, maxOf(award.variants.size, 1))
        val prev = grouped[canonicalId]
        grouped[canonicalId] = Pair(displayLabel, (prev?.second ?: 0) + count)
    }

    // Sort descending by unit count
    val sorted = grouped.entries
        .sortedByDescending { it.value.second }
        .map { (k, v) -> DynamicCatalogCategory(k, v.first, v.second, iconForMasterCategory(k.lowercase(Locale.ROOT))) }

    // The "all" chip always comes first and uses the ID that matchesCatalogCategory treats as no
    // filter.
    val allChip = DynamicCatalogCategory("all", if (isGerman) "Alle Fachgebiete" else "All Categories", totalUnits, Icons.Default.FilterList)

    return listOf(allChip) + sorted
}
