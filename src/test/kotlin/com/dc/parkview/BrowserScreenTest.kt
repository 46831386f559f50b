/*
 * Tests BrowserScreen's template actions against a car that has already been started, given a
 * surface, answered "yes, parked" and had its page finish loading, so BrowserScreen is on top. The
 * WebView shadow records the last URL, the last script and the number of goBack calls. The tests
 * check that the apps icon opens the sites list, that strip icons reach the page, and the order of
 * back handling.
 */
package com.dc.parkview

import android.view.View
import com.dc.parkview.car.BrowserScreen
import com.dc.parkview.car.SafetyScreen
import com.dc.parkview.car.SitesScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserScreenTest {
    private val car = Car().start().apply { surface(); press("हाँ, पार्क है"); loaded() }
    /**
     * The shadow belongs to the single BrowserView that lives in the renderer's presentation, so
     * it stays valid across screen pushes and pops.
     */
    private val web = shadowOf(car.browser.webView)

    @Test
    fun sitesListOpensThePickedSite() {
        car.pressIcon(R.drawable.pv_apps)
        assertTrue(car.top is SitesScreen)
        assertEquals(listOf("YouTube", "YouTube Music", "Google"), rows(car.template).map { it.title.toString() })
        car.pressRow("Google")
        assertEquals("https://www.google.com", web.lastLoadedUrl)
        assertTrue(car.top is BrowserScreen)
    }

    @Test
    fun stripActionsReachTheBrowser() {
        car.pressIcon(R.drawable.pv_up)
        assertTrue(web.lastEvaluatedJavascript.startsWith("window.scrollBy({top:-window.innerHeight"))
        car.pressIcon(R.drawable.pv_down)
        assertTrue(web.lastEvaluatedJavascript.startsWith("window.scrollBy({top:window.innerHeight"))
        // The dock is found by position: it is the second child of the WebView's grandparent. A
        // change to BrowserView's layout order changes what this finds.
        val dock = car.browser.webView.parent.parent.let { (it as android.view.ViewGroup).getChildAt(1) }
        car.pressIcon(R.drawable.pv_fullscreen)
        assertEquals(View.GONE, dock.visibility)
    }

    @Test
    fun backGoesBackInThePageThenPops() {
        // The search icon pushes a screen, and the first back only pops it. goBack is not called.
        car.pressIcon(R.drawable.pv_search)
        car.back()
        assertTrue(car.top is BrowserScreen)
        assertEquals(0, web.goBackInvocations)

        // While the page can go back, back calls goBack and BrowserScreen stays on top. Once it
        // can't, back pops BrowserScreen and SafetyScreen is on top again.
        web.setCanGoBack(true)
        car.back()
        assertEquals(1, web.goBackInvocations)
        assertTrue(car.top is BrowserScreen)

        web.setCanGoBack(false)
        car.back()
        assertTrue(car.top is SafetyScreen)
    }
}
