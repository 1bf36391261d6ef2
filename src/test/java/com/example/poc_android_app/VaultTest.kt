/*
 * Tests the vault tab against the stub server. vault() logs in, writes three entries straight
 * through NetworkClient.api, opens the tab and waits for them, so each UI test starts from known
 * server data. Checks compare three copies of the same entries: what the screen shows (texts(),
 * has()), what PersonalVaultStore holds locally, and what stubItems() reads from the server state.
 * eachSortMode calls sortVaultItems on hand-built pairs without launching the app. The sync test
 * calls PersonalVaultStore.syncWithCloud without the UI.
 */
package com.example.poc_android_app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The vault tab, its entries from the stand-in, totals, search, categories, sort, edit and remove. */
@RunWith(RobolectricTestRunner::class)
class VaultTest {
    /**
     * The nanoTime suffix makes a new collector per test, so the three entries in vault() are the
     * only ones on the server for that id.
     */
    private val email = "vault-${System.nanoTime()}@example.com"

    @Before
    fun fresh() {
        CatalogPreferences.activeAccessToken = null
    }

    /**
     * runBlocking waits for the suspend upsert, so the entry exists on the server before the tab
     * loads. A null price stores an entry with no purchase price.
     */
    private fun put(cid: String, awardId: Int, condition: String, price: Double?, notes: String, addedAt: String) = runBlocking {
        NetworkClient.api.upsertVaultItem(VaultItemUpsertPayload(cid, awardId, condition = condition, purchasePriceEur = price, notes = notes, addedAt = addedAt))
    }

    /**
     * A collector with no vault yet yields an empty list, so none { } checks still pass once every
     * entry is removed.
     */
    private fun stubItems(cid: String) =
        StubServer.state().getAsJsonObject("vault").getAsJsonArray(cid)?.map { it.asJsonObject } ?: emptyList()

    /** Logs in, stores three entries on the stand-in (awards 1 and 5: combat badges, 3: an order), opens the vault. */
    private fun vault(): Pair<AppDriver, String> {
        val app = launchApp()
        app.login(email)
        val cid = CatalogPreferences.getCollectorId(app.activity)
        put(cid, 1, "worn", 100.0, "note-a", "2026-01-03")
        put(cid, 3, "cert", null, "note-b", "2026-01-02")
        put(cid, 5, "mint", 500.0, "note-c", "2026-01-01")
        app.click(app.activity.getString(R.string.settings_vault_title))
        // note-c belongs to the entry with the oldest addedAt, which is lowest in the default
        // order. Waiting for it means the server list has been drawn.
        app.waitForText("note-c")
        return app to cid
    }

    /** Newest first by default: [a] is shown above [b]. */
    private fun AppDriver.before(a: String, b: String) = texts().let { t -> t.indexOfFirst { it == a } < t.indexOfFirst { it == b } }

    @Test
    fun entriesFromTheStandInAreEditedAndRemoved() {
        val (app, cid) = vault()
        app.click("Your Price")
        // Input is parsed with the comma as a thousands separator and the € sign dropped, which
        // gives 1250.
        app.input("Your Price Paid", "1,250 €")
        app.click("Save")
        app.waitForText("1250 €")
        assertTrue(app.waitFor { stubItems(cid).any { it.get("award_id").asInt == 1 && it.get("purchase_price_eur").asDouble == 1250.0 } })
        app.click("Your Price")
        // A price of 0 clears the price: the server stores JSON null and the local entry holds
        // null.
        app.input("Your Price Paid", "0")
        app.click("Save")
        assertTrue(app.waitFor { stubItems(cid).any { it.get("award_id").asInt == 1 && it.get("purchase_price_eur").isJsonNull } })
        assertEquals(null, PersonalVaultStore.getEntries(app.activity).first { it.awardId == 1 }.purchasePriceEur)
        // The first Remove button belongs to award 1, the newest entry, whose note is note-a.
        app.click("Remove")
        assertTrue(app.waitFor { !app.has("note-a") })
        assertTrue(app.waitFor { stubItems(cid).none { it.get("award_id").asInt == 1 } })
        assertEquals(setOf(3, 5), PersonalVaultStore.getEntries(app.activity).map { it.awardId }.toSet())
    }

    @Test
    fun totalsSearchAndCategoryFilter() {
        // The totals come to 350 + 450 + 350 = 1150 estimated, and 100 + 500 = 600 invested
        // because the cert entry has no price. Performance is 1150 − 600 = +550.
        val (app, _) = vault()
        // Values: worn and mint 350, cased 450 (no valuation in the catalogue); invested 100 + 500.
        listOf("~1150 €", "600 €", "Portfolio Performance: +550 €", "3 Exhibits").forEach { app.waitForText(it) }
        app.input("SEARCH ARCHIVE", "note-b")
        app.waitForText("1 Exhibits")
        assertFalse(app.has("note-a") || app.has("note-c"))
        // The search field is found by the text it currently shows, so each step passes the
        // previous query as the first argument.
        app.input("note-b", "zzz")
        app.waitForText("No Vault matches for 'zzz'")
        app.input("zzz", "")
        // Category chips carry a prefix before the name, so they are matched by suffix.
        app.click(app.texts().first { it.endsWith(" Combat badges") })
        app.waitForText("2 Exhibits")
        assertFalse(app.has("note-b"))
        // The value stays ~1150 € with only the two combat badges listed (350 + 350 = 700). The
        // estimated total therefore covers the whole vault, not the filtered list.
        assertTrue(app.has("~1150 €"))
        app.click(app.texts().first { it.endsWith(" All Categories") })
        app.waitForText("3 Exhibits")
        // In the default newest-first order, award 1 comes before award 3.
        assertTrue(app.before("note-a", "note-b"))
    }

    @Test
    fun eachSortMode() {
        fun award(id: Int, name: String, category: String, variants: Int?, worn: String? = null) =
            AwardResponse(id = id, name = name, category = category, variantsCount = variants, valuation = ValuationResponse(wornCondition = worn))
        fun item(award: AwardResponse, added: String, condition: String, maker: String) =
            PersonalVaultEntry("a:${award.id}", award.id, variantName = maker, condition = condition, addedAt = added) to award
        // In this data, names sort as Alpha, Bravo, Charlie (ids 1, 3, 2) and categories as Alpha,
        // Mid, Zeta (ids 2, 3, 1). Makers sort as Alpha, Beta, Gamma (ids 3, 1, 2), and variants
        // 5, 2, null give ids 2, 1, 3. Only award 3 has a valuation, so it leads PRICE_DESC and
        // trails PRICE_ASC.
        val items = listOf(
            item(award(1, "Alpha", "Zeta", 2), "2026-01-02", "worn", "Beta"),
            item(award(2, "Charlie", "Alpha", 5), "2026-01-03", "cert", "Gamma"),
            item(award(3, "Bravo", "Mid", null, worn = "1.200 €"), "2026-01-01", "worn", "Alpha"),
        )
        val expected = mapOf(
            VaultSortMode.ADDED_DESC to listOf(2, 1, 3), VaultSortMode.DATE to listOf(2, 1, 3),
            VaultSortMode.PRICE_ASC to listOf(1, 2, 3), VaultSortMode.PRICE_DESC to listOf(3, 2, 1),
            VaultSortMode.VARIANTS_DESC to listOf(2, 1, 3), VaultSortMode.NAME_ASC to listOf(1, 3, 2),
            VaultSortMode.CATEGORY to listOf(2, 3, 1), VaultSortMode.MAKER to listOf(3, 1, 2),
        )
        // Every enum entry is checked. A mode missing from the map compares against null and fails
        // with the mode's name as the message.
        VaultSortMode.entries.forEach { mode ->
            assertEquals(mode.name, expected[mode], sortVaultItems(items, mode, false).map { it.first.awardId })
        }
    }

    @Test
    fun syncReplacesTheLocalListWithTheCloudCopy() {
        val app = launchApp()
        val ctx = app.activity
        val cid = "M/SYNC-${System.nanoTime()}"
        put(cid, 2, "mint", 700.0, "server", "2026-02-01")
        // Creates a local-only entry for award 1, which the server does not yet have for this
        // collector.
        PersonalVaultStore.toggleVariant(ctx, ShowroomData.getShowroomAward(1), 1, null, null, isGerman = false)
        assertEquals(listOf(1), PersonalVaultStore.getEntries(ctx).map { it.awardId })
        // A blank collector id returns the local list unchanged.
        assertEquals(listOf(1), runBlocking { PersonalVaultStore.syncWithCloud(ctx, "  ") }.map { it.awardId })
        val synced = runBlocking { PersonalVaultStore.syncWithCloud(ctx, cid) }
        // Sync keeps the local award 1 and adds the server's award 2, then stores the result
        // locally.
        assertEquals(setOf(1, 2), synced.map { it.awardId }.toSet())
        assertEquals(synced, PersonalVaultStore.getEntries(ctx))
        val fromServer = synced.first { it.awardId == 2 }
        // purchasePriceEur holds whole euros, so 700.0 from the server compares equal to 700.
        assertEquals(700, fromServer.purchasePriceEur)
        assertEquals("mint" to "server", fromServer.condition to fromServer.notes)
        // The local-only entry was pushed up as well, so the server now holds both awards.
        assertEquals(setOf(1, 2), stubItems(cid).map { it.get("award_id").asInt }.toSet())
    }
}
