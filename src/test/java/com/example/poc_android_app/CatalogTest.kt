/*
 * Checks the award catalogue screen and the data layer behind it: the ShowroomData cache, category
 * matching, chip building and the sort modes. The UI tests launch the app, sign in and drive the
 * list through AppDriver, and they also read the cached awards and the stub server's telemetry.
 * The pure tests call matchesCatalogCategory, buildDynamicCatalogCategories, sortCatalogAwards and
 * ShowroomData.cacheAwards directly. freshCatalog runs before and after every test. It waits for
 * threads whose names start with mildex-, then resets ShowroomData's private cache and flags and
 * CatalogCacheManager's initialized flag by reflection, so each test loads the catalogue from
 * nothing.
 */
package com.example.poc_android_app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/** The catalogue list and the catalogue data behind it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private val pka = "Panzerkampfabzeichen in Silber" // award 1

    /** The catalogue singletons outlive a test in Robolectric's sandbox: start each test from an empty cache. */
    @Before
    @After
    fun freshCatalog() {
        // a warm-up or OTA sync thread of an earlier launch must not land in this test
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("mildex-") }.forEach { it.join(15000) }
        // Opens a private field for reading and writing. getDeclaredField throws
        // NoSuchFieldException if the field name no longer exists, which fails every test in this
        // class.
        fun field(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }
        (field(ShowroomData::class.java, "_dynamicAwardsCache").get(ShowroomData) as MutableMap<*, *>).clear()
        // These flags and the initialized flag below are set back to false, so a later launch does
        // not find them already set.
        listOf("bundledLoaded", "otaSyncTriggered", "warmupStarted").forEach { field(ShowroomData::class.java, it).set(ShowroomData, false) }
        field(CatalogCacheManager::class.java, "initialized").set(CatalogCacheManager, false)
    }

    /**
     * Returns the on-screen texts that equal the display name of any cached award, in screen
     * order. Duplicates stay in, so callers apply distinct().
     */
    private fun AppDriver.awardNames(): List<String> {
        val names = ShowroomData.getShowroomAwards().map { getDisplayName(it, false) }.toSet()
        return texts().filter { it in names }
    }

    @Test
    fun catalogueFromTheStandInWithCategorySortViewTypeAndTap() {
        // The sort menu's popup asks for a frame in every frame: frames come with the clock (as CardCollectionTest)
        ShadowChoreographer.setPaused(true)
        // With a 16 ms frame delay the main looper can go idle between frames.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val app = launchApp()
        app.login("catalog-${System.nanoTime()}@example.com")
        // Seeing award 1's name shows that the list has rendered.
        app.waitForText(pka)
        // fetchAwardsOnStartup cached the stand-in's summaries
        assertTrue(app.waitFor { ShowroomData.getShowroomAward(3)?.isSummary == true })

        // The chip label carries its count. Choosing it should narrow the list to the navy awards
        // alone.
        app.click("Navy badges (8)")
        assertTrue(app.waitFor { app.has("UBOOT JUNCKER") && !app.has(pka) })
        assertEquals("Kriegsmarine-Abzeichen", CatalogPreferences.getCategoryId(app.activity)) // the German category is the id
        // Going to Settings and back rebuilds the catalogue. Seeing navy awards again therefore
        // shows that the saved category was read back.
        app.click(app.activity.getString(R.string.nav_settings))
        app.click(app.activity.getString(R.string.catalog_title))
        assertTrue("saved category not read back", app.waitFor { app.has("ZERSTOERER SCHWERIN") && !app.has(pka) })

        app.click("All Categories")
        // The navy chip holds 8 awards, so more than 8 distinct names shows that All Categories
        // removed the filter.
        assertTrue(app.waitFor { app.awardNames().distinct().size > 8 })
        // Names are compared ignoring case. The size check keeps an empty or still-filtered list
        // from counting as sorted.
        fun sortedByName() = app.awardNames().distinct().let { it.size > 8 && it == it.sortedBy { n -> n.lowercase() } }
        // The default order must not already be alphabetical, or the later check would prove
        // nothing.
        assertFalse(sortedByName())
        app.click("Catalog Default")
        app.click("Alphabetical (A–Z)")
        assertTrue(app.waitFor { sortedByName() })

        app.click("Switch view")
        // Upper-cased category names, to compare with the text on the grid cards.
        val upperCategories = ShowroomData.getShowroomAwards().map { getDisplayCategory(it, false).uppercase() }.toSet()
        assertTrue(app.waitFor { app.texts().any { it in upperCategories } }) // the grid card upper-cases the category
        assertEquals(CatalogViewType.GRID, CatalogPreferences.getViewType(app.activity))
        val cid = CatalogPreferences.getCollectorId(app.activity)
        // The view change is expected to reach the stub server as view_mode_change telemetry for
        // this collector.
        assertTrue(app.waitFor {
            StubServer.state().getAsJsonArray("telemetry").map { it.asJsonObject }
                .any { it.get("collector_id").asString == cid && it.get("event_type").asString == "view_mode_change" }
        })

        val first = app.awardNames().first()
        app.click(first)
        // Tapping an award opens its detail, where Switch view is gone but the award's name still
        // shows.
        assertTrue(app.waitFor { !app.has("Switch view") && app.has(first) })
    }

    @Test
    fun otaCacheFileThenBundledSeedThenOtaSyncFillOneCache() {
        // The OTA cache file in filesDir is written before launch, so the first load reads it.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "ota_catalog_cache.json")
        // Award 1 gets a name the seed lacks, and 900001 is an id outside 1..51. This lets the
        // test tell which source each entry came from.
        file.writeText("""[{"id": 1, "name": "OTA cached name", "category": "Kampfabzeichen"}, {"id": 900001, "name": "OTA only award", "category": "Kampfabzeichen"}]""")
        val app = launchApp() // onCreate: CatalogCacheManager.init -> ShowroomData.warmupAsync -> ensureLoaded
        // Award 2 is not in the file, so its name comes from the bundled seed.
        assertTrue(app.waitFor { ShowroomData.getShowroomAward(2)?.name == "Infanterie-Sturmabzeichen in Silber" })
        assertEquals("OTA cached name", ShowroomData.getShowroomAward(1)?.name) // the file wins over the seed
        // The seed's ids 1..51 come first, then the file's extra id.
        assertEquals((1..51).toList() + 900001, ShowroomData.getShowroomAwards().map { it.id })
        // 2.5 s later syncOtaCatalogNow overwrites the entries and the file with the stand-in's catalogue
        assertTrue(app.waitFor(20000) { !file.readText().contains("OTA cached name") })
        // After the sync, award 1 has the server's name again, and 900001 is still the last entry,
        // so the sync did not drop the file's extra award.
        assertEquals(pka, ShowroomData.getShowroomAward(1)?.name)
        assertEquals(900001, ShowroomData.showroomAwards.last().id)
    }

    /**
     * Builds an AwardResponse with only the id, the name and the three category fields set.
     */
    private fun award(id: Int, name: String = "", category: String = "", de: String? = null, en: String? = null) =
        AwardResponse(id = id, name = name, category = category, categoryDe = de, categoryEn = en)

    @Test
    fun categoryMatchingAndChips() {
        // The three awards differ in which translation is set: English only, English with 3
        // variants, German only.
        val badge = award(1, category = "Kampfabzeichen", en = "Combat badges")
        val helmet = award(2, category = "Kopfbedeckungen", en = "Headgear").copy(variantsCount = 3)
        val dagger = award(3, category = "Blankwaffen", de = "Blankwaffen")
        // "all" matches every award, even one without a category.
        assertTrue(listOf(badge, helmet, dagger, award(4)).all { matchesCatalogCategory(it, "all") })
        // The group keys medals, headgear and edged_weapons each select exactly one of the three
        // German categories here.
        assertEquals(listOf(badge), listOf(badge, helmet, dagger).filter { matchesCatalogCategory(it, "medals") })
        assertEquals(listOf(helmet), listOf(badge, helmet, dagger).filter { matchesCatalogCategory(it, "headgear") })
        assertEquals(listOf(dagger), listOf(badge, helmet, dagger).filter { matchesCatalogCategory(it, "edged_weapons") })
        // Matching ignores case and also accepts the raw German category as a key.
        assertTrue(matchesCatalogCategory(helmet, "HEADGEAR") && matchesCatalogCategory(helmet, "kopfbedeckungen"))
        assertFalse(matchesCatalogCategory(badge, "Kopfbedeckungen"))

        // An award whose category is a single space produces no chip.
        val chips = buildDynamicCatalogCategories(listOf(badge, helmet, dagger, award(5, category = " ")), false)
        // After "all", the chips follow variant count, highest first. The two ties at 1 keep their
        // input order.
        assertEquals(listOf("all", "Kopfbedeckungen", "Kampfabzeichen", "Blankwaffen"), chips.map { it.id })
        // A label uses categoryEn when it is set; otherwise it falls back to the German id.
        assertEquals(listOf("All Categories", "Headgear", "Combat badges", "Blankwaffen"), chips.map { it.label })
        // A null variantsCount counts as 1. "all" sums every award, the blank-category one
        // included: 1 + 3 + 1 + 1 = 6.
        assertEquals(listOf(6, 3, 1, 1), chips.map { it.variantCount })
        // With the German flag, the "all" chip has a German label even for an empty list.
        assertEquals("Alle Fachgebiete", buildDynamicCatalogCategories(emptyList(), true).single().label)
    }

    @Test
    fun eachSortModesOrder() {
        // Builds an award with an optional worn-condition price, update date and variant count.
        fun priced(id: Int, name: String, worn: String?, updated: String?, variants: Int?) = award(id, name).copy(
            valuation = worn?.let { ValuationResponse(wornCondition = it) }, updatedAt = updated, variantsCount = variants
        )
        val a = priced(1, "beta", "1.200 – 1.800", "2024-01-02", 2)
        val b = priced(2, "Alpha", null, null, null)
        val c = priced(3, "gamma", "900", "2024-01-02", 5)
        val d = priced(4, "delta", "0", "2024-03-01", 1)
        val list = listOf(a, b, c, d)
        fun order(mode: CatalogSortMode) = sortCatalogAwards(list, mode, false).map { it.id }
        // DEFAULT returns the very same list instance, with nothing sorted.
        assertSame(list, sortCatalogAwards(list, CatalogSortMode.DEFAULT, false))
        // NEWEST orders by id, highest first.
        assertEquals(listOf(4, 3, 2, 1), order(CatalogSortMode.NEWEST))
        // d's March date comes first. The tie on 2024-01-02 puts id 3 before id 1, and b, which
        // has no date, comes last.
        assertEquals(listOf(4, 3, 1, 2), order(CatalogSortMode.UPDATED))
        // The price "0" ranks with the unpriced entries, after b.
        assertEquals(listOf(3, 1, 2, 4), order(CatalogSortMode.PRICE_ASC)) // 900, 1500, then unpriced
        // 1500 comes before 900, and the two entries without a usable price stay in the same order
        // as in PRICE_ASC.
        assertEquals(listOf(1, 3, 2, 4), order(CatalogSortMode.PRICE_DESC))
        // c's 5 comes before a's 2. b, which has no count, sits before d's 1.
        assertEquals(listOf(3, 1, 2, 4), order(CatalogSortMode.VARIANTS_DESC))
        // The name sort ignores case: Alpha, beta, delta, gamma.
        assertEquals(listOf(2, 1, 4, 3), order(CatalogSortMode.NAME_ASC))
        // Dots are read as thousands separators, and the mid value of the range is (1200 + 1800) /
        // 2 = 1500.
        assertEquals(1500.0, parseMidEurForSort("1.200 – 1.800")!!, 0.0)
    }

    @Test
    fun cacheMergesSummaryIntoDetailEntries() {
        val variant = VariantResponse(id = 77, makerName = "Maker")
        val detail = award(800001, "Detail name", "Kampfabzeichen").copy(variants = listOf(variant), description = "long text", variantsCount = 1)
        val plain = award(800002, "Plain", "Kampfabzeichen")
        // The full detail entries are cached first, then the summaries for the same ids are cached
        // over them.
        ShowroomData.cacheAwards(listOf(detail, plain))
        val summary = AwardResponse(id = 800001, name = "Summary name", category = "", isSummary = true, variantsCount = 4)
        ShowroomData.cacheAwards(listOf(summary, award(800002, "Plain summary").copy(isSummary = true)))

        val merged = ShowroomData.getShowroomAward(800001)!!
        assertEquals("Summary name", merged.name)         // the summary's non-blank fields win
        assertEquals("Kampfabzeichen", merged.category)   // blank ones keep the detail's
        assertEquals(4, merged.variantsCount)
        assertEquals(listOf(variant), merged.variants)    // the detail stays
        assertEquals("long text", merged.description)
        assertEquals("Plain summary", ShowroomData.getShowroomAward(800002)!!.name) // no detail: replaced
        ShowroomData.cacheAwards(listOf(award(800001, "Full again")))
        assertEquals(emptyList<VariantResponse>(), ShowroomData.getShowroomAward(800001)!!.variants) // a non-summary replaces
        ShowroomData.cacheAward(detail)
        // cacheAward stores the instance it is given, not a merged copy.
        assertSame(detail, ShowroomData.getShowroomAward(800001))
        assertEquals(51, ShowroomData.getShowroomAward(51)!!.id) // not cached: the built-in award
    }
}
