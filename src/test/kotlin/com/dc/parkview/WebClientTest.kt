/*
 * Drives the browser's WebViewClient directly. It checks which requests get an empty answer, when
 * the ad script is evaluated, which links the WebView may follow, which visited URLs are stored as
 * the last URL, and teardown after the renderer dies.
 */
package com.dc.parkview

import android.webkit.RenderProcessGoneDetail
import com.dc.parkview.web.AdBlocker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebClientTest {
    private val car = Car().start().apply { surface() }
    private val web = car.browser.webView
    private val client = shadowOf(web).webViewClient

    @Test
    fun adRequestsGetAnEmptyAnswer() {
        // A request counts as blocked only when a response is returned and its body reads -1 at
        // once. A null response counts as not blocked.
        fun blocked(url: String) = client.shouldInterceptRequest(web, request(url))?.data?.read() == -1
        val urls = listOf(
            "https://doubleclick.net/x", "https://ad.DoubleClick.net/x", "https://notdoubleclick.net/x",
            "data:text/html,hi", "https://m.youtube.com/pagead/1", "https://www.google.com/api/stats/ads?a=1",
            "https://example.com/pagead/1", "https://m.youtube.com/watch?v=1",
        )
        // Host matching ignores case and takes subdomains but not "notdoubleclick.net". The
        // /pagead path is blocked on YouTube but not on example.com, and the data: URL passes.
        assertEquals(listOf(true, true, false, false, true, true, false, false), urls.map(::blocked))
    }

    @Test
    fun withoutDocumentStartScriptsTheAdScriptRunsOnPageStartAndFinish() {
        client.onPageStarted(web, "https://m.youtube.com", null)
        assertEquals(AdBlocker.SCRIPT, shadowOf(web).lastEvaluatedJavascript)
        // This overwrites the last evaluated script, so the next check proves that onPageFinished
        // ran the script again.
        web.evaluateJavascript("0", null)
        client.onPageFinished(web, "https://m.youtube.com")
        assertEquals(AdBlocker.SCRIPT, shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun onlyHttpLinksAreFollowedAndEachVisitedPageIsKept() {
        val links = listOf("https://a.org", "http://b.org", "intent://c#Intent;end", "mailto:d@e.org")
        // false means the WebView loads the link itself. Only the http and https links get false.
        assertEquals(listOf(false, false, true, true), links.map { client.shouldOverrideUrlLoading(web, request(it)) })

        val app = RuntimeEnvironment.getApplication()
        client.doUpdateVisitedHistory(web, "https://m.youtube.com/watch?v=1", false)
        // about:blank is not stored, so the watch URL stays as the last URL.
        client.doUpdateVisitedHistory(web, "about:blank", false)
        assertEquals("https://m.youtube.com/watch?v=1", Prefs.lastUrl(app))
    }

    @Test
    fun aDeadRenderProcessTakesTheWebViewOutAndStopsThePoll() {
        val crash = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        assertTrue(client.onRenderProcessGone(web, crash))
        assertNull(web.parent)
        assertTrue(shadowOf(web).wasDestroyCalled())
        // After "0" is evaluated, 1600 ms pass with "0" still the last script, which shows that no
        // poll ran on the destroyed view.
        web.evaluateJavascript("0", null)
        idle(1600)
        assertEquals("0", shadowOf(web).lastEvaluatedJavascript)
    }
}
