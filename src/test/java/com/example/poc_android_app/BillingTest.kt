/*
 * Drives the running app against the stub server to check the paywall checkout, the billing return
 * deep link and the telemetry events. Each test signs in through the RunningApps rule and reads
 * the collector id from CatalogPreferences. It then filters the stub server's state arrays by that
 * id through rows. fresh clears the shared access token and the paywall flag before each test, so
 * a session or an open modal from an earlier test does not carry over.
 */
package com.example.poc_android_app

import android.content.Intent
import android.net.Uri
import com.google.gson.JsonObject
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

/** The paywall and its checkout, the billing return link, the telemetry at the stand-in. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * A new address for each test instance keeps this test's sign-in apart from the others on the
     * shared stub server.
     */
    private val email = "billing-${System.nanoTime()}@example.com"

    @get:Rule
    val apps = RunningApps()

    @Before
    fun fresh() {
        CatalogPreferences.activeAccessToken = null
        CatalogPreferences.showPaywallModalState = false
    }

    /**
     * Returns the rows of one state array whose collector_id equals cid. A missing or JSON-null
     * collector_id becomes null and never matches, instead of failing in asString.
     */
    private fun rows(kind: String, cid: String): List<JsonObject> =
        StubServer.state().getAsJsonArray(kind).map { it.asJsonObject }
            .filter { it.get("collector_id")?.takeIf { v -> !v.isJsonNull }?.asString == cid }

    @Test
    fun paywallPlanReachesTheCheckoutAndGatesStayClosed() {
        val app = apps.launch().apply { login(email) }
        val cid = CatalogPreferences.getCollectorId(app.activity)
        CatalogPreferences.openPaywallModal("Unlock all Maker Dossiers")
        app.waitForText("Unlock all Maker Dossiers")
        app.click("PRO")
        // Robolectric records the activities started from the application. The checkout is
        // expected to leave the app as a started Intent whose data URI holds the checkout path.
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // peek leaves the Intent queued, so the next line can still take it with
        // nextStartedActivity.
        assertTrue(app.waitFor { started.peekNextStartedActivity() != null })
        assertTrue(started.nextStartedActivity.dataString!!.contains("/billing/checkout/"))
        // Choosing a plan is expected to close the modal and clear the context that opened it.
        assertFalse(CatalogPreferences.showPaywallModalState)
        assertNull(CatalogPreferences.paywallTriggerContextState)
        // single() fails on zero rows or on several, so the click must record exactly one checkout
        // for this collector.
        assertEquals("pro", rows("checkouts", cid).single().get("plan_id").asString)
        // Starting a checkout does not change the local tier: forensic details for award 2 stay
        // locked and the vault limit stays at 3.
        assertFalse(CatalogPreferences.canAccessForensicDetails(2))
        assertEquals(3, CatalogPreferences.getVaultLimit())
        CatalogPreferences.openPaywallModal("again")
        app.waitForText("again")
        // cd_close is a content description, so the close button is found by its accessibility
        // label.
        app.click(app.activity.getString(R.string.cd_close))
        assertFalse(CatalogPreferences.showPaywallModalState)
        CatalogPreferences.setSubscriptionTier(app.activity, "PRO") // paid by test code alone
        // Once the tier is PRO, both forensic details and macro zoom for award 2 open.
        assertTrue(CatalogPreferences.canAccessForensicDetails(2) && CatalogPreferences.canAccessMacroZoom(2))
    }

    @Test
    fun billingReturnLinkSyncsOnSuccessAndReportsBoth() {
        val app = apps.launch().apply { login(email) }
        val cid = CatalogPreferences.getCollectorId(app.activity)
        CatalogPreferences.setSubscriptionTier(app.activity, "PRO") // a local tier the server does not know
        // newIntent hands the return link to the running activity. A cancel is expected to send
        // telemetry and leave the local tier as it was.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mildex://billing?status=cancel&cid=$cid")))
        assertTrue(app.waitFor { rows("telemetry", cid).any { it.get("event_type").asString == "billing_checkout_cancelled" } })
        assertEquals("PRO", CatalogPreferences.subscriptionTierState)
        // A success is expected to sync the tier from the server, which knows no PRO here, so the
        // local PRO falls back to FREE.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mildex://billing?status=success&cid=$cid")))
        assertTrue(app.waitFor { CatalogPreferences.subscriptionTierState == "FREE" })
        assertTrue(app.waitFor { rows("telemetry", cid).any { it.get("event_type").asString == "billing_checkout_success" } })
    }

    @Test
    fun enteringReportsTheUpdateOnceThenAppOpen() {
        val app = apps.launch().apply { login(email) }
        val cid = CatalogPreferences.getCollectorId(app.activity)
        app.click(app.activity.getString(R.string.nav_settings))
        app.click(app.activity.getString(R.string.settings_lock_vault))
        // index = 1 clicks the second node that carries the same lock label.
        app.click(app.activity.getString(R.string.settings_lock_vault), index = 1)
        // Locking the vault leaves the main part, so the test signs in again.
        app.login(email)
        assertTrue(app.waitFor { rows("telemetry", cid).map { it.get("event_type").asString }.containsAll(listOf("apk_updated", "app_open")) })
        // Both sign-ins produce telemetry, but apk_updated must be counted only once for this
        // collector.
        assertEquals(1, rows("telemetry", cid).count { it.get("event_type").asString == "apk_updated" })
    }
}
