package com.example.poc_android_app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogDebugTmpTest {
    private fun roots(v: View, out: MutableList<ViewRootForTest>) {
        if (v is ViewRootForTest) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) roots(v.getChildAt(i), out)
    }
    @Test
    fun dump() {
        val app = launchApp()
        app.login("dbg-${System.nanoTime()}@example.com")
        app.waitFor(5000) { false }
        println("BEFORE " + app.texts())
        val r = mutableListOf<ViewRootForTest>(); roots(app.activity.window.decorView, r)
        println("ROOTS ${r.size} layoutReq=${app.activity.window.decorView.isLayoutRequested}")
        r.forEach { it.measureAndLayoutForTest() }
        app.idle(100)
        println("AFTER " + app.texts())
    }
}
