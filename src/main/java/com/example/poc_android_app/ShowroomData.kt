package com.example.poc_android_app

import android.content.Context

import com.google.gson.reflect.TypeToken

import java.io.File

/**
 * Holds the award catalog. Entries come from the OTA cache file and a bundled seed, keyed by award
 * id.
 */
object ShowroomData {

    val PKA: AwardResponse
    val ISA: AwardResponse
    val RK_SCHICKLE: AwardResponse
    val DK_GOLD: AwardResponse
    val NKS_GOLD: AwardResponse
    val FLAK_JUNCKER: AwardResponse
    val FALLSCHIRM_GWL: AwardResponse
    val ASA_RS: AwardResponse
    val BKA_JUNCKER: AwardResponse
    val EK2_100: AwardResponse
    val HEERESDOLCH_EICKHORN: AwardResponse
    val SA_DOLCH_PUMA: AwardResponse
    val HJ_MESSER: AwardResponse
    val M35_HELM: AwardResponse
    val GENERAL_MUETZE: AwardResponse
    val HJ_KOPPELSCHLOSS: AwardResponse
    val FALLSCHIRM_URKUNDE: AwardResponse
    val EK1_1939: AwardResponse
    val WHS_1939: AwardResponse
    val KVK1_1939: AwardResponse
    val KVK2_1939: AwardResponse
    val OST_MEDAILLE: AwardResponse
    val HINDENBURG_KREUZ: AwardResponse
    val SCHLESISCHER_ADLER: AwardResponse
    val VWA_1939: AwardResponse
    val EKA_LUFTWAFFE: AwardResponse
    val UBOOT_JUNCKER: AwardResponse
    val FLOTTEN_RSS: AwardResponse
    val ZERSTOERER_SCHWERIN: AwardResponse
    val SCHNELLBOOT_1FORM: AwardResponse
    val MINENSUCHER_SCHWERIN: AwardResponse
    val HILFSKREUZER_SCHWERIN: AwardResponse
    val MARINEARTILLERIE_SOUVAL: AwardResponse
    val BLOCKADEBRECHER_ETUI: AwardResponse
    val FLUGZEUGFUEHRER_DEUTSCHBEIN: AwardResponse
    val BEOBACHTER_JUNCKER: AwardResponse
    val DOPPELABZEICHEN_JUNCKER: AwardResponse
    val FLIEGERSCHUETZEN_KARNETH: AwardResponse
    val FFS_KAMPF_GOLD: AwardResponse
    val FFS_JAEGER_GOLD: AwardResponse
    val SEGELFLIEGER_JUNCKER: AwardResponse
    val FSA_HEER_JUNCKER: AwardResponse
    val KRIMSCHILD_1941: AwardResponse
    val DEMJANSKSCHILD_1942: AwardResponse
    val KUBANSCHILD_1943: AwardResponse
    val NARVIKSCHILD_CUPAL: AwardResponse
    val AERMELBAND_KRETA: AwardResponse
    val AERMELBAND_AFRIKA: AwardResponse
    val SPANIENKREUZ_GOLD: AwardResponse
    val MUTTERKREUZ_GOLD: AwardResponse
    val SCHUTZWALL_DESCHLER: AwardResponse

    /**
     * Keyed by award id. It is concurrent because a background thread may fill it while other
     * threads read it.
     */
    private val dynamicAwardsCache = java.util.concurrent.ConcurrentHashMap<Int, AwardResponse>()
    // Bumped whenever the catalog held in dynamicAwardsCache changes, so observers can refresh.
    val catalogRevision = kotlinx.coroutines.flow.MutableStateFlow(0)

    @Volatile private var bundledLoaded = false
    @Volatile private var otaSyncTriggered = false
    @Volatile private var warmupStarted = false

    /**
     * Starts loading the catalog once on a background daemon thread, so the first
     * Showroom open finds it already loaded.
     */
    fun warmupAsync(context: Context) {
        if (bundledLoaded || warmupStarted) return
        warmupStarted = true
        // The thread keeps the application context rather than the caller's, since it may outlive
        // the caller.
        val ctx = context.applicationContext
        Thread({ ensureLoaded(ctx) }, "mildex-catalog-warmup").apply {
            isDaemon = true; priority = Thread.NORM_PRIORITY - 1
        }.start()
    }

    /**
     * Reads files on the calling thread on the first call. Later calls skip the load and only
     * start the OTA sync once.
     */
    fun ensureLoaded(context: Context) {
        val ctx = context.applicationContext
        if (!bundledLoaded) {
            // Double-checked with the volatile flag: only the first caller loads, and the others
            // wait here and then skip.
            synchronized(this) {
                if (!bundledLoaded) {
                    val gson = MilDexGson.gson
                    val listType = object : TypeToken<List<AwardResponse>>() {}.type

                    try {
                        val cacheFile = File(ctx.filesDir, "ota_catalog_cache.json")
                        // Files of 100 bytes or less are skipped, so the bundled seed supplies the
                        // whole catalog.
                        if (cacheFile.exists() && cacheFile.length() > 100) {
                            val seg = cacheFile.inputStream().bufferedReader(Charsets.UTF_8).use {
                                gson.fromJson<List<AwardResponse>>(it, listType)
                            }
                            // Plain assignment, so a later duplicate id in the file replaces an
                            // earlier one. A null parse adds nothing.
                            seg?.forEach { award -> dynamicAwardsCache[award.id] = award }
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("ShowroomData", "Failed to load OTA catalog cache", e)
                    }

                    // Fill in from the bundled seed when the cache is missing or incomplete.
                    if (dynamicAwardsCache.size < 140) {
                        try {
                            val seedName = "catalog_149.json"
                            val seg = ctx.assets.open(seedName).bufferedReader(Charsets.UTF_8).use {
                                gson.fromJson<List<AwardResponse>>(it, listType)
                            }
                            if (seg != null) {
                                // putIfAbsent keeps entries read from the OTA cache, so the seed
                                // only fills missing ids. Within the seed, the first duplicate
                                // wins.
                                seg.forEach { dynamicAwardsCache.putIfAbsent(it.id, it) }
                            }
                        } catch (e: Exception) {
                            android.util.Log.e("ShowroomData", "Failed to load bundled catalog seed", e)
                        }
                    }

                    // Set even if both sources failed, so no later call reloads. The revision bump
                    // lets catalogRevision observers reread.
                    bundledLoaded = true
                    catalogRevision.value = catalogRevision.value + 1
                }
            }
        }
        // The OTA sync starts only once, after a 2.5 s delay, on a low-priority background thread.
        if (!otaSyncTriggered) {
            otaSyncTriggered = true
            Thread({
                try { Thread.sleep(2500) } catch (_: InterruptedException) {}
                syncOtaCatalogNow(ctx)
            }, "mildex-ota-sync").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
        }
    }
}
