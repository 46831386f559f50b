/*
 * Hosts the car's web page: when the lifecycle is created it registers a surface callback with the
 * car host, and the first usable surface gets a virtual display, a Presentation on it and a
 * BrowserView inside. Later surfaces are only re-attached and resized onto that same display, so
 * the page survives a surface being lost. The page loads only once a browser exists and start()
 * has been called, in whichever order they happen. onDestroy releases browser, presentation and
 * display.
 */
package com.dc.parkview.car

import android.app.Presentation
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.dc.parkview.R
import com.dc.parkview.web.BrowserView

/**
 * Owns the BrowserView for the Android Auto session.
 *
 * The BrowserView is hosted in a Presentation bound to a VirtualDisplay that is created on the
 * car's Surface. Taps from the car host are turned into synthetic MotionEvents and dispatched
 * to the Presentation window; scroll, fling and scale gestures are forwarded to the BrowserView.
 */
class CarSurfaceRenderer(private val carContext: CarContext, lifecycle: Lifecycle) : DefaultLifecycleObserver {

    /**
     * Stays null until the first valid surface arrives; readers such as SearchScreen must handle
     * null.
     */
    var browser: BrowserView? = null
        private set

    private var display: VirtualDisplay? = null
    private var presentation: Presentation? = null
    /**
     * Set by start(); lets onSurfaceAvailable load the page at once when the surface arrives after
     * the user has already confirmed.
     */
    private var started = false

    override fun onCreate(owner: LifecycleOwner) {
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(callback)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Teardown runs inside out: the browser is destroyed before its window is dismissed and
        // the display under it is released.
        browser?.destroy()
        browser = null
        presentation?.dismiss()
        presentation = null
        display?.release()
        display = null
    }

    private val callback = object : SurfaceCallback {
        override fun onSurfaceAvailable(container: SurfaceContainer) {
            val surface = container.surface ?: return
            val w = container.width
            val h = container.height
            // A null surface or a zero-size container creates nothing and leaves the current state
            // untouched.
            if (w <= 0 || h <= 0) return

            val existing = display
            // First usable surface builds everything; any later one takes the else branch and
            // reuses the display.
            if (existing == null) {
                val dm = carContext.getSystemService(DisplayManager::class.java)
                val newDisplay = dm.createVirtualDisplay("ParkView", w, h, container.dpi, surface, 0)
                display = newDisplay

                val p = Presentation(carContext, newDisplay.display, R.style.Theme_ParkView)
                // Built with the Presentation's context so the view uses the virtual display's
                // metrics rather than the phone's.
                val browserView = BrowserView(p.context)
                p.setContentView(browserView)
                p.show()
                presentation = p
                browser = browserView

                // Covers start() having been called before any surface existed.
                if (started) browserView.loadInitial()
            } else {
                // Keeps the same browser and page; onSurfaceDestroyed only detached the old
                // surface.
                existing.setSurface(surface)
                existing.resize(w, h, container.dpi)
            }
        }

        override fun onVisibleAreaChanged(visibleArea: Rect) {
            // Pad the page so its content stays inside the area the host leaves visible.
            val b = browser ?: return
            val d = display ?: return
            val full = d.display.mode
            val w = full.physicalWidth
            val h = full.physicalHeight
            // An empty area leaves the last padding in place. Example: width 1280 with visible
            // right edge 1200 gives right padding 80; coerceAtLeast stops an area past the edge
            // from giving negative padding.
            if (visibleArea.isEmpty) return
            b.setPadding(
                visibleArea.left,
                visibleArea.top,
                (w - visibleArea.right).coerceAtLeast(0),
                (h - visibleArea.bottom).coerceAtLeast(0),
            )
        }

        override fun onSurfaceDestroyed(container: SurfaceContainer) {
            // The display is kept, so the next onSurfaceAvailable re-attaches to it.
            display?.setSurface(null)
        }

        override fun onStableAreaChanged(stableArea: Rect) {
            // Not wired to padding here; onVisibleAreaChanged is the signal used.
        }

        override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) {
            // The focus point is ignored; only the factor is passed on.
            browser?.zoom(scaleFactor)
        }

        override fun onScroll(distanceX: Float, distanceY: Float) {
            browser?.scrollPage(distanceX, distanceY)
        }

        override fun onFling(velocityX: Float, velocityY: Float) {
            // A fling becomes one scroll of a quarter of the velocity with the sign flipped:
            // velocity 800 scrolls by -200.
            browser?.scrollPage(-velocityX * 0.25f, -velocityY * 0.25f)
        }

        override fun onClick(x: Float, y: Float) {
            tap(x, y)
        }
    }

    init {
        // Must stay below the callback property: addObserver can dispatch onCreate at once if the
        // lifecycle is already created, and callback must be initialized by then.
        lifecycle.addObserver(this)
    }

    fun start() {
        started = true
        // Without a browser yet, only the flag is set and onSurfaceAvailable loads later.
        browser?.loadInitial()
    }

    private fun tap(x: Float, y: Float) {
        // With no presentation window the tap is dropped.
        val root = presentation?.window?.decorView ?: return
        val now = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)
        // Down and up share the same point and down time; the up is stamped 60 ms later, but both
        // are dispatched at once.
        val up = MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0)
        down.source = InputDevice.SOURCE_TOUCHSCREEN
        up.source = InputDevice.SOURCE_TOUCHSCREEN
        root.dispatchTouchEvent(down)
        root.dispatchTouchEvent(up)
        // Recycled only after dispatchTouchEvent has returned.
        down.recycle()
        up.recycle()
    }
}
