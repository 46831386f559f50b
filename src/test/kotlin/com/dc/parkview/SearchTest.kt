/*
 * Tests the car search screen after the parked prompt is confirmed: free text becomes a YouTube
 * results URL, host-like text opens that site, blank input is ignored, and the search screen's
 * rows list recent queries.
 */
package com.dc.parkview

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val car = Car().start().apply { surface(); press("हाँ, पार्क है") }
    private val web = shadowOf(car.browser.webView)
    private fun search(text: String) { car.pressIcon(R.drawable.pv_search); car.search(text) }
    private fun recent(): List<String> { car.pressIcon(R.drawable.pv_search); return rows(car.template).map { it.title.toString() } }

    @Test
    fun queryOpensYouTubeResultsHostOpensTheSiteBlankDoesNothing() {
        // Spaces become + and & becomes %26 in the query. Neither the host search nor the blank
        // one shows up in recents.
        search("lo-fi & rain")
        assertEquals("https://m.youtube.com/results?search_query=lo-fi+%26+rain", web.lastLoadedUrl)
        search("example.org")
        assertEquals("https://example.org", web.lastLoadedUrl)
        search("   ")
        assertEquals("https://example.org", web.lastLoadedUrl)
        assertEquals(listOf("lo-fi & rain"), recent())
    }

    @Test
    fun recentRowsAreNewestFirstWithoutRepeatsAtMostSix() {
        // Eight searches with "c 3" repeated: the repeat moves to the front instead of appearing
        // twice, and only six rows remain, so "a 1" is dropped.
        for (q in listOf("a 1", "b 2", "c 3", "d 4", "e 5", "f 6", "g 7", "c 3")) search(q)
        assertEquals(listOf("c 3", "g 7", "f 6", "e 5", "d 4", "b 2"), recent())
        car.pressRow("e 5")
        assertEquals("https://m.youtube.com/results?search_query=e+5", web.lastLoadedUrl)
    }

    @Test
    fun withNoRecentTheHomeRowOpensHome() {
        // Loading a page directly adds no recent row, so only the home row is shown.
        car.browser.load("https://example.org")
        assertEquals(listOf("YouTube होम"), recent())
        car.pressRow("YouTube होम")
        assertEquals(Prefs.DEFAULT_HOME, web.lastLoadedUrl)
    }
}
