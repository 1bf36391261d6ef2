/*
 * Checks the community submissions screen against the stub server. submit sends a scan through
 * GeminiVisionScanner's staging sync on its own thread. When a status is given, it finds that
 * submission by name in the stub server's state and posts a review to the stub's review endpoint.
 * community signs in, submits each row in order and opens the Community tab. It then waits until
 * the last submitted name shows. count reads the value shown just after a label.
 */
package com.example.poc_android_app

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

/** The collector's community submissions from the stand-in, their counts, refresh and the award button. */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    private val email = "community-${System.nanoTime()}@example.com"

    @Before
    fun fresh() {
        // Each test starts with no access token, so login begins from a signed-out state.
        CatalogPreferences.activeAccessToken = null
    }

    /** Sends a scan of award 3 to the staging path as the scanner does, then plays the editors' review on the stand-in. */
    private fun submit(ctx: Context, name: String, status: String? = null, reason: String? = null) {
        // join blocks until the staging sync has returned, so the submission exists before the
        // review looks it up.
        thread {
            GeminiVisionScanner.syncScanToStagingBackend(ctx, 3, name, "Orden & Ehrenzeichen", 0.9f, "", "AUTHENTIC", "", encodedSlots = emptyMap())
        }.join()
        // Without a status, the submission keeps whatever state the server first gave it.
        if (status == null) return
        // last picks the newest submission with this name, in case an earlier one shares it.
        val id = StubServer.state().getAsJsonArray("submissions").map { it.asJsonObject }
            .last { it.get("suggested_name").asString == name }.get("id").asInt
        // A missing reason is sent as a JSON null rather than a string.
        val body = JSONObject().put("id", id).put("status", status).put("rejection_reason", reason ?: JSONObject.NULL)
        val request = Request.Builder().url("https://api.catalog-service.example/__stub/review")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // check throws with the HTTP code if the review call is not successful. use closes the
        // response either way.
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { "review: HTTP ${it.code}" } }
    }

    /**
     * If the label is absent, indexOf returns -1 and this returns the first text on screen.
     */
    private fun AppDriver.count(label: String): String = texts().let { t -> t[t.indexOf(label) + 1] }

    private fun community(vararg subs: Array<String?>): AppDriver {
        val app = launchApp()
        app.login(email)
        // Each array is destructured into name, status and reason.
        subs.forEach { (name, status, reason) -> submit(app.activity, name!!, status, reason) }
        app.click("Community")
        app.waitForText(subs.last()[0]!!)
        return app
    }

    @Test
    fun submissionsWithTheirCountsAndTheApprovedAwardOpens() {
        val app = community(
            arrayOf("sub-pending", null, null), arrayOf("sub-approved", "approved", null), arrayOf("sub-merged", "Merged", null),
            arrayOf("sub-review", "in_review", null), arrayOf("sub-rejected", "REJECTED", "a copy"),
        )
        // Status names count in any case: APPROVED and MERGED are approved, PENDING and IN_REVIEW pending.
        assertEquals(listOf("5", "2", "2"), listOf("Total", "Approved", "Pending").map { app.count(it) })
        // The heading shows all five submissions, the rejected one included.
        app.waitForText("YOUR SUBMISSIONS (5)")
        app.waitForText("Rejected: a copy")
        app.click("Submit Variant / Maker Mark")
        // The submit button leaves the Community Archive screen.
        assertTrue(app.waitFor { !app.has("Community Archive") })
        app.click("Community")
        app.waitForText("sub-merged")
        // The link opens award 3, the id that submit always sends.
        app.click("Go to Award #3")
        assertTrue(app.waitFor { !app.has("Community Archive") })
        app.waitForText(getDisplayName(ShowroomData.getShowroomAward(3)!!, false))
    }

    @Test
    fun aFailedRefreshEmptiesTheList() {
        val app = community(arrayOf("sub-one", null, null))
        assertEquals("1", app.count("Total"))
        val token = CatalogPreferences.activeAccessToken
        // The stub server does not accept this token, so the refresh fails. The list is then
        // expected to empty instead of keeping the old rows.
        CatalogPreferences.activeAccessToken = "expired"
        app.click("Refresh")
        app.waitForText("No submissions yet")
        assertEquals("0", app.count("Total"))
        // With the real token restored, the same submission comes back, which shows the server
        // still holds it.
        CatalogPreferences.activeAccessToken = token
        app.click("Refresh")
        app.waitForText("sub-one")
    }
}
