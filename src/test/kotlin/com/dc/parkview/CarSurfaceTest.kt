/*
 * Tests the car surface. ZoomingWebView records every zoomBy factor so that zoom forwarding can be
 * checked. The tests cover the display size after the surface is handed over, which URL loads
 * after "yes" depending on the resume-last setting, and how host clicks, scrolls, flings, scales
 * and visible-area changes reach the page.
 */
package com.dc.parkview

import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView does not zoom; this one keeps the factors it is given. */
@Implements(WebView::class)
class ZoomingWebView : ShadowWebView() {
    /**
     * Factors are recorded in the order they arrive, one per zoomBy call.
     */
    val zooms = mutableListOf<Float>()
    @Implementation fun zoomBy(factor: Float) { zooms += factor }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ZoomingWebView::class])
class CarSurfaceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * single throws if there is no display named "ParkView" or more than one.
     */
    private fun display() = app.getSystemService(DisplayManager::class.java).displays.single { it.name == "ParkView" }

    @Test
    fun surfaceMakesTheBrowserAndLoadsHomeAfterYes() {
        val car = Car().start()
        car.surface(1280, 720)
        assertEquals(1280 to 720, display().width to display().height)
        val web = shadowOf(car.browser.webView)
        // Nothing loads while the parked question is unanswered.
        assertEquals(null, web.lastLoadedUrl)

        car.press("हाँ, पार्क है")
        assertEquals(Prefs.DEFAULT_HOME, web.lastLoadedUrl)
    }

    @Test
    fun resumeLastOpensTheSavedPageUnlessTurnedOff() {
        // The last URL is stored before the Car is created. Here "yes" is pressed before the
        // surface exists, and the page still loads once the surface arrives. The second Car
        // reverses that order.
        Prefs.setLastUrl(app, "https://example.org/last")
        val car = Car().start()
        car.press("हाँ, पार्क है")
        car.surface()
        assertEquals("https://example.org/last", shadowOf(car.browser.webView).lastLoadedUrl)

        Prefs.setResumeLast(app, false)
        val other = Car().start()
        other.surface()
        other.press("हाँ, पार्क है")
        assertEquals(Prefs.DEFAULT_HOME, shadowOf(other.browser.webView).lastLoadedUrl)
    }

    @Test
    fun hostGesturesReachThePage() {
        val car = Car().start()
        car.surface()
        car.loaded()
        val browser = car.browser
        val touches = mutableListOf<String>()
        (browser.webView.parent as View).setOnTouchListener { _, e -> touches += "${e.actionMasked} ${e.x} ${e.y}"; true }
        car.surfaceCallback.onClick(200f, 150f)
        assertEquals(listOf("${MotionEvent.ACTION_DOWN} 200.0 150.0", "${MotionEvent.ACTION_UP} 200.0 150.0"), touches)

        val web = shadowOf(browser.webView)
        car.surfaceCallback.onScroll(10f, 20f)
        assertEquals("window.scrollBy(10.0,20.0)", web.lastEvaluatedJavascript)
        car.surfaceCallback.onFling(100f, -200f)
        // The fling (100, -200) becomes scrollBy(-25, 50): each component is negated and divided
        // by 4.
        assertEquals("window.scrollBy(-25.0,50.0)", web.lastEvaluatedJavascript)

        // The recorded zooms show 1.5 kept, 3 capped at 2, 0.2 raised to 0.5, and 1.01 not passed
        // on at all.
        for (f in listOf(1.5f, 3f, 0.2f, 1.01f)) car.surfaceCallback.onScale(0f, 0f, f)
        assertEquals(listOf(1.5f, 2f, 0.5f), Shadow.extract<ZoomingWebView>(browser.webView).zooms)

        car.surfaceCallback.onVisibleAreaChanged(Rect(100, 20, 1200, 700))
        // Rect(100, 20, 1200, 700) on the 1280x720 surface gives padding left 100, top 20, right
        // 1280 − 1200 = 80 and bottom 720 − 700 = 20.
        assertEquals(listOf(100, 20, 80, 20), with(browser) { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) })
    }
}
