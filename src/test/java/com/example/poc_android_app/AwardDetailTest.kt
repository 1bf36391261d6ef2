/*
 * Tests the award detail screen: some tests start the app, log in through AppDriver and check the
 * screen together with what StubServer records, and others call the screen's selection, gating,
 * formatting and grouping functions directly. Login, paywall and tier state live in
 * CatalogPreferences and outlast a test, so @Before and @After reset them. Pure-function tests
 * never launch the app and leave app null.
 */
package com.example.poc_android_app

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Award detail, its makers and glossary, and adding a variant to the vault. */
@RunWith(RobolectricTestRunner::class)
class AwardDetailTest {
    private val pka = "Panzerkampfabzeichen in Silber" // award 1, the free sample
    private val isa = "Infanterie-Sturmabzeichen in Silber" // award 2
    /**
     * Holds the app started by openAward so closeApp can end it; it stays null in tests that never
     * launch the app.
     */
    private var app: AppDriver? = null

    @Before
    fun fresh() {
        // With no token left from an earlier test, every launch starts at the login screen that
        // AppDriver.login expects.
        CatalogPreferences.activeAccessToken = null
    }

    /**
     * The paywall and tier states are reset while the app still runs, then the app is ended and its last
     * calls come back: a state change or main-thread work left pending at a test's end stalls Compose in the next.
     */
    @After
    fun closeApp() {
        CatalogPreferences.subscriptionTierState = "FREE"
        CatalogPreferences.showPaywallModalState = false
        CatalogPreferences.paywallTriggerContextState = null
        app?.let { runCatching { it.close() } }
        // About 320 ms of virtual main-looper time, in 16 ms frames, so the closed app's last
        // callbacks run now and not during the next test.
        repeat(20) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
    }

    /**
     * Launches, logs in, opens the named award, and returns once the "All (" text shows the detail
     * has loaded.
     */
    private fun openAward(name: String): AppDriver {
        val app = launchApp().also { this.app = it }
        // Each call uses a new e-mail address, so no two tests log in as the same collector.
        app.login("award-${System.nanoTime()}@example.com")
        app.waitForText(name)
        app.click(name)
        app.waitForText("All (")
        return app
    }

    /**
     * This collector's vault entries as StubServer holds them; a collector with no array yet gives
     * an empty list.
     */
    private fun vault(cid: String) = StubServer.state().getAsJsonObject("vault").getAsJsonArray(cid)?.map { it.asJsonObject } ?: emptyList()

    @Test
    fun detailShowsGalleryAndTextsZoomsAndReportsTheViewTime() {
        val app = openAward(pka)
        // The gallery's Front and Back labels and the Maker section must be on screen before any
        // interaction.
        assertTrue(app.has("Front") && app.has("Back") && app.has("Maker"))
        app.click("Front") // the hero image opens the zoom viewer (award 1 is free)
        app.waitForText("Zoomed image")
        app.click("Close")
        assertFalse(app.has("Zoomed image"))
        // Leaving the detail should report the view, so the test then waits for an item_view
        // telemetry event for award 1 from this collector.
        app.click(app.activity.getString(R.string.cd_back))
        val cid = CatalogPreferences.getCollectorId(app.activity)
        // waitFor is needed because the report reaches StubServer asynchronously.
        assertTrue(app.waitFor {
            StubServer.state().getAsJsonArray("telemetry").map { it.asJsonObject }.any {
                it.get("collector_id").asString == cid && it.get("event_type").asString == "item_view" && it.get("award_id").asInt == 1
            }
        })
    }

    @Test
    fun makerDossierWithSpecificationsAndGlossaryAndLockedMakers() {
        val app = openAward(pka)
        app.click("C.E. Juncker")
        app.waitForText("‹ All makers")
        assertTrue(app.has("Specifications") && app.has("Dimensions") && app.has("Collector Glossary"))
        app.click("Nickel Silver")
        app.waitForText("Silvery copper-nickel-zinc alloy")
        // The first variant's sizes are shown with two decimals, height before width.
        assertTrue(app.has("59.99 mm × 41.74 mm"))
        app.click("Design Typ I – Solid Zinc") // the second variant has no sizes
        // Recomposition runs on later frames, so a one-time check right after the click could
        // still find the old sizes.
        assertTrue(app.waitFor { !app.has("59.99 mm") })
        app.click("‹ All makers")
        app.waitForText("Karl Wurster")

        // Award 2 on the free tier: only the first maker opens, the others and the images ask to pay.
        app.click(app.activity.getString(R.string.cd_back))
        app.waitForText(isa)
        app.click(isa)
        app.waitForText("Arbeitsgemeinschaft")
        app.click("Arbeitsgemeinschaft")
        // On award 2 a non-first maker shows the unlock prompt with the maker's name and does not
        // open the dossier.
        app.waitForText("Unlock Maker Dossier 'Arbeitsgemeinschaft")
        assertFalse(app.has("‹ All makers"))
    }

    @Test
    fun variantGoesToTheVaultAndBackAndTheLimitOpensThePaywall() {
        val app = openAward(pka)
        val ctx = app.activity
        val cid = CatalogPreferences.getCollectorId(ctx)
        // An entry of the award without a variant: the variant's button removes it, on the server too.
        PersonalVaultStore.toggleVariant(ctx, null, 1, null, null)
        // The local toggle has to reach StubServer before the screen's Remove is tested against
        // it.
        assertTrue(app.waitFor { vault(cid).any { it.get("award_id").asInt == 1 } })
        app.click("C.E. Juncker")
        app.click("Remove")
        app.waitForText("+ Add to Vault")
        assertTrue(app.waitFor { vault(cid).isEmpty() })
        app.click("+ Add to Vault")
        app.waitForText("Remove")
        // Adding from the dossier saves variant 101 of award 1 locally, and the next check waits
        // for the server copy.
        assertTrue(PersonalVaultStore.isVariantSaved(ctx, 1, 101))
        assertTrue(app.waitFor { vault(cid).any { it.get("variant_id").asInt == 101 } })
        app.click("Remove")
        app.waitForText("+ Add to Vault")
        // Removing that variant leaves no entry for award 1 at all.
        assertFalse(PersonalVaultStore.isSaved(ctx, 1))
        assertTrue(app.waitFor { vault(cid).isEmpty() })

        // The free tier holds three entries: the fourth opens the paywall and is not added.
        (2..4).forEach { PersonalVaultStore.toggleVariant(ctx, null, it, null, null) }
        app.click("+ Add to Vault")
        // The fourth add is refused: the paywall flag is raised and the store still holds the
        // three entries added just before.
        assertTrue(CatalogPreferences.showPaywallModalState)
        assertEquals(3, PersonalVaultStore.getEntries(ctx).size)
    }

    @Test
    fun gatesOfMakersAndVariants() {
        val chosen = mutableListOf<String>()
        val a = MakerGroupResponse(slug = "a", name = "A")
        val b = MakerGroupResponse(slug = "b", name = "B")
        CatalogPreferences.subscriptionTierState = "FREE"
        // On the FREE tier both forensic details and macro zoom are open for award 1 and closed
        // for award 2.
        assertTrue(CatalogPreferences.canAccessForensicDetails(1) && CatalogPreferences.canAccessMacroZoom(1))
        assertFalse(CatalogPreferences.canAccessForensicDetails(2) || CatalogPreferences.canAccessMacroZoom(2))
        // With the first flag false the callback does not run and the paywall opens with the
        // dossier context.
        nextMakerAction(false, false, { chosen += it.slug }, b)
        assertTrue(CatalogPreferences.showPaywallModalState && chosen.isEmpty())
        assertEquals("Unlock all Maker Dossiers", CatalogPreferences.paywallTriggerContextState)
        selectMakerAction({ chosen += it.slug }, a)
        // selectMakerAction always calls back, and nextMakerAction with its first flag true calls
        // back too, so the chosen order is a then b.
        nextMakerAction(true, false, { chosen += it.slug }, b)
        assertEquals(listOf("a", "b"), chosen)
    }

    @Test
    fun initialMakerSelectionBranches() {
        val g1 = MakerGroupResponse(slug = "juncker", name = "C.E. Juncker", variants = listOf(VariantResponse(id = 11, catalogNo = "1.1.1"), VariantResponse(id = 12, catalogNo = "1.1.6")))
        val g2 = MakerGroupResponse(slug = "wurster", name = "Karl Wurster", variants = listOf(VariantResponse(id = 21, catalogNo = "1.2.1"), VariantResponse(id = 22, catalogNo = "1.2.2")))
        val groups = listOf(g1, g2)
        // Runs applyInitialMakerSelection on fresh state and returns the selected group, the index
        // it set and how many times its two callbacks ran.
        fun run(list: List<MakerGroupResponse>, variantId: Int?, query: String?, single: Boolean = false, current: MakerGroupResponse? = null): Triple<MakerGroupResponse?, Int, Int> {
            val sel = mutableStateOf(current)
            val idx = mutableIntStateOf(0)
            var consumed = 0
            applyInitialMakerSelection(list, variantId, query, { consumed++ }, { consumed++ }, single, sel, idx)
            return Triple(sel.value, idx.intValue, consumed)
        }
        assertEquals(Triple(g2, 1, 2), run(groups, 22, "Juncker")) // the variant id wins over the query
        assertEquals(Triple(g1, 1, 2), run(groups, null, "Juncker 1.1.6")) // query: maker and catalogue number
        // Both callbacks still run once each, so a miss consumes the request as well.
        assertEquals(Triple(null, 0, 2), run(groups, 99, "zz")) // nothing matched, still consumed
        // With single set and nothing requested, the first group is selected and neither callback
        // runs.
        assertEquals(Triple(g1, 0, 0), run(groups, null, null, single = true))
        assertEquals(Triple(null, 0, 0), run(emptyList(), 11, "Juncker"))
        val reloaded = g1.copy(name = "C.E. Juncker, Berlin")
        // A reloaded list replaces the current selection with the group of the same slug, and the
        // given variant id 22 is not applied.
        assertEquals(Triple(reloaded, 0, 0), run(listOf(reloaded, g2), 22, null, current = g1)) // swapped by slug
    }

    @Test
    fun unitsFollowTheMeasurementSystem() {
        val award = AwardResponse(id = 1)
        val v = VariantResponse(heightMm = 49.0, widthMm = 33.0, weightG = 9.5)
        assertEquals("49.0 mm × 33.0 mm", formatConciseDimensions(v, award, false, MeasurementSystem.METRIC))
        // 49 / 25.4 = 1.929 and 33 / 25.4 = 1.299, rounded to two decimals as 1.93 in and 1.30 in.
        assertEquals("1.93 in × 1.30 in", formatConciseDimensions(v, award, false, MeasurementSystem.IMPERIAL_UK))
        assertEquals("9.5 g", formatSingleTargetWeight(v, award, false, MeasurementSystem.METRIC))
        // 9.5 g / 28.35 = 0.335, shown as 0.34 oz; the text-only 20 g below gives 0.705, shown as
        // 0.71 oz.
        assertEquals("0.34 oz", formatSingleTargetWeight(v, award, false, MeasurementSystem.IMPERIAL_UK))
                assertEquals("325.12 oz", UnitConverter.formatWeight("9.217 g", MeasurementSystem.IMPERIAL_UK))
        // A weight given only as text goes through the converter too, without throwing.
        assertEquals("0.71 oz", formatSingleTargetWeight(VariantResponse(weightTarget = "20 g"), award, false, MeasurementSystem.IMPERIAL_UK))
    }

    @Test
    fun makerGroupsFromTheServerOrFromTheVariants() {
        val server = AwardResponse(makerGroups = listOf(
            MakerGroupResponse(slug = "s", name = "Schickle"),
            MakerGroupResponse(slug = "u", name = "Unmarkiert"),
            MakerGroupResponse(slug = "l", name = "Unmarkiert", ldoNumber = "L/12"),
        ))
        // A server group named Unmarkiert is an unknown design unless it carries an LDO number;
        // every other group is a known maker.
        assertEquals(listOf("known_maker", "unknown_design", "known_maker"), resolveMakerGroupsForAward(server, true).map { it.makerCategory })

        val variants = AwardResponse(imageUrl = "award.jpg", variants = listOf(
            VariantResponse(id = 1, makerName = "C.E. Juncker (Kat.-Nr. 1.1), Berlin"),
            VariantResponse(id = 2, makerName = "c.e. juncker, Berlin", imageUrlMark = "mark.jpg"),
            VariantResponse(id = 3, makerName = "C.E. Juncker, Berlin", isOriginal = false),
            VariantResponse(id = 4, makerName = ""),
        ))
        val groups = resolveMakerGroupsForAward(variants, false)
        // Variants 1 and 2 merge, since the maker name is compared in lower case and without
        // "(Kat.-Nr. …)". Variant 3 forms a separate _fake group, and the blank name of variant 4
        // falls under "unknown maker".
        assertEquals(listOf("c.e. juncker_orig", "c.e. juncker_fake", "unknown maker_orig"), groups.map { it.slug })
        val g = groups[0]
        // The merged group's preview comes from the award's image, while its hallmark comes from
        // variant 2, the only one that has a mark image.
        assertEquals(listOf("C.E. Juncker", "Berlin", "known_maker", "award.jpg", "mark.jpg", 2), listOf(g.name, g.location, g.makerCategory, g.previewImageUrl, g.hallmarkImageUrl, g.variantsCount))
        assertEquals("fake_type", groups[1].makerCategory)
        assertEquals("unknown_design", groups[2].makerCategory)
        // A blank query matches no group and gives null.
        assertNull(findMatchingMakerGroupAndroid(groups, "  "))
    }
}
