package com.example.poc_android_app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** The trading-card collection (add through its dialogs, edit on the card, filters, sort, delete; kept on the device, uploaded). */
@RunWith(RobolectricTestRunner::class)
class CardCollectionTest {
    /** The main part, then the collection route through the vault tab's entry. */
    private fun openCollection(): AppDriver {
        // A menu's popup asks for a frame in every frame; with Robolectric's default (a frame at once on each
        // request) the looper never goes idle. Paused, frames come with the clock, every 16 ms.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val app = launchApp()
        app.login("cards-${System.nanoTime()}@example.com")
        app.click("Vault")
        app.click("My Collection")
        app.idle(300)
        return app
    }

    /** The [names] shown, top to bottom. */
    private fun AppDriver.order(vararg names: String) = nodes()
        .mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.firstOrNull { it.text in names }?.let { it.text to n.boundsInRoot.top } }
        .sortedBy { it.second }.map { it.first }

    @Test
    fun cardAddedThroughTheDialogIsEditedKeptUploadedAndDeleted() {
        val app = openCollection()
        app.waitForText("No cards collected yet")
        app.click("Add card")
        app.input("Name or set code", "ember")
        app.waitForText("Ember Fox")
        assertFalse(app.has("Tide Turtle"))
        app.click("Ember Fox")
        app.waitForText("\"Ember Fox\" to Collection")
        app.input("Price (optional)", "12.5")
        app.click("Mint")
        app.click("+ My Collection")
        assertTrue("${app.texts()}", app.waitFor { !app.has("No cards collected yet") && app.has("Ember Fox") && app.has("12.50") })
        val kept = LocalCardCache.load(app.activity).single()
        assertEquals(listOf("ab1-5", "mint", "AB1 Dawn Edition"), listOf(kept.cardId, kept.grading, kept.set))
        val cid = CatalogPreferences.getCollectorId(app.activity)
        assertTrue(app.waitFor {
            StubServer.state().getAsJsonArray("cards").map { it.asJsonObject }
                .any { it.get("collector_id").asString == cid && it.get("card_id").asString == "ab1-5" && it.get("grading").asString == "mint" }
        })
        // Variant, language and price pick are edited on the card; its line, the filters and the device's copy follow.
        app.click("Edit")
        app.click("Holo")
        app.click("DE")
        app.click("Reverse Holo", 1)
        app.click("Worn")
        assertTrue("${app.texts()}", app.has("H · DE · mint"))
        assertTrue(app.waitFor {
            LocalCardCache.load(app.activity).single().let { listOf(it.variant, it.language, it.priceVariant, it.priceGrading) } == listOf("Holo", "DE", "Reverse Holo", "worn")
        })
        app.click("Edit")
        app.click("Variant")
        app.click("N")
        assertFalse(app.has("Ember Fox"))
        app.click("N")
        app.click("H")
        app.click("Lang")
        app.click("EN")
        assertFalse(app.has("Ember Fox"))
        app.click("EN")
        app.click("DE")
        assertTrue(app.has("Ember Fox"))
        app.input("Name, set, language", "tide")
        assertFalse(app.has("Ember Fox"))
        app.input("tide", "")
        app.click("Delete")
        app.waitForText("No cards collected yet")
        assertTrue(app.waitFor { LocalCardCache.load(app.activity).isEmpty() })
    }

    @Test
    fun filtersCombineAndTheSortToggleFlipsTheOrder() {
        val cards = listOf(
            CollectedCard("sv1-1", "Ember Fox", "SV1 Scarlet", "1", "Rare", "", null, null, null, null, "mint", null, "", variant = "Reverse Holo", language = "EN", timestamp = 1000),
            CollectedCard("sv1-2", "Tide Turtle", "SV1 Scarlet", "2", "Common", "", null, null, null, null, "worn", null, "", variant = "Rare Holo", language = "DE", timestamp = 3000),
            CollectedCard("bs-3", "Stone Golem", "BS", "3", "Rare", "", null, null, null, null, "cert", null, "", variant = "Normal", language = "EN", timestamp = 2000),
        )
        LocalCardCache.save(RuntimeEnvironment.getApplication(), cards)
        val app = openCollection()
        val all = arrayOf("Ember Fox", "Tide Turtle", "Stone Golem")
        assertTrue(app.waitFor { app.order(*all) == listOf("Tide Turtle", "Stone Golem", "Ember Fox") })
        app.click("↓ Newest")
        assertEquals(listOf("Ember Fox", "Stone Golem", "Tide Turtle"), app.order(*all))
        // The search matches the name or the whole set string, ignoring case; blank searches nothing.
        app.input("Name, set, language", "SCARLET")
        assertEquals(listOf("Ember Fox", "Tide Turtle"), app.order(*all))
        app.input("SCARLET", "   ")
        assertEquals(3, app.order(*all).size)
        // Set by its code (text before the first space); variants by abbreviation (RH once for two variants).
        app.click("Set…")
        app.click("SV1")
        assertEquals(listOf("Ember Fox", "Tide Turtle"), app.order(*all))
        app.click("Variant")
        assertEquals(1, app.texts().count { it == "RH" })
        app.click("RH")
        assertEquals(listOf("Ember Fox", "Tide Turtle"), app.order(*all))
        app.click("★ Rare")
        assertEquals(listOf("Ember Fox"), app.order(*all))
        app.click("All rarities")
        app.click("Lang")
        app.click("DE")
        assertEquals(listOf("Tide Turtle"), app.order(*all))
    }
}
