/*
 * Tests BrowserView directly after only a start and a surface, with no page load. The IconBtns are
 * picked out by their position in depth-first order, which the KDoc lists. Each test clicks a
 * button or calls a BrowserView method, then checks the visibility and icons of views, or runs the
 * last evaluated scripts through onPage.
 */
package com.dc.parkview

import android.view.View
import android.widget.ImageView
import com.dc.parkview.ui.IconBtn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserViewTest {
    private val car = Car().start().apply { surface() }
    private val browser = car.browser
    private val web = shadowOf(browser.webView)
    /** Dock: back, home, -10, play, +10, up, down, fullscreen; then the pill's and the drive cover's. */
    private val buttons = all(browser).filterIsInstance<IconBtn>()
    /**
     * The first dock button's grandparent is taken to be the whole dock column that fullscreen
     * hides.
     */
    private val dockColumn = buttons[0].parent.parent as View
    /**
     * Reads the resource id that the button's ImageView drawable was created from, so the checks
     * compare drawables by resource.
     */
    private fun icon(b: IconBtn) = shadowOf((b.getChildAt(0) as ImageView).drawable).createdFromResId

    @Test
    fun dockPlaysAndGoesFullscreen() {
        // buttons[3] is play and buttons[7] is fullscreen. buttons[8] is the first of the pill's
        // buttons, so its parent becomes visible once the dock hides.
        buttons[3].performClick()
        assertEquals("false", onPage(web.lastEvaluatedJavascript, "video.paused"))

        buttons[7].performClick()
        assertEquals(View.GONE, dockColumn.visibility)
        assertEquals(View.VISIBLE, (buttons[8].parent as View).visibility)
        assertEquals(R.drawable.pv_fullscreen_exit, icon(buttons[7]))
    }

    @Test
    fun seekMovesTheVideoNeverBelowZero() {
        // The test asserts that seeking back 10 from the start leaves currentTime at 0 rather than
        // a negative value.
        browser.seek(-10)
        assertEquals("0", onPage(web.lastEvaluatedJavascript, "video.currentTime"))
        browser.seek(10)
        assertEquals("15", onPage(web.lastEvaluatedJavascript, "video.currentTime"))
    }

    @Test
    fun fullscreenFillsThePageVideoAndRestoresIt() {
        browser.toggleFullscreen()
        val on = web.lastEvaluatedJavascript
        val filled = onPage(on, "video.style.cssText")
        assertTrue(filled, filled.contains("position:fixed") && filled.contains("width:100%") && filled.contains("object-fit:contain"))
        assertEquals(filled, onPage(on, on, "video.style.cssText"))

        browser.toggleFullscreen()
        val off = web.lastEvaluatedJavascript
        assertEquals("width:50%", onPage(on, off, "video.style.cssText"))
        assertEquals("width:50%", onPage(on, off, off, "video.style.cssText"))
    }

    @Test
    fun videoPollSwitchesIconsAndFillsProgress() {
        // The progress view is the first child of the dock column's first child.
        val progress = (dockColumn as android.view.ViewGroup).getChildAt(0).let { (it as android.view.ViewGroup).getChildAt(0) }
        // The callback is fed the value that the last evaluated script would return. The asserted
        // scale of 0.25 equals 30 / 120.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"0|30|120\"")
        // The main looper runs for 800 ms before the icon and progress views are read.
        idle(800)
        assertEquals(R.drawable.pv_pause, icon(buttons[3]))
        assertEquals(1f, progress.alpha)
        assertEquals(0.25f, progress.scaleX, 0.01f)

        // A "null" result switches the icon back to play and hides the progress fill.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals(R.drawable.pv_play, icon(buttons[3]))
        assertEquals(0f, progress.alpha)
    }
}
