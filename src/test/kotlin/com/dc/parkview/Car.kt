/*
 * Stands in for the head unit in the tests and the example host. Construction creates a
 * TestCarContext, the service's session and a SessionController, and swaps in StubCarHardware as
 * the car's CarHardwareManager. start() moves the session to RESUMED. Getters reach the current
 * screen, its template and the surface callback through the context's test services. Each input
 * step ends with idle() so that posted work runs before callers look. The free functions walk
 * templates by reflection and walk view trees depth first.
 */
package com.dc.parkview

import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.hardware.display.DisplayManagerGlobal
import android.net.Uri
import android.os.Looper
import android.view.Display
import android.view.DisplayInfo
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.car.app.OnDoneCallback
import androidx.car.app.Screen
import androidx.car.app.SessionInfo
import androidx.car.app.SurfaceContainer
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarText
import androidx.car.app.model.OnClickDelegate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.car.app.serialization.Bundleable
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import com.dc.parkview.car.ParkCarAppService
import com.dc.parkview.stubs.StubCarHardware
import com.dc.parkview.ui.IconBtn
import com.dc.parkview.web.BrowserView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The car host's part in the tests: ParkCarAppService's session on app-testing's TestCarContext. */
class Car {
    val context: TestCarContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
    /**
     * setupService creates the service and onCreateSession returns the session that the controller
     * drives.
     */
    val session = Robolectric.setupService(ParkCarAppService::class.java)
        .onCreateSession(SessionInfo.DEFAULT_SESSION_INFO)
    val controller: SessionController = SessionController(session, context, Intent())
    /** The car's speed sensor. */
    val hardware = StubCarHardware().also { context.overrideCarService(CarHardwareManager::class.java, it) }

    /** The host starts the session, and the screen manager's lifecycle with it. */
    fun start(): Car = apply {
        // Both the session controller and the context's lifecycle owner are moved to RESUMED.
        controller.moveToState(Lifecycle.State.RESUMED)
        context.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        idle()
    }

    /**
     * These getters are evaluated on every read, so top follows each push and pop, and template
     * calls onGetTemplate afresh each time.
     */
    val screens: TestScreenManager get() = context.getCarService(TestScreenManager::class.java)
    val top: Screen get() = screens.top
    val template: Template get() = top.onGetTemplate()
    /**
     * The !! throws if the app has not set a surface callback on the app manager.
     */
    val surfaceCallback get() = context.getCarService(TestAppManager::class.java).surfaceCallback!!

    /** The head unit hands over its surface. */
    fun surface(w: Int = 1280, h: Int = 720) {
        // The surface comes from a SurfaceTexture with texture name 0, at 160 dpi.
        surfaceCallback.onSurfaceAvailable(SurfaceContainer(Surface(SurfaceTexture(0)), w, h, 160))
        // Robolectric's virtual display has no mode; Android gives it one of the surface's size.
        val d = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)
            .displays.first { it.name == "ParkView" }
        val global = DisplayManagerGlobal.getInstance()
        val info = global.getDisplayInfo(d.displayId)
        // Modes are added only when the display has none, so a second surface() call leaves the
        // first size in place. The updated info goes through the shadow's changeDisplay, which
        // makes the display report the new size.
        if (info.supportedModes.isEmpty()) {
            info.supportedModes = arrayOf(Display.Mode(0, w, h, 60f))
            ReflectionHelpers.callInstanceMethod<Any>(Shadow.extract(global), "changeDisplay",
                ClassParameter.from(Int::class.javaPrimitiveType, d.displayId), ClassParameter.from(DisplayInfo::class.java, info))
        }
        idle()
    }

    /** The BrowserView in the renderer's presentation. */
    val browser: BrowserView get() = find(ShadowDialog.getLatestDialog().window!!.decorView)!!

    /** The page has finished loading: the WebView client's callbacks run, the splash fades out. */
    fun loaded() {
        // Replays, in order, the callbacks a WebView makes for one page, then reports 100 %
        // progress. After that the looper runs for 500 ms.
        val w = browser.webView
        val url = shadowOf(w).lastLoadedUrl
        shadowOf(w).webViewClient.run { onPageStarted(w, url, null); doUpdateVisitedHistory(w, url, false); onPageFinished(w, url) }
        shadowOf(w).webChromeClient.onProgressChanged(w, 100)
        idle(500)
    }

    /** The drive cover (it holds the drive row's -10/play/+10) and the speed on it. */
    val cover: ViewGroup get() = all(browser).filterIsInstance<IconBtn>()[12].parent.parent as ViewGroup
    /**
     * Reads the text of the first child of the fourth child of the cover's first child, which is
     * where the cover shows its speed.
     */
    val coverSpeed: String get() =
        (((cover.getChildAt(0) as ViewGroup).getChildAt(3) as ViewGroup).getChildAt(0) as TextView).text.toString()

    /**
     * Done ignores both outcomes. The !! throws if the action or row has no click delegate.
     */
    fun click(delegate: OnClickDelegate?) { delegate!!.sendClick(Done); idle() }
    /**
     * These pressing helpers use first, which throws NoSuchElementException when nothing matches.
     * So a press fails loudly on a missing button.
     */
    fun press(title: String) = click(actions(template).first { it.title?.toString() == title }.onClickDelegate)
    fun pressIcon(res: Int) = click(actions(template).first { it.icon?.icon?.resId == res }.onClickDelegate)
    fun pressRow(title: String) = click(rows(template).first { it.title.toString() == title }.onClickDelegate)
    /**
     * The cast fails unless the top screen's template is a SearchTemplate.
     */
    fun search(text: String) { (template as SearchTemplate).searchCallbackDelegate.sendSearchSubmitted(text, Done); idle() }
    /**
     * Back goes through the OnBackPressedDispatcher, so a screen's own callback runs before any
     * pop. BrowserScreenTest relies on this for in-page back.
     */
    fun back() { context.onBackPressedDispatcher.onBackPressed(); idle() }

    /**
     * Done is a callback that discards the host's response.
     */
    object Done : OnDoneCallback {
        override fun onSuccess(response: Bundleable?) {}
        override fun onFailure(response: Bundleable) {}
    }
}

/** Runs the main looper for a few frames, so views are laid out. */
fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** A template's actions, action strips included, through its getters. */
fun actions(t: Template): List<Action> = t.javaClass.declaredMethods.filter { it.parameterCount == 0 && it.name.startsWith("get") }.flatMap {
    // Every zero-argument getter declared on the template's own class is called.
    // Class.getDeclaredMethods returns methods in no particular order, so the action order here,
    // and the numbering of `press N`, is not fixed by this code.
    when (val v = it.invoke(t)) {
        is Action -> listOf(v)
        is ActionStrip -> v.actions
        is List<*> -> v.filterIsInstance<Action>()
        else -> emptyList()
    }
}

/**
 * Rows are taken only from getItemList or getSingleList. Items that are not Rows are dropped.
 */
fun rows(t: Template): List<Row> = t.javaClass.methods.filter { it.name in setOf("getItemList", "getSingleList") }
    .mapNotNull { it.invoke(t) as? androidx.car.app.model.ItemList }.flatMap { it.items.filterIsInstance<Row>() }

/**
 * A null CarText gives "" so that assertions can call contains on the result.
 */
fun text(t: CarText?) = t?.toString() ?: ""

/** Every view under [v], depth first. */
fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

/**
 * Returns the first match in depth-first order, or null if there is none.
 */
inline fun <reified T : View> find(v: View): T? = all(v).filterIsInstance<T>().firstOrNull()

/** A page's request for [url], as the WebView hands it to its client. */
fun request(url: String) = object : WebResourceRequest {
    // This is a fixed main-frame GET with no gesture, no redirect and no headers.
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
