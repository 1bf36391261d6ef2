/*
 * Drives the running app through its settings tab under Robolectric and checks each control in two
 * places: the values CatalogPreferences reads back, and what the stub server holds, fetched
 * through StubServer.state() and StubServer.mail(). Every test starts from settings(), which
 * launches through the RunningApps rule, logs in, opens the tab and waits for the clear-cache
 * label to be drawn. The static access token is cleared before each test so that no session
 * carries over from an earlier one.
 */
package com.example.poc_android_app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The settings tab, each switch read back by the code that uses it, the account actions. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The nanoTime suffix gives each test instance its own address, so StubServer.mail() finds
     * only the codes sent in this test.
     */
    private val email = "settings-${System.nanoTime()}@example.com"

    @get:Rule
    val apps = RunningApps()

    @Before
    fun fresh() {
        // activeAccessToken is a static field and outlives the previous test's app, so it is reset
        // here rather than by the launch.
        CatalogPreferences.activeAccessToken = null
    }

    private fun settings(): AppDriver = apps.launch().apply {
        login(email)
        click(activity.getString(R.string.nav_settings))
        waitForText(activity.getString(R.string.settings_clear_cache))
    }

    @Test
    fun languageChoiceRecreatesTheAppInGerman() {
        val app = settings()
        // The German choice recreates the screen, so the German tab title only appears after the
        // recreation.
        app.click("German")
        app.waitForText("Einstellungen")
        assertEquals("de", LanguageHelper.getSavedLanguage(RuntimeEnvironment.getApplication()))
        // Puts the saved language back, since later tests click English labels.
        LanguageHelper.saveLanguage(RuntimeEnvironment.getApplication(), "en")
    }

    @Test
    fun eachSettingIsSavedWhereItsJobReadsIt() {
        val app = settings()
        val ctx = app.activity
        app.click("Imperial")
        app.click("Offline")
        app.click("GRID")
        // Each switch is clicked once. The checks below expect haptic, reticle and biometric to
        // then read false, and the shutter switch to be stored inverted as mute = true.
        listOf("Haptic feedback", "Reticle", "Shutter sound", "Biometric lock").forEach { app.click(it) }
        // The "Imperial" option is saved as the UK variant.
        assertEquals(MeasurementSystem.IMPERIAL_UK, CatalogPreferences.getMeasurementSystem(ctx))
        assertEquals("offline", CatalogPreferences.getScanMode(ctx))
        assertEquals(CatalogViewType.GRID, CatalogPreferences.getViewType(ctx))
        assertFalse(CatalogPreferences.isHapticEnabled(ctx) || CatalogPreferences.isReticleEnabled(ctx) || CatalogPreferences.isBiometricEnabled(ctx))
        assertTrue(CatalogPreferences.isMuteShutter(ctx))
        val cid = CatalogPreferences.getCollectorId(ctx)
        // Polled because the view-mode telemetry event can reach the server after the click
        // returns. It is matched by this collector's id so that events from other tests don't
        // count.
        assertTrue(app.waitFor {
            StubServer.state().getAsJsonArray("telemetry").map { it.asJsonObject }
                .any { it.get("collector_id").asString == cid && it.get("event_type").asString == "view_mode_change" }
        })
    }

    @Test
    fun changeEmailStepsAndErrors() {
        val app = settings()
        val newEmail = "new-$email"
        app.click("Change e-mail")
        // An address without an @ must fail at the send step, before any code is issued.
        app.input("New e-mail", "no-address")
        app.click("Send code")
        app.waitForText("Failed to send code.")
        app.input("New e-mail", newEmail)
        app.click("Send code")
        app.waitForText("Confirm")
        // A wrong code must be rejected before the real one is tried.
        app.input("Code", "000000")
        app.click("Confirm")
        app.waitForText("Invalid verification code.")
        // first is the code; for an e-mail change the magic link is empty.
        app.input("Code", StubServer.mail(newEmail).first)
        app.click("Confirm")
        app.waitForText(app.activity.getString(R.string.btn_done))
        assertEquals(newEmail, CatalogPreferences.getCollectorEmail(app.activity))
        val cid = CatalogPreferences.getCollectorId(app.activity)
        // The server keys collectors by collector id, so the change is checked both locally and
        // remotely.
        assertEquals(newEmail, StubServer.state().getAsJsonObject("collectors").getAsJsonObject(cid).get("email").asString)
    }

    @Test
    fun restorePurchasesAndManageSubscriptionAnswerFromTheStandIn() {
        val app = settings()
        // The PRO tier is set locally first, so a FREE toast can only come from the server's
        // answer.
        CatalogPreferences.setSubscriptionTier(app.activity, "PRO") // a stale local tier
        app.click("Restore purchases")
        assertTrue(app.waitFor { ShadowToast.getTextOfLatestToast()?.contains("(FREE)") == true })
        assertEquals("FREE", CatalogPreferences.subscriptionTierState)
        app.click("Manage subscription")
        // ShadowApplication records started activities. peekNextStartedActivity() polls without
        // consuming, and nextStartedActivity then takes the intent.
        val started = shadowOf(RuntimeEnvironment.getApplication())
        assertTrue(app.waitFor { started.peekNextStartedActivity() != null })
        val intent = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.contains("/billing/portal/"))
    }

    @Test
    fun accountDetailsClearCacheAndLockVault() {
        val app = settings()
        val ctx = app.activity
        assertTrue(app.has(CatalogPreferences.getCollectorId(ctx)) && app.has("FREE") && app.has(CatalogPreferences.APP_VERSION_STRING))
        // A 10-byte file gives clear-cache something to delete.
        File(ctx.cacheDir, "junk.bin").writeBytes(ByteArray(10))
        app.click(ctx.getString(R.string.settings_clear_cache))
        assertEquals(ctx.getString(R.string.settings_cache_cleared), ShadowToast.getTextOfLatestToast())
        assertFalse(File(ctx.cacheDir, "junk.bin").exists())
        app.click(ctx.getString(R.string.settings_lock_vault))
        // The first click opens a confirmation; index = 1 picks the second element with the same
        // label, the confirm button.
        app.click(ctx.getString(R.string.settings_lock_vault), index = 1)
        // "E-Mail" only shows on the login screen, so its appearance means the vault lock logged
        // out.
        assertTrue(app.waitFor { app.has("E-Mail") })
        assertFalse(CatalogPreferences.hasActiveSession(ctx))
        // Both the stored session and the in-memory token must be gone.
        assertNull(CatalogPreferences.activeAccessToken)
    }
}
