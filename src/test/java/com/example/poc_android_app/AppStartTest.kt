package com.example.poc_android_app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README): MainActivity in Robolectric, optionally opened by a deep link given as
 * -Dapp.uri=..., then a screenshot of the screen in target/screen.png and the texts on it printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun startsAndShowsTheFirstScreen() {
        val uri = System.getProperty("app.uri")?.takeIf { it.isNotBlank() }
        val app = launchApp(uri, qualifiers = "w411dp-h891dp")
        app.waitFor(System.getProperty("app.wait", "3000").toLong()) { false }
        val view = app.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val file = File("target/screen.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = app.texts()
        println("SCREEN ${file.absolutePath}")
        texts.forEach { println("TEXT $it") }
        assertTrue("the first screen shows nothing", texts.isNotEmpty())
    }
}
