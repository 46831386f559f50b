/*
 * Robolectric tests of the settings screen. Each starts MainActivity, walks its window's view tree
 * to click switches and labels, and then checks Prefs, a fresh BrowserView, DriveState and the
 * permission request.
 */
package com.dc.parkview

import android.Manifest
import android.widget.Switch
import android.widget.TextView
import com.dc.parkview.web.BrowserView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun showsAndStoresTheSettings() {
        Prefs.setResumeLast(app, false)
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val views = all(activity.window.decorView)
        val switches = views.filterIsInstance<Switch>()
        // Both helpers search the list captured once above. tap clicks the first exact text match;
        // limit demands exactly one text ending in km/h and fails on none or several.
        fun tap(text: String) = views.filterIsInstance<TextView>().first { it.text == text }.performClick()
        fun limit() = views.filterIsInstance<TextView>().single { it.text.endsWith("km/h") }.text.toString()
        assertEquals(listOf(true, false, false), switches.map { it.isChecked })
        assertEquals("8 km/h", limit())

        // Turning the first switch off clears ad blocking, so a BrowserView built afterwards must
        // inject no script and let an ad host through.
        switches[0].performClick()
        assertFalse(Prefs.adBlock(app))
        val browser = BrowserView(activity)
        val client = shadowOf(browser.webView).webViewClient
        client.onPageStarted(browser.webView, "https://m.youtube.com", null)
        assertNull(shadowOf(browser.webView).lastEvaluatedJavascript)
        assertNull(client.shouldInterceptRequest(browser.webView, request("https://doubleclick.net/ad")))

        tap("+")
        assertEquals("9 km/h", limit())
        // 2.4 m/s × 3.6 = 8.64 km/h stays under the 9 km/h limit, while 2.5 m/s gives exactly 9.0
        // and must block, so reaching the limit counts.
        val car = Car().start()
        car.hardware.speed(2.4f)   // 8.6 km/h
        idle()
        assertFalse(DriveState.blocked)
        car.hardware.speed(2.5f)   // 9 km/h
        idle()
        assertTrue(DriveState.blocked)

        // Six taps from 9 would reach 3, yet 4 is expected, so the limit holds at 4.
        repeat(6) { tap("−") }
        assertEquals("4 km/h", limit())
        assertEquals(4, Prefs.speedLimit(app))
    }

    @Test
    fun permissionRowAsksForBothLocationPermissions() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // The row is found by its exact label. The request must name fine and then coarse
        // location.
        all(activity.window.decorView).filterIsInstance<TextView>().first { it.text == "लोकेशन permission दें" }.performClick()
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
