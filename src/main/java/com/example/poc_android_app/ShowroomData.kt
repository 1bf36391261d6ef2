/*
 * Keeps the showroom's award catalog in memory. It combines fifty-one static entries (ids 1 to 51)
 * with a concurrent cache of full entries keyed by id. ensureLoaded fills the cache once, first
 * from the last downloaded catalog file and then from a bundled asset. It then schedules one
 * delayed background download through syncOtaCatalogNow. cacheAwards and cacheAward let other code
 * push entries in, while getShowroomAwards and getShowroomAward read with cache entries taking
 * precedence over static ones, and each load or successful download bumps catalogRevision.
 */
package com.example.poc_android_app

import android.content.Context

import com.google.gson.reflect.TypeToken

import java.io.File

object ShowroomData {

    /**
     * Static entries are built from an id alone and are returned only while the cache holds no
     * entry with that id; their ids must stay in step with the list in getShowroomAwards and the
     * when table in getShowroomAward.
     */
    val PKA: AwardResponse = AwardResponse(id = 1)
    val ISA: AwardResponse = AwardResponse(id = 2)
    val RK_SCHICKLE: AwardResponse = AwardResponse(id = 3)
    val DK_GOLD: AwardResponse = AwardResponse(id = 4)
    val NKS_GOLD: AwardResponse = AwardResponse(id = 5)
    val FLAK_JUNCKER: AwardResponse = AwardResponse(id = 6)
    val FALLSCHIRM_GWL: AwardResponse = AwardResponse(id = 7)
    val ASA_RS: AwardResponse = AwardResponse(id = 8)
    val BKA_JUNCKER: AwardResponse = AwardResponse(id = 9)
    val EK2_100: AwardResponse = AwardResponse(id = 10)
    val HEERESDOLCH_EICKHORN: AwardResponse = AwardResponse(id = 11)
    val SA_DOLCH_PUMA: AwardResponse = AwardResponse(id = 12)
    val HJ_MESSER: AwardResponse = AwardResponse(id = 13)
    val M35_HELM: AwardResponse = AwardResponse(id = 14)
    val GENERAL_MUETZE: AwardResponse = AwardResponse(id = 15)
    val HJ_KOPPELSCHLOSS: AwardResponse = AwardResponse(id = 16)
    val FALLSCHIRM_URKUNDE: AwardResponse = AwardResponse(id = 17)
    val EK1_1939: AwardResponse = AwardResponse(id = 18)
    val WHS_1939: AwardResponse = AwardResponse(id = 19)
    val KVK1_1939: AwardResponse = AwardResponse(id = 20)
    val KVK2_1939: AwardResponse = AwardResponse(id = 21)
    val OST_MEDAILLE: AwardResponse = AwardResponse(id = 22)
    val HINDENBURG_KREUZ: AwardResponse = AwardResponse(id = 23)
    val SCHLESISCHER_ADLER: AwardResponse = AwardResponse(id = 24)
    val VWA_1939: AwardResponse = AwardResponse(id = 25)
    val EKA_LUFTWAFFE: AwardResponse = AwardResponse(id = 26)
    val UBOOT_JUNCKER: AwardResponse = AwardResponse(id = 27)
    val FLOTTEN_RSS: AwardResponse = AwardResponse(id = 28)
    val ZERSTOERER_SCHWERIN: AwardResponse = AwardResponse(id = 29)
    val SCHNELLBOOT_1FORM: AwardResponse = AwardResponse(id = 30)
    val MINENSUCHER_SCHWERIN: AwardResponse = AwardResponse(id = 31)
    val HILFSKREUZER_SCHWERIN: AwardResponse = AwardResponse(id = 32)
    val MARINEARTILLERIE_SOUVAL: AwardResponse = AwardResponse(id = 33)
    val BLOCKADEBRECHER_ETUI: AwardResponse = AwardResponse(id = 34)
    val FLUGZEUGFUEHRER_DEUTSCHBEIN: AwardResponse = AwardResponse(id = 35)
    val BEOBACHTER_JUNCKER: AwardResponse = AwardResponse(id = 36)
    val DOPPELABZEICHEN_JUNCKER: AwardResponse = AwardResponse(id = 37)
    val FLIEGERSCHUETZEN_KARNETH: AwardResponse = AwardResponse(id = 38)
    val FFS_KAMPF_GOLD: AwardResponse = AwardResponse(id = 39)
    val FFS_JAEGER_GOLD: AwardResponse = AwardResponse(id = 40)
    val SEGELFLIEGER_JUNCKER: AwardResponse = AwardResponse(id = 41)
    val FSA_HEER_JUNCKER: AwardResponse = AwardResponse(id = 42)
    val KRIMSCHILD_1941: AwardResponse = AwardResponse(id = 43)
    val DEMJANSKSCHILD_1942: AwardResponse = AwardResponse(id = 44)
    val KUBANSCHILD_1943: AwardResponse = AwardResponse(id = 45)
    val NARVIKSCHILD_CUPAL: AwardResponse = AwardResponse(id = 46)
    val AERMELBAND_KRETA: AwardResponse = AwardResponse(id = 47)
    val AERMELBAND_AFRIKA: AwardResponse = AwardResponse(id = 48)
    val SPANIENKREUZ_GOLD: AwardResponse = AwardResponse(id = 49)
    val MUTTERKREUZ_GOLD: AwardResponse = AwardResponse(id = 50)
    val SCHUTZWALL_DESCHLER: AwardResponse = AwardResponse(id = 51)

    /**
     * Keyed by award id. It is concurrent because a background thread may fill it while other
     * threads read it.
     * Entries here replace the static award with the same id and add awards
     * that have no static counterpart.
     */
    private val _dynamicAwardsCache = java.util.concurrent.ConcurrentHashMap<Int, AwardResponse>()
    // Bumped whenever the catalog held in _dynamicAwardsCache changes, so observers can refresh.
    val catalogRevision = kotlinx.coroutines.flow.MutableStateFlow(0)

    /**
     * Set true only at the end of the locked block in ensureLoaded, even when both sources failed,
     * so a failed load is not retried in this process; volatile so the unlocked first check sees
     * the write.
     */
    @Volatile private var bundledLoaded = false
    /**
     * Guards the single OTA sync thread started from ensureLoaded.
     */
    @Volatile private var otaSyncTriggered = false
    /**
     * Read and written only by warmupAsync, so a second warmup call does not start a second
     * thread.
     */
    @Volatile private var warmupStarted = false

    /**
     * Starts loading the catalog once on a background daemon thread, so the first
     * Showroom open finds it already loaded.
     */
    fun warmupAsync(context: Context) {
        if (bundledLoaded || warmupStarted) return
        warmupStarted = true
        // Only the application context is handed to the thread, so it does not keep the caller's
        // context alive.
        val ctx = context.applicationContext
        // Daemon so the thread never keeps the process from exiting; ensureLoaded running here
        // also schedules the OTA sync.
        Thread({ ensureLoaded(ctx) }, "mildex-catalog-warmup").apply {
            isDaemon = true; priority = Thread.NORM_PRIORITY - 1
        }.start()
    }

    /**
     * Blocks the calling thread while it reads the cache file and the asset. Double-checked
     * locking on bundledLoaded makes that reading run once, and callers arriving mid-load wait on
     * the lock until the cache is filled.
     */
    fun ensureLoaded(context: Context) {
        val ctx = context.applicationContext
        if (!bundledLoaded) {
            synchronized(this) {
                if (!bundledLoaded) {
                    val gson = MilDexGson.gson
                    val listType = object : TypeToken<List<AwardResponse>>() {}.type

                    try {
                        val cacheFile = File(ctx.filesDir, "ota_catalog_cache.json")
                        // Cache files of 100 bytes or fewer are skipped and the seed is used
                        // instead.
                        if (cacheFile.exists() && cacheFile.length() > 100) {
                            val cachedAwards = cacheFile.inputStream().bufferedReader(Charsets.UTF_8).use {
                                gson.fromJson<List<AwardResponse>>(it, listType)
                            }
                            // Cached entries are stored with plain puts; a null parse result, as
                            // Gson gives for empty input, leaves the cache unchanged.
                            cachedAwards?.forEach { award -> _dynamicAwardsCache[award.id] = award }
                        }
                    } catch (e: Exception) {
                        // Any read or parse failure is logged and loading continues with the
                        // bundled seed.
                        android.util.Log.e("ShowroomData", "Failed to load OTA catalog cache", e)
                    }

                    // Fill in from the bundled seed when the cache is missing or incomplete.
                    if (_dynamicAwardsCache.size < 140) {
                        try {
                            val seedName = "catalog_149.json"
                            val seedAwards = ctx.assets.open(seedName).bufferedReader(Charsets.UTF_8).use {
                                gson.fromJson<List<AwardResponse>>(it, listType)
                            }
                            if (seedAwards != null) {
                                // putIfAbsent means the seed never replaces entries from the cache
                                // file or ones already pushed through cacheAwards. Example: 120
                                // cached entries plus a 149-entry seed keep those 120 and add only
                                // the seed ids not yet present.
                                seedAwards.forEach { _dynamicAwardsCache.putIfAbsent(it.id, it) }
                            }
                        } catch (e: Exception) {
                            android.util.Log.e("ShowroomData", "Failed to load bundled catalog seed", e)
                        }
                    }

                    // Set only after both sources are read, so callers released from the lock see
                    // the complete cache.
                    bundledLoaded = true
                    // Bumped once per load, even if both sources failed and the cache is empty.
                    catalogRevision.value = catalogRevision.value + 1
                }
            }
        }
        // The OTA sync starts only once, after a 2.5 s delay, on a low-priority background thread.
        if (!otaSyncTriggered) {
            synchronized(this) {
                // Rechecked under the lock so only one caller starts the sync thread; the return
                // leaves ensureLoaded, which has nothing left to do.
                if (otaSyncTriggered) return
                otaSyncTriggered = true
            }
            Thread({
                // An interrupt only cuts the wait short; the sync still runs afterwards.
                try { Thread.sleep(2500) } catch (_: InterruptedException) {}
                syncOtaCatalogNow(ctx)
            }, "mildex-ota-sync").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
        }
    }

    /**
     * Downloads the award catalog, merges it into the dynamic cache, writes the raw response
     * to a local cache file and bumps [catalogRevision].
     * Returns the number of downloaded awards, or the current cache size on a non-2xx response or error.
     */
    fun syncOtaCatalogNow(context: android.content.Context): Int {
        return try {
            val url = java.net.URL("https://api.catalog.example/api/v1/awards?limit=500")
            // Connect timeout is 15 s and read timeout 90 s, so the call can block for a long time
            // and must stay off the main thread.
            val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 90000
                setRequestProperty("Accept", "application/json")
            }

            // Reading responseCode sends the request; failures to connect throw here and land in
            // the catch below.
            val responseCode = conn.responseCode
            if (responseCode in 200..299) {
                val jsonStr = conn.inputStream.bufferedReader().use { it.readText() }
                val listType = object : com.google.gson.reflect.TypeToken<List<AwardResponse>>() {}.type
                val liveAwards: List<AwardResponse> = MilDexGson.gson.fromJson(jsonStr, listType)

                // An empty list leaves the cache, the file and the revision untouched, yet the
                // method still returns 0.
                if (liveAwards.isNotEmpty()) {
                    // Downloaded entries overwrite by id, including detail entries; ids missing
                    // from the download stay in the cache.
                    liveAwards.forEach { award ->
                        _dynamicAwardsCache[award.id] = award
                    }
                    
                    // Persist the raw OTA response to a local cache file
                    val cacheFile = java.io.File(context.applicationContext.filesDir, "ota_catalog_cache.json")
                    // The raw string is written only after it parsed, so the next ensureLoaded
                    // reads JSON that is known to parse.
                    cacheFile.writeText(jsonStr, Charsets.UTF_8)
                    
                    // Signals observers to call getShowroomAwards again.
                    catalogRevision.value += 1
                    android.util.Log.d("ShowroomData", "OTA Catalog Sync completed: ${liveAwards.size} exhibits active")
                }
                liveAwards.size
            } else {
                // A non-2xx response returns the cache size, so callers get a count either way.
                _dynamicAwardsCache.size
            }
        } catch (e: Exception) {
            // Catches timeouts, I/O and parse errors alike and logs them at debug level.
            android.util.Log.d("ShowroomData", "OTA Catalog Sync skipped (offline): ${e.message}")
            _dynamicAwardsCache.size
        }
    }

    /**
     * Merges a batch of entries by id without bumping catalogRevision. An existing entry counts as
     * detail when it has variants or maker groups.
     */
    fun cacheAwards(awards: List<AwardResponse>) {
        awards.forEach { 
            val existing = _dynamicAwardsCache[it.id]
            // A summary must not replace a cached detail entry; only its summary fields are merged in
            if (it.isSummary == true && existing != null && (existing.variants.isNotEmpty() || existing.makerGroups.isNotEmpty())) {
                // copy keeps the existing variants, maker groups and every unlisted field. For
                // each listed field the incoming value wins when non-null, or non-blank for name
                // and category. Example: a summary with a blank name and a new valuation keeps the
                // old name and takes the new valuation.
                _dynamicAwardsCache[it.id] = existing.copy(
                    name = it.name.takeIf { n -> n.isNotBlank() } ?: existing.name,
                    category = it.category.takeIf { c -> c.isNotBlank() } ?: existing.category,
                    imageUrlFront = it.imageUrlFront ?: existing.imageUrlFront,
                    imageUrl = it.imageUrl ?: existing.imageUrl,
                    nameDe = it.nameDe ?: existing.nameDe,
                    nameEn = it.nameEn ?: existing.nameEn,
                    categoryDe = it.categoryDe ?: existing.categoryDe,
                    categoryEn = it.categoryEn ?: existing.categoryEn,
                    valuation = it.valuation ?: existing.valuation,
                    makersCount = it.makersCount ?: existing.makersCount,
                    variantsCount = it.variantsCount ?: existing.variantsCount,
                    origVariantsCount = it.origVariantsCount ?: existing.origVariantsCount,
                    fakeVariantsCount = it.fakeVariantsCount ?: existing.fakeVariantsCount,
                    searchText = it.searchText ?: existing.searchText
                )
            } else {
                // Non-summaries, and summaries with no cached detail to protect, replace the entry
                // outright.
                _dynamicAwardsCache[it.id] = it 
            }
        }
    }

    /**
     * Overwrites unconditionally, with no summary merge and no revision bump.
     */
    fun cacheAward(award: AwardResponse) {
        _dynamicAwardsCache[award.id] = award
    }

    fun getShowroomAwards(): List<AwardResponse> {
        // This order fixes the output order of the first fifty-one entries before the final sort.
        val baseStatic = listOf(
            PKA, ISA, RK_SCHICKLE, DK_GOLD, NKS_GOLD, 
            FLAK_JUNCKER, FALLSCHIRM_GWL, ASA_RS, BKA_JUNCKER,
            EK2_100, HEERESDOLCH_EICKHORN, SA_DOLCH_PUMA, HJ_MESSER,
            M35_HELM, GENERAL_MUETZE, HJ_KOPPELSCHLOSS,
            FALLSCHIRM_URKUNDE, EK1_1939, WHS_1939, KVK1_1939, KVK2_1939, OST_MEDAILLE,
            HINDENBURG_KREUZ, SCHLESISCHER_ADLER, VWA_1939, EKA_LUFTWAFFE,
            UBOOT_JUNCKER, FLOTTEN_RSS, ZERSTOERER_SCHWERIN, SCHNELLBOOT_1FORM, MINENSUCHER_SCHWERIN, HILFSKREUZER_SCHWERIN, MARINEARTILLERIE_SOUVAL, BLOCKADEBRECHER_ETUI,
            FLUGZEUGFUEHRER_DEUTSCHBEIN, BEOBACHTER_JUNCKER, DOPPELABZEICHEN_JUNCKER, FLIEGERSCHUETZEN_KARNETH, FFS_KAMPF_GOLD, FFS_JAEGER_GOLD, SEGELFLIEGER_JUNCKER, FSA_HEER_JUNCKER,
            KRIMSCHILD_1941, DEMJANSKSCHILD_1942, KUBANSCHILD_1943, NARVIKSCHILD_CUPAL, AERMELBAND_KRETA, AERMELBAND_AFRIKA, SPANIENKREUZ_GOLD, MUTTERKREUZ_GOLD, SCHUTZWALL_DESCHLER
        )
        
        // A cache entry with a static id takes that static entry's slot.
        val result = baseStatic.map { base -> _dynamicAwardsCache[base.id] ?: base }.toMutableList()
        val baseIds = baseStatic.map { it.id }.toSet()
        
        // Cache-only entries are appended after the static block in ascending id order.
        _dynamicAwardsCache.values
            .sortedBy { it.id }
            .forEach { dyn ->
                if (dyn.id !in baseIds) {
                    result.add(dyn)
                }
            }

        // sortedBy is stable, so the six listed ids move to the front in ranks 1 to 6. All others
        // share key 10 and keep their prior order.
        return result.sortedBy {
            when (it.id) {
                16292 -> 1
                16293 -> 2
                16294 -> 3
                174610 -> 4
                174611 -> 5
                16446 -> 6
                else -> 10
            }
        }
    }

    /**
     * The cache is checked before the static table, so a cached entry with id 1 to 51 wins;
     * unknown ids give null.
     */
    fun getShowroomAward(id: Int): AwardResponse? {
        _dynamicAwardsCache[id]?.let { return it }
        return when (id) {
            1 -> PKA
            2 -> ISA
            3 -> RK_SCHICKLE
            4 -> DK_GOLD
            5 -> NKS_GOLD
            6 -> FLAK_JUNCKER
            7 -> FALLSCHIRM_GWL
            8 -> ASA_RS
            9 -> BKA_JUNCKER
            10 -> EK2_100
            11 -> HEERESDOLCH_EICKHORN
            12 -> SA_DOLCH_PUMA
            13 -> HJ_MESSER
            14 -> M35_HELM
            15 -> GENERAL_MUETZE
            16 -> HJ_KOPPELSCHLOSS
            17 -> FALLSCHIRM_URKUNDE
            18 -> EK1_1939
            19 -> WHS_1939
            20 -> KVK1_1939
            21 -> KVK2_1939
            22 -> OST_MEDAILLE
            23 -> HINDENBURG_KREUZ
            24 -> SCHLESISCHER_ADLER
            25 -> VWA_1939
            26 -> EKA_LUFTWAFFE
            27 -> UBOOT_JUNCKER
            28 -> FLOTTEN_RSS
            29 -> ZERSTOERER_SCHWERIN
            30 -> SCHNELLBOOT_1FORM
            31 -> MINENSUCHER_SCHWERIN
            32 -> HILFSKREUZER_SCHWERIN
            33 -> MARINEARTILLERIE_SOUVAL
            34 -> BLOCKADEBRECHER_ETUI
            35 -> FLUGZEUGFUEHRER_DEUTSCHBEIN
            36 -> BEOBACHTER_JUNCKER
            37 -> DOPPELABZEICHEN_JUNCKER
            38 -> FLIEGERSCHUETZEN_KARNETH
            39 -> FFS_KAMPF_GOLD
            40 -> FFS_JAEGER_GOLD
            41 -> SEGELFLIEGER_JUNCKER
            42 -> FSA_HEER_JUNCKER
            43 -> KRIMSCHILD_1941
            44 -> DEMJANSKSCHILD_1942
            45 -> KUBANSCHILD_1943
            46 -> NARVIKSCHILD_CUPAL
            47 -> AERMELBAND_KRETA
            48 -> AERMELBAND_AFRIKA
            49 -> SPANIENKREUZ_GOLD
            50 -> MUTTERKREUZ_GOLD
            51 -> SCHUTZWALL_DESCHLER
            else -> null
        }
    }

    /**
     * The JvmName keeps this getter's JVM name from clashing with getShowroomAwards(); each read
     * builds a fresh list.
     */
    @get:JvmName("showroomAwardsList")
    val showroomAwards: List<AwardResponse> get() = getShowroomAwards()
}
