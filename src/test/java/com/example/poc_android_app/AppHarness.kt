package com.example.poc_android_app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/**
 * Drives the app as a person would: MainActivity started in Robolectric, texts read and clicks fired
 * through the Compose semantics tree of the window (Compose's ui-test is not served here).
 */
class AppDriver(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    private fun roots(v: View, out: MutableList<ViewRootForTest>) {
        if (v is ViewRootForTest) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) roots(v.getChildAt(i), out)
    }

    /** Every semantics node of every Compose root on screen (dialogs included). */
    fun nodes(): List<SemanticsNode> {
        val found = mutableListOf<ViewRootForTest>()
        val views = mutableListOf<View>()
        try {
            @Suppress("UNCHECKED_CAST")
            val wmg = Class.forName("android.view.WindowManagerGlobal")
            val inst = wmg.getMethod("getInstance").invoke(null)
            val f = wmg.getDeclaredField("mViews").apply { isAccessible = true }
            views += (f.get(inst) as List<View>)
        } catch (e: Exception) {
            views += activity.window.decorView
        }
        views.forEach { roots(it, found) }
        // Robolectric draws no frames, so Compose's pending layout (lazy lists' items) runs here.
        found.forEach { it.measureAndLayoutForTest() }
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach { walk(it) } }
        found.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.strings(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    fun texts(): List<String> = nodes().flatMap { it.strings() }

    fun has(text: String): Boolean = texts().any { it.contains(text) }

    /** Runs the main looper for [ms] of virtual time, in frames, and gives background threads real time. */
    fun idle(ms: Long = 200) {
        var left = ms
        while (left > 0) {
            // As Compose's own test rule does: state written outside a composition reaches it even when the
            // app's global snapshot observer was lost with an earlier activity of this JVM.
            androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
            ShadowLooper.idleMainLooper(Duration.ofMillis(16).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)
            left -= 16
        }
        ShadowLooper.idleMainLooper()
    }

    /** Waits until [cond] holds; false once [timeoutMs] have passed both in real and in virtual time. */
    fun waitFor(timeoutMs: Long = 15000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        var virtual = 0L
        while (System.currentTimeMillis() < end || virtual < timeoutMs) {
            idle(100)
            virtual += 100
            if (runCatching(cond).getOrDefault(false)) return true
            Thread.sleep(20)
        }
        return runCatching(cond).getOrDefault(false)
    }

    fun waitForText(text: String, timeoutMs: Long = 15000) {
        assertTrue("'$text' not shown; texts were ${texts()}", waitFor(timeoutMs) { has(text) })
    }

    private fun clickable(n: SemanticsNode?): SemanticsNode? {
        var c = n
        while (c != null && c.config.getOrNull(SemanticsActions.OnClick) == null) c = c.parent
        return c
    }

    /** Clicks the nearest clickable node holding [text] (exact match first, then contains). */
    fun click(text: String, index: Int = 0) {
        val all = nodes()
        val hits = all.filter { n -> n.strings().any { it == text } }.ifEmpty { all.filter { n -> n.strings().any { it.contains(text) } } }
        val target = hits.mapNotNull { clickable(it) }.distinctBy { it.id }.getOrNull(index)
        assertTrue("no clickable '$text'; texts were ${texts()}", target != null)
        target!!.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    /** Types [value] into the [index]-th text field whose label, placeholder or text holds [label]. */
    fun input(label: String, value: String, index: Int = 0) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        fun under(n: SemanticsNode): List<String> = n.strings() + n.children.flatMap { under(it) }
        val field = fields.filter { f -> under(f).any { it.contains(label) } }.getOrNull(index)
        assertTrue("no field '$label' among ${fields.map { under(it) }}", field != null)
        field!!.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }

    /** The device's camera: answers the app's TakePicture request by writing [picture] to its EXTRA_OUTPUT uri (result OK). */
    fun answerCamera(picture: ByteArray) {
        val shadow = org.robolectric.Shadows.shadowOf(activity)
        assertTrue("no camera request", waitFor { shadow.peekNextStartedActivityForResult() != null })
        val request = shadow.nextStartedActivityForResult
        @Suppress("DEPRECATION")
        val uri = request.intent.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(uri)!!.use { it.write(picture) }
        shadow.receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent())
        idle()
    }

    fun close() = controller.pause().stop().destroy()

    /** Enters the main part as a person does: e-mail, request the code, read it from the stand-in's mail, type it, unlock. */
    fun login(email: String = "collector@example.com") {
        assertTrue("no login vault; texts were ${texts()}", waitFor { has("E-Mail") })
        input("E-Mail", email)
        click(if (isGerman()) "Code anfordern" else "Request code")
        assertTrue("no code field; texts were ${texts()}", waitFor { nodes().any { it.config.getOrNull(SemanticsActions.SetText) != null && it.config.getOrNull(SemanticsProperties.EditableText)?.text == "" } })
        input("Code", StubServer.mail(email).first)
        click(if (isGerman()) "Entriegeln" else "Unlock")
        assertTrue("main part not reached; texts were ${texts()}", waitFor { has(activity.getString(R.string.nav_settings)) })
    }

    private fun isGerman() = LanguageHelper.getActiveLanguageCode() == "de"
}

/**
 * Compose's main dispatcher outlives a test: a dispatch it had scheduled when the last test ended was lost
 * with that test's looper, and it would wait for it forever (seen with native graphics). Schedule it afresh,
 * so that what waits in its queues (Compose's global snapshot observer among it) runs again.
 */
private fun resetComposeMainDispatcher() {
    val d = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor] as? kotlinx.coroutines.CoroutineDispatcher ?: return
    fun field(name: String) = d.javaClass.getDeclaredField(name).apply { isAccessible = true }
    synchronized(field("lock").get(d)) {
        field("scheduledTrampolineDispatch").setBoolean(d, false)
        field("scheduledFrameDispatch").setBoolean(d, false)
    }
    d.dispatch(kotlin.coroutines.EmptyCoroutineContext, Runnable {})
}

/** Starts MainActivity (optionally with a deep link) on a tall screen and lets the first frames run. */
fun launchApp(uri: String? = null, qualifiers: String = "w411dp-h2400dp"): AppDriver {
    resetComposeMainDispatcher()
    RuntimeEnvironment.setQualifiers(qualifiers)
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    if (uri != null) intent.action = Intent.ACTION_VIEW
    if (uri != null) intent.data = Uri.parse(uri)
    val driver = AppDriver(Robolectric.buildActivity(MainActivity::class.java, intent).setup())
    driver.idle(300)
    return driver
}

/** The apps a test starts, each ended after it: a running app outlives its test in the sandbox (its polls and calls go on). */
class RunningApps : ExternalResource() {
    private val apps = mutableListOf<AppDriver>()

    fun launch(uri: String? = null) = launchApp(uri).also { apps += it }

    override fun after() {
        apps.forEach { runCatching { it.close() }; it.idle(300) }
    }
}
