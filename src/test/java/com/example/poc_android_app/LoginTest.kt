/*
 * Checks each way a session starts: login with an e-mail code, rejected input, a magic link opened
 * outside the app, biometric unlock of a saved session, and an auth deep link. Each test launches
 * through the RunningApps rule. It then compares CatalogPreferences with the collectors and
 * telemetry arrays in the stub server's state. fresh clears the access token and
 * pendingMagicUnlock before each test, so every launch starts signed out and with no unlock
 * waiting.
 */
package com.example.poc_android_app

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The splash, the login vault and every way into the main part, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val email = "login-${System.nanoTime()}@example.com"

    @get:Rule
    val apps = RunningApps()

    @Before
    fun fresh() {
        CatalogPreferences.activeAccessToken = null
        CatalogPreferences.pendingMagicUnlock = false
    }

    /**
     * Once the Settings tab label is on screen, the tests treat the main part as open.
     */
    private fun AppDriver.settingsLabel() = activity.getString(R.string.nav_settings)
    private fun telemetry(cid: String) = StubServer.state().getAsJsonArray("telemetry").map { it.asJsonObject }
        .filter { it.get("collector_id").asString == cid }

    @Test
    fun splashThenEmailCodeEntersTheMainPart() {
        val app = apps.launch()
        // The splash shows the app name while the e-mail field is not yet there.
        assertTrue(app.has("MilDex") && !app.has("E-Mail"))
        app.login(email)
        val ctx = app.activity
        val cid = CatalogPreferences.getCollectorId(ctx)
        // The stub server's record for this collector holds the token the app is expected to have
        // stored.
        val server = StubServer.state().getAsJsonObject("collectors").getAsJsonObject(cid)
        assertEquals(email, CatalogPreferences.getCollectorEmail(ctx))
        assertEquals(server.get("access_token").asString, CatalogPreferences.activeAccessToken)
        // A first login is expected to report apk_updated.
        assertTrue(app.waitFor { telemetry(cid).any { it.get("event_type").asString == "apk_updated" } })
    }

    @Test
    fun emptyMalformedAndWrongInputShowTheServersErrorAndStay() {
        val app = apps.launch()
        assertTrue(app.waitFor { app.has("E-Mail") })
        // An empty address is sent, and the error comes back as text on screen.
        app.click("Request code")
        app.waitForText("A valid e-mail address is required")
        app.input("E-Mail", "not-an-address")
        app.click("Request code")
        app.waitForText("A valid e-mail address is required")
        app.input("E-Mail", email)
        app.click("Request code")
        app.waitForText("Unlock")
        app.input("Code", "000000")
        app.click("Unlock")
        app.waitForText("Invalid code")
        // The 1.5 s pause gives any late navigation time to happen before the checks for no main
        // part and no session.
        app.idle(1500)
        assertFalse(app.has(app.settingsLabel()))
        assertFalse(CatalogPreferences.hasActiveSession(app.activity))
    }

    @Test
    fun magicLinkOpenedElsewhereEntersByThePoll() {
        val app = apps.launch()
        assertTrue(app.waitFor { app.has("E-Mail") })
        app.input("E-Mail", email)
        app.click("Request code")
        app.waitForText("Unlock")
        // The second element of the mail pair is the magic link. Only its path is requested from
        // the stub server.
        val link = StubServer.mail(email).second
        // Opening the link straight at the stub server confirms the sign-in outside the app. The
        // app is expected to notice this by polling and enter the main part.
        StubServer.get(link.substringAfter("api.catalog-service.example"))
        assertTrue(app.waitFor { app.has(app.settingsLabel()) })
        assertEquals(email, CatalogPreferences.getCollectorEmail(app.activity))
        val cid = CatalogPreferences.getCollectorId(app.activity)
        assertTrue(app.waitFor { telemetry(cid).any { it.get("message")?.asString?.contains("Magic Link") == true } })
    }

    @Test
    fun savedSessionOpensByBiometricsAfterARestart() {
        // After login and close, the session stays stored for the next launch.
        apps.launch().apply { login(email); close() }
        val token = CatalogPreferences.activeAccessToken
        CatalogPreferences.activeAccessToken = null // a new process starts without it
        val manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
        // Robolectric's biometric shadow now reports that authentication is possible, so the app
        // can offer a prompt.
        Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(true)
        val app = apps.launch()
        assertTrue(app.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null })
        // A successful prompt is expected to restore the stored token rather than request a new
        // one.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertTrue(app.waitFor { app.has(app.settingsLabel()) })
        assertEquals(token, CatalogPreferences.activeAccessToken)
        assertTrue(app.waitFor { telemetry(CatalogPreferences.getCollectorId(app.activity)).any { it.get("event_type").asString == "app_open" } })
    }

    @Test
    fun noPromptWithoutSessionOrWithTheLockOff() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(true)
        apps.launch().apply {
            // There is no saved session yet, so no prompt may appear even though biometrics are
            // available. idle(500) allows time for a late one.
            assertTrue(waitFor { has("E-Mail") })
            idle(500)
            assertNull(ShadowBiometricPrompt.getCurrentPrompt())
            login(email)
            // Biometrics are turned off before closing, so the next launch must not prompt either.
            CatalogPreferences.setBiometricEnabled(activity, false)
            close()
        }
        val app = apps.launch()
        assertTrue(app.waitFor { app.has("E-Mail") })
        app.idle(500)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        // The login screen shows the saved e-mail instead.
        assertTrue(app.has(email))
    }

    @Test
    fun authDeepLinkUnlocksThroughThePendingMagicUnlockOnceTheServerConfirmedTheSignIn() {
        // The launch link carries a cid with no confirmed sign-in behind it, so the app must stay
        // on the login screen.
        val app = apps.launch("mildex://auth?email=$email&cid=M/26-1000")
        assertTrue(app.waitFor { app.has("E-Mail") })
        app.idle(1500)
        assertFalse(app.has(app.settingsLabel()))
        assertFalse(CatalogPreferences.hasActiveSession(app.activity))

        // requestOtp goes through the app's API client directly to get the collector id the server
        // issued.
        val cid = runBlocking { NetworkClient.api.requestOtp(OtpRequestPayload(email)) }.collectorId!!
        // The mailed link is opened at the stub server, confirming the sign-in before the deep
        // link arrives.
        StubServer.get(StubServer.mail(email).second.substringAfter("api.catalog-service.example"))
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mildex://auth?email=$email&cid=$cid")))
        assertTrue("texts ${app.texts()}", app.waitFor { app.has(app.settingsLabel()) })
        // pendingMagicUnlock is cleared once the unlock has gone through.
        assertFalse(CatalogPreferences.pendingMagicUnlock)
        assertEquals(cid, CatalogPreferences.getCollectorId(app.activity))
        assertEquals(StubServer.state().getAsJsonObject("collectors").getAsJsonObject(cid).get("access_token").asString, CatalogPreferences.activeAccessToken)
        assertTrue(app.waitFor { telemetry(cid).any { it.get("event_type").asString == "app_login" && it.get("message").asString.contains(cid) } })
    }
}
