/*
 * Shows web pages in a WebView that fills the space above a control dock, with a floating
 * fullscreen pill, a splash and a drive cover stacked on top, all built once in init. Page events
 * from the WebViewClient and WebChromeClient drive the load bar, splash dismissal, ad-block script
 * injection and the switch into native fullscreen. Dock, pill and cover buttons all call the same
 * methods, and these act on the page by evaluating JavaScript against its first video element. A
 * poller that starts on attach reads that video's paused state, position and duration every 800
 * ms, then updates the shared play icons and the dock's progress fill. DriveState callbacks fade
 * the cover in and out, and size changes re-fit the dock buttons and the cover's orientation.
 */
package com.dc.parkview.web

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.dc.parkview.DriveState
import com.dc.parkview.Prefs
import com.dc.parkview.R
import com.dc.parkview.ui.BtnStyle
import com.dc.parkview.ui.IconBtn
import com.dc.parkview.ui.Pal
import com.dc.parkview.ui.Ui
import java.net.URLEncoder

/**
 * A full-screen browser for car displays: dark shell, control dock,
 * fullscreen-video pill, video-aware progress bar, drive-aware cover,
 * brand splash, and a layout re-fitted to the real view width/height.
 */
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
class BrowserView(
    context: Context,
    /** Invoked by the dock's search button; the button is only shown when set. */
    private val onSearchRequest: (() -> Unit)? = null
) : FrameLayout(context), DriveState.Listener {

    /**
     * Placed as the first child of webFrame; every page action in this class is a script run
     * through it.
     */
    val webView: WebView = WebView(context)
    private val ui = Ui(context)
    /**
     * Density factor: scrollPage divides by it to get CSS pixels, and elevations and gradient
     * radii multiply by it.
     */
    private val dp = ui.dp

    /**
     * Holds the WebView, the load bar drawn over its top edge and any native fullscreen view the
     * page supplies; it gets all height above the dock through weight 1.
     */
    private val webFrame = FrameLayout(context)
    /**
     * A 3 px gradient strip that grows from its left edge (pivotX 0) by scaleX as the page loads.
     */
    private val loadBar = View(context)

    private val dockColumn = LinearLayout(context)
    private val dock = LinearLayout(context)
    /**
     * The dock's playback progress strip; setProgress scales it from the left edge as a fraction
     * of the video duration.
     */
    private val progressFill = View(context)

    private val fsPill = LinearLayout(context)          // floating fullscreen player
    private var fsToggle: IconBtn? = null               // fullscreen dock button
    /**
     * True while the dock is hidden and the pill is shown, whether entered by the dock button or
     * by the page's native fullscreen.
     */
    private var fullscreen = false

    private val splash = LinearLayout(context)          // brand splash
    /**
     * Kept so that hideSplash and destroy can stop the infinite animation.
     */
    private var shimmer: ObjectAnimator? = null         // the splash's endless sweep
    private val driveCover = LinearLayout(context)
    private val driveInfo = LinearLayout(context)       // car + message
    private val driveControls = LinearLayout(context)   // replay/play/forward
    private val driveSpeed = TextView(context)

    /**
     * Non-null only between onShowCustomView and onHideCustomView; handleBack checks it first so
     * Back leaves native fullscreen before anything else.
     */
    private var customView: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Guards loadInitial so the start page loads at most once; any explicit load also sets it.
     */
    private var started = false
    /**
     * Last play state pushed to the icons; setPlaying returns early when it is unchanged, so the
     * icons are only set on a change.
     */
    private var playing = false
    /**
     * Holds the three primary play buttons (dock, pill and drive cover), which always show the
     * same icon.
     */
    private val playButtons = mutableListOf<IconBtn>()
    /** All flat controls that share the dock row (for responsive width fitting). */
    private val tonalButtons = mutableListOf<IconBtn>()
    /**
     * Read once at construction, so a later change to the preference does not affect this view.
     */
    private val adBlockOn = Prefs.adBlock(context)
    /** True when document-start injection happens at the WebView layer. */
    private var docStartScript = false

    /**
     * Reposts itself after every run, so one post starts an endless 800 ms loop that stops only
     * through removeCallbacks (on detach, destroy or a render-process crash).
     */
    private val poller = object : Runnable {
        override fun run() {
            pollVideo()
            postDelayed(this, 800)
        }
    }

    /**
     * Fades the pill to 28 % opacity; wakePill cancels and reschedules it on each touch.
     */
    private val dimPill = Runnable {
        fsPill.animate().alpha(0.28f).setDuration(500).start()
    }

    /**
     * Children are added from the bottom of the z-order up: web and dock column, then pill, splash
     * and drive cover. So the cover draws over everything, including the splash.
     */
    init {
        setBackgroundColor(0xFF07080C.toInt())
        setupWebView()

        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        webFrame.addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        loadBar.apply {
            background = ui.grad(0f, orientation = GradientDrawable.Orientation.LEFT_RIGHT)
            pivotX = 0f
            // Hidden until onProgressChanged first reports a value below 100.
            alpha = 0f
        }
        webFrame.addView(loadBar, LayoutParams(
            LayoutParams.MATCH_PARENT, ui.px(3), Gravity.TOP))
        // Height 0 with weight 1 lets the web area take whatever height the dock leaves.
        column.addView(webFrame, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        buildDock()
        column.addView(dockColumn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        buildFullscreenPill()
        addView(fsPill, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END).apply { setMargins(0, ui.px(14), ui.px(14), 0) })

        buildSplash()
        addView(splash, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        buildDriveCover()
        addView(driveCover, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets script calls such as play() in playPause start media without a tap on the page.
            mediaPlaybackRequiresUserGesture = false
            // Pages are laid out at their declared viewport width and zoomed out to fit the view.
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            // Pinch zoom and zoomBy work, but the on-screen zoom buttons stay hidden.
            builtInZoomControls = true
            displayZoomControls = false
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.setBackgroundColor(0xFF07080C.toInt())

        // Prefer the WebView-layer document-start script so ad blocking does
        // not depend on page timing; fall back to per-page injection when absent.
        if (adBlockOn &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        ) {
            // The "*" rule applies the script to every origin. Setting docStartScript turns off
            // the per-page fallback in onPageStarted and onPageFinished.
            WebViewCompat.addDocumentStartJavaScript(webView, AdBlocker.SCRIPT, setOf("*"))
            docStartScript = true
        }

        webView.webViewClient = object : WebViewClient() {
            // Returning null lets the request go ahead normally; only URLs that AdBlocker matches
            // get its empty response.
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest
            ): WebResourceResponse? =
                if (adBlockOn && AdBlocker.shouldBlock(request.url)) AdBlocker.emptyResponse()
                else null

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Keep navigation in-app; anything other than http(s) is not followed.
                val scheme = request.url.scheme?.lowercase()
                // Returning true cancels the navigation, so a link whose scheme is null or
                // anything other than http or https goes nowhere; http and https links load in
                // this WebView.
                return !(scheme == "http" || scheme == "https")
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // The fallback injection runs here and again in onPageFinished, so the script also
                // runs once the document has loaded.
                if (adBlockOn && !docStartScript) view.evaluateJavascript(AdBlocker.SCRIPT, null)
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                // Stores each http or https history entry as the page that loadInitial resumes
                // when the resume preference is on.
                if (url != null && url.startsWith("http")) Prefs.setLastUrl(context, url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (adBlockOn && !docStartScript) view.evaluateJavascript(AdBlocker.SCRIPT, null)
                // A newly loaded page's video does not carry the fill style yet, so it is applied
                // again while fullscreen is on.
                if (fullscreen) applyVideoFill(true)
                // The splash also hides at 70 % progress; whichever comes first wins, because
                // hideSplash runs only once.
                hideSplash()
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // The dead WebView can't be used again: stop polling it, take it out and release it,
                // then report the crash as handled so the app process is not killed.
                removeCallbacks(poller)
                webFrame.removeView(view)
                view.destroy()
                return true
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // For example, at 40 % with the bar hidden, scaleX is reset to 0.02 and then animates
            // to 0.4 while fading in. At 100 % the bar fills and fades out over 250 ms.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                if (newProgress >= 100) {
                    loadBar.animate().scaleX(1f).alpha(0f).setDuration(250).start()
                } else {
                    // The reset happens only while the bar is invisible, so a bar that is already
                    // showing never jumps back to the start mid-load.
                    if (loadBar.alpha == 0f) loadBar.scaleX = 0.02f
                    loadBar.animate().alpha(1f).scaleX(newProgress / 100f)
                        .setDuration(200).start()
                }
                if (newProgress >= 70) hideSplash()
            }

            // Any earlier custom view is removed first so webFrame holds at most one. The new view
            // is added last, so it draws over the page and the load bar.
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                customView?.let { webFrame.removeView(it) }
                customView = view
                customCallback = callback
                webFrame.addView(view, LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                // Because customView is now set, setFullscreen skips the script-based video fill.
                setFullscreen(true)
            }

            override fun onHideCustomView() {
                customView?.let { webFrame.removeView(it) }
                customView = null
                customCallback = null
                // Also shows the dock again, even when fullscreen had been turned on from the dock
                // before the page entered native fullscreen.
                setFullscreen(false)
            }
        }
    }

    /** Load the resume-last page or home, once. */
    fun loadInitial() {
        // For example, with resume on and a saved page, the saved page loads; if nothing is saved
        // or resume is off, the home URL loads.
        if (started) return
        started = true
        val last = Prefs.lastUrl(context)
        val start = if (Prefs.resumeLast(context) && last != null) last else Prefs.homeUrl(context)
        load(start)
    }

    fun load(url: String) {
        // Marks the view as started so a later loadInitial cannot replace a page the user chose.
        started = true
        webView.loadUrl(url)
    }

    fun goHome() = load(Prefs.homeUrl(context))

    /** Route a quick-search query: a bare host loads directly, anything else
     *  becomes a YouTube mobile search. */
    fun openQuery(text: String) {
        val q = text.trim()
        if (q.isEmpty()) return
        val looksLikeUrl = !q.contains(' ') && q.contains('.')
        if (looksLikeUrl) {
            load(if (q.startsWith("http")) q else "https://$q")
        } else {
            Prefs.addRecentSearch(context, q)
            // URLEncoder turns spaces into '+', which the query string accepts.
            load("https://m.youtube.com/results?search_query=" +
                URLEncoder.encode(q, "UTF-8"))
        }
    }

    // ---- Navigation / playback / scroll / zoom ----

    fun handleBack(): Boolean = when {
        // Native fullscreen is asked to close through the page's callback; the view itself is
        // removed only when onHideCustomView arrives.
        customView != null -> { customCallback?.onCustomViewHidden(); true }
        fullscreen -> { setFullscreen(false); true }
        // Returning false means nothing was handled here, so the caller's own Back handling
        // applies.
        webView.canGoBack() -> { webView.goBack(); true }
        else -> false
    }

    fun playPause() {
        // Acts on the first video element only. It unmutes when starting playback, and a missing
        // video makes it do nothing.
        js("(function(){var v=document.querySelector('video');if(!v)return;" +
            "if(v.paused){v.muted=false;v.play();}else v.pause();})()")
        // An early poll updates the play icon after about 250 ms instead of waiting up to 800 ms
        // for the loop.
        postDelayed({ pollVideo() }, 250)
    }

    fun seek(seconds: Int) {
        // The offset is put inside parentheses so a negative value reads as currentTime+(-10).
        // Math.max stops the position from going below 0.
        js("(function(){var v=document.querySelector('video');if(v)v.currentTime=" +
            "Math.max(0,v.currentTime+($seconds));})()")
        postDelayed({ pollVideo() }, 250)
    }

    /**
     * Scroll by pixel deltas (origin top-left: +x right, +y down), matching a
     * gesture's natural direction. WebView scroll values are in CSS px, so the
     * finger's screen delta is divided by the density.
     */
    fun scrollPage(dxPx: Float, dyPx: Float) {
        // For example, at a density of 2, a finger move of 100 px scrolls the page by 50 CSS px.
        js("window.scrollBy(${dxPx / dp},${dyPx / dp})")
    }

    /**
     * Each press moves the page by 60 % of the viewport height with smooth scrolling.
     */
    fun pageUp() = js("window.scrollBy({top:-window.innerHeight*0.6,behavior:'smooth'})")
    fun pageDown() = js("window.scrollBy({top:window.innerHeight*0.6,behavior:'smooth'})")

    /** Relative zoom (>1 in, <1 out), clamped to 0.5..2; near-1 factors are ignored. */
    fun zoom(factor: Float) {
        // For example, 3 becomes 2, 0.3 becomes 0.5, and 1.01 falls in the dead band, so no zoom
        // happens.
        val f = factor.coerceIn(0.5f, 2.0f)
        if (f !in 0.98f..1.02f) webView.zoomBy(f)
    }

    fun toggleFullscreen() = setFullscreen(!fullscreen)

    private fun setFullscreen(on: Boolean) {
        fullscreen = on
        // Order matters only for visuals: the dock hides, the pill shows, and the dock button's
        // icon flips to match.
        dockColumn.visibility = if (on) GONE else VISIBLE
        fsPill.visibility = if (on) VISIBLE else GONE
        fsToggle?.setIcon(if (on) R.drawable.pv_fullscreen_exit else R.drawable.pv_fullscreen)
        if (on) wakePill()
        if (customView == null) applyVideoFill(on) // native fs uses real fullscreen
    }

    /**
     * The page's original inline style is saved on the element in __pvFill, but only on the first
     * call, so repeated calls with on=true never overwrite it. Off restores the saved style and
     * clears the marker. A page without a video is left alone.
     */
    private fun applyVideoFill(on: Boolean) {
        // The page's video fills the view above the page, aspect kept; off restores its style.
        js("(function(on){var v=document.querySelector('video');if(!v)return;var s=v.style;" +
            "if(on){if(v.__pvFill==null){v.__pvFill=s.cssText;s.cssText+=';position:fixed;left:0;top:0;" +
            "width:100%;height:100%;z-index:2147483647;object-fit:contain;background:#000';}}" +
            "else if(v.__pvFill!=null){s.cssText=v.__pvFill;v.__pvFill=null;}})($on)")
    }

    /**
     * Script results are discarded; only pollVideo reads a result back.
     */
    private fun js(code: String) = webView.evaluateJavascript(code, null)

    /**
     * Stops the poller and the splash animation before destroying the WebView, so no queued work
     * touches it afterwards.
     */
    fun destroy() {
        DriveState.removeListener(this)
        removeCallbacks(poller)
        shimmer?.cancel()
        webView.stopLoading()
        webView.destroy()
    }

    /** Poll the page's main video: play/pause icon + determinate progress. */
    private fun pollVideo() {
        // For example, a page result of "0|12.5|50" means not paused, 12.5 s in and 50 s long, so
        // the icons show pause and the bar goes to 0.25. A duration that is not finite is sent as
        // 0, and that hides the bar.
        webView.evaluateJavascript(
            "(function(){var v=document.querySelector('video');" +
            "if(!v||!v.currentSrc)return '';" +
            "return (v.paused?1:0)+'|'+v.currentTime+'|'+" +
            "(isFinite(v.duration)?v.duration:0);})()"
        ) { raw ->
            val s = raw?.trim('"') ?: ""
            // An empty result (no video, or no source yet) or a null result resets the icons to
            // play and hides the progress bar.
            if (s.isEmpty() || s == "null") {
                setPlaying(false)
                setProgress(-1f)
                return@evaluateJavascript
            }
            val parts = s.split('|')
            val cur = parts.getOrNull(1)?.toFloatOrNull() ?: 0f
            val dur = parts.getOrNull(2)?.toFloatOrNull() ?: 0f
            // The first field is 1 when paused, so "0" means playing.
            setPlaying(parts[0] == "0")
            setProgress(if (dur > 0f) cur / dur else -1f)
        }
    }

    private fun setPlaying(p: Boolean) {
        if (p == playing) return
        playing = p
        val icon = if (p) R.drawable.pv_pause else R.drawable.pv_play
        playButtons.forEach { it.setIcon(icon) }
    }

    /**
     * Any negative fraction hides the bar at once. Other values animate linearly over 700 ms,
     * ending before the next 800 ms poll.
     */
    private fun setProgress(frac: Float) {
        if (frac < 0f) {
            progressFill.alpha = 0f
            return
        }
        progressFill.alpha = 1f
        progressFill.animate()
            .scaleX(frac.coerceIn(0f, 1f))
            .setDuration(700)
            .setInterpolator(LinearInterpolator())
            .start()
    }

    // ---- Lifecycle: drive listener + poller ----

    override fun onAttachedToWindow() {
        // Registration and polling last only while the view is attached; onDetachedFromWindow
        // undoes both, in reverse order.
        super.onAttachedToWindow()
        DriveState.addListener(this)
        post(poller)
    }

    override fun onDetachedFromWindow() {
        DriveState.removeListener(this)
        removeCallbacks(poller)
        super.onDetachedFromWindow()
    }

    override fun onDriveState(blocked: Boolean, kmh: Float, source: String) {
        // The cover fades in from 0 over 250 ms only when it is not already showing; cancel stops
        // any running fade before the new one starts.
        if (blocked && driveCover.visibility != VISIBLE) {
            driveCover.animate().cancel()
            driveCover.alpha = 0f
            driveCover.visibility = VISIBLE
            driveCover.animate().alpha(1f).setDuration(250).start()
        } else if (!blocked && driveCover.visibility == VISIBLE) {
            driveCover.animate().alpha(0f).setDuration(300).withEndAction {
                driveCover.visibility = GONE
            }.start()
        }
        // Set on every callback; the speed is cut down, not rounded, so 42.9 shows as "42".
        driveSpeed.text = kmh.toInt().toString()
    }

    // ---- Fullscreen play-pill auto-dim ----

    private fun wakePill() {
        // Removing the pending dim first means repeated touches push the 3.5 s timer back instead
        // of stacking dims.
        fsPill.animate().alpha(1f).setDuration(150).start()
        removeCallbacks(dimPill)
        postDelayed(dimPill, 3500)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the first finger-down of a gesture wakes the pill. The event is always passed on,
        // so the page still gets the touch.
        if (fullscreen && ev.actionMasked == MotionEvent.ACTION_DOWN) wakePill()
        return super.dispatchTouchEvent(ev)
    }

    // ---- Responsive layout: re-fit metrics to real available size ----

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted so that layout params change after the current layout pass rather than during it.
        post { relayout(w, h) }
    }

    /** Scale dock buttons to the real width and switch the drive cover to a
     *  two-pane layout in landscape so it reads on wide, short car panels. */
    private fun relayout(w: Int, h: Int) {
        val avail = w - paddingLeft - paddingRight
        val n = tonalButtons.size.coerceAtLeast(1)
        val gap = ui.px(8)
        val reserved = ui.px(84) + ui.px(32) + ui.px(40) // play + peripherals + fs btn
        // Taking each ui.px value as equal to its argument: with a width of 600 and 7 tonal
        // buttons, (600 - (56 + 156)) / 7 = 55, which is inside 46..68. A width of 1000 gives 112,
        // which is clamped to 68.
        val cell = ((avail - (gap * n + reserved)) / n)
            .coerceIn(ui.px(46), ui.px(68))
        tonalButtons.forEach {
            // Reassigning layoutParams requests a new layout; height and margins stay as add() set
            // them.
            it.layoutParams = it.layoutParams
                .apply { width = cell }
        }

        // For example, 1280x600 with no padding gives 1280 > 750, so the cover is landscape. The
        // width here ignores horizontal padding.
        val landscape = w.toFloat() > (h - paddingTop - paddingBottom) * 1.25f
        driveCover.orientation =
            if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        (driveControls.layoutParams as? LinearLayout.LayoutParams)?.apply {
            marginStart = if (landscape) ui.px(64) else 0
            topMargin = if (landscape) 0 else ui.px(28)
            driveControls.layoutParams = this
        }
    }

    /**
     * Each button built here is registered for width fitting in relayout.
     */
    private fun tonal(icon: Int, badge: String? = null, onClick: () -> Unit): IconBtn =
        IconBtn(context, icon, BtnStyle.TONAL, 26f, badge, onClick).also { tonalButtons += it }

    /**
     * The dock row is back and home, a spacer, then replay, play and forward, another spacer, then
     * up, down, the optional search and fullscreen. A 3 px progress track sits above the row.
     */
    private fun buildDock() {
        dockColumn.orientation = LinearLayout.VERTICAL
        dockColumn.setBackgroundColor(0xFF0B0C11.toInt())

        val track = FrameLayout(context).apply { setBackgroundColor(0x1AFFFFFF) }
        progressFill.apply {
            background = ui.grad(0f, orientation = GradientDrawable.Orientation.LEFT_RIGHT)
            pivotX = 0f
            scaleX = 0f
            alpha = 0f
        }
        track.addView(progressFill, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        dockColumn.addView(track, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, ui.px(3)))

        dock.orientation = LinearLayout.HORIZONTAL
        dock.gravity = Gravity.CENTER_VERTICAL
        dock.setPadding(ui.px(16), ui.px(10), ui.px(16), ui.px(10))
        dockColumn.addView(dock, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        fun add(view: View) {
            // Tonal buttons start at 64 by 58; relayout later changes only their width.
            dock.addView(view, LinearLayout.LayoutParams(ui.px(64), ui.px(58)).apply {
                setMargins(ui.px(4), 0, ui.px(4), 0)
            })
        }
        // Spacers sized in weight so the three groups centre regardless of
        // how many optional buttons are present.
        fun spacer() { dock.addView(View(context),
            LinearLayout.LayoutParams(0, 1, 1f)) }

        add(tonal(R.drawable.pv_back) { handleBack() })
        add(tonal(R.drawable.pv_home) { goHome() })
        spacer()
        add(tonal(R.drawable.pv_replay, badge = "10") { seek(-10) })
        // The primary play button is not tonal, so relayout leaves its 64 by 64 size alone.
        IconBtn(context, R.drawable.pv_play, BtnStyle.PRIMARY, 32f) { playPause() }
            .also { playButtons += it }
            .let {
                dock.addView(it, LinearLayout.LayoutParams(ui.px(64), ui.px(64)).apply {
                    setMargins(ui.px(10), 0, ui.px(10), 0)
                })
            }
        add(tonal(R.drawable.pv_forward, badge = "10") { seek(10) })
        spacer()
        add(tonal(R.drawable.pv_up) { pageUp() })
        add(tonal(R.drawable.pv_down) { pageDown() })
        onSearchRequest?.let { add(tonal(R.drawable.pv_search) { it() }) }
        // Kept so setFullscreen can swap this button's icon between enter and exit.
        add(tonal(R.drawable.pv_fullscreen) { toggleFullscreen() }
            .also { fsToggle = it })
    }

    private fun buildFullscreenPill() {
        // The pill is only visible while fullscreen is on, and auto-dims after touches stop.
        fsPill.apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            visibility = GONE
            background = ui.rect(0xCC0E1016.toInt(), 40f, 0x26FFFFFF)
            elevation = 8f * dp
            setPadding(ui.px(6), ui.px(6), ui.px(6), ui.px(6))
        }
        val sz = ui.px(56)
        fun add(view: View) =
            fsPill.addView(view, LinearLayout.LayoutParams(sz, sz).apply {
                setMargins(ui.px(3), 0, ui.px(3), 0)
            })
        add(IconBtn(context, R.drawable.pv_replay, BtnStyle.GHOST, 26f, "10") { seek(-10) })
        IconBtn(context, R.drawable.pv_play, BtnStyle.PRIMARY, 28f) { playPause() }
            .also { playButtons += it }
            .let { add(it) }
        add(IconBtn(context, R.drawable.pv_forward, BtnStyle.GHOST, 26f, "10") { seek(10) })
        // A thin vertical divider separates the playback buttons from the exit button.
        fsPill.addView(View(context).apply {
            setBackgroundColor(0x33FFFFFF)
        }, LinearLayout.LayoutParams(ui.px(1), ui.px(28)).apply {
            setMargins(ui.px(6), 0, ui.px(6), 0)
        })
        // handleBack leaves native fullscreen first; otherwise, since the pill only shows while
        // fullscreen is on, it turns fullscreen off and does not navigate back.
        add(IconBtn(context, R.drawable.pv_fullscreen_exit, BtnStyle.GHOST, 26f) { handleBack() })
    }

    private fun buildSplash() {
        splash.orientation = LinearLayout.VERTICAL
        splash.gravity = Gravity.CENTER
        // Being clickable makes the splash absorb touches, so the page under it can't be tapped
        // while it shows.
        splash.isClickable = true
        splash.background = GradientDrawable().apply {
            gradientType = GradientDrawable.RADIAL_GRADIENT
            colors = intArrayOf(0xFF161A33.toInt(), 0xFF07080C.toInt())
            gradientRadius = 420f * dp
            setGradientCenter(0.5f, 0.45f)
        }
        val mark = ImageView(context).apply {
            setImageResource(R.drawable.pv_brand)
            elevation = 12f * dp
        }
        splash.addView(mark, LinearLayout.LayoutParams(ui.px(84), ui.px(84)))
        splash.addView(ui.text("ParkView", 32f, 0xFFF5F6FA.toInt(), 800).apply {
            letterSpacing = -0.02f
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = ui.px(18)
        })
        splash.addView(ui.text("CAR CINEMA", 12f, 0xFF6C7183.toInt(), 600).apply {
            letterSpacing = 0.35f
            gravity = Gravity.CENTER
        })
        // indeterminate shimmer bar
        val bar = FrameLayout(context).apply {
            background = ui.rect(0xFF242833.toInt(), 2f)
        }
        val sweep = View(context).apply {
            background = ui.grad(2f, orientation = GradientDrawable.Orientation.LEFT_RIGHT)
        }
        bar.addView(sweep, FrameLayout.LayoutParams(ui.px(48), FrameLayout.LayoutParams.MATCH_PARENT))
        bar.clipToOutline = true
        splash.addView(bar, LinearLayout.LayoutParams(ui.px(140), ui.px(3)).apply {
            topMargin = ui.px(28)
        })
        // The 48-wide sweep travels from fully left of the 140-wide bar to fully past its right
        // edge; clipToOutline crops it to the bar. Each pass takes 1.1 s and it repeats until
        // cancelled.
        shimmer = ObjectAnimator.ofFloat(sweep, "translationX", -ui.px(48).toFloat(), ui.px(140).toFloat()).apply {
            duration = 1100
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    private fun hideSplash() {
        // The tag works as a once-flag, so calls from both progress and page-finish start only one
        // fade. It is never cleared, so the splash can be hidden only once for this view.
        if (splash.visibility != VISIBLE || splash.tag != null) return
        splash.tag = "hiding"
        splash.animate().alpha(0f).setDuration(350).withEndAction {
            splash.visibility = GONE
            // The sweep is stopped only after the fade has finished.
            shimmer?.cancel()
        }.start()
    }

    private fun buildDriveCover() {
        driveCover.gravity = Gravity.CENTER
        driveCover.visibility = GONE
        // Clickable, so the page underneath cannot be used while the cover shows; only the cover's
        // own buttons respond.
        driveCover.isClickable = true
        driveCover.background = GradientDrawable().apply {
            gradientType = GradientDrawable.RADIAL_GRADIENT
            colors = intArrayOf(0xFF1E1608.toInt(), 0xFF07080C.toInt())
            gradientRadius = 460f * dp
            setGradientCenter(0.5f, 0.4f)
        }

        // Info pane: car glyph on a tinted ring + message + speed.
        driveInfo.orientation = LinearLayout.VERTICAL
        driveInfo.gravity = Gravity.CENTER

        val ring = FrameLayout(context).apply {
            background = ui.oval(Pal.alpha(0xFFFFB020.toInt(), 0.12f),
                Pal.alpha(0xFFFFB020.toInt(), 0.45f), 1.5f)
        }
        ring.addView(ImageView(ring.context).apply {
            setImageResource(R.drawable.pv_car)
            imageTintList = ColorStateList.valueOf(0xFFFFB020.toInt())
        }, FrameLayout.LayoutParams(ui.px(40), ui.px(40), Gravity.CENTER))
        driveInfo.addView(ring, LinearLayout.LayoutParams(ui.px(84), ui.px(84)))
        // The ring pulses endlessly between full and 60 % opacity, 1.2 s each way.
        ObjectAnimator.ofFloat(ring, "alpha", 1f, 0.6f).apply {
            duration = 1200
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
        }.start()

        driveInfo.addView(ui.text("\u0917\u093e\u0921\u093c\u0940 \u091a\u0932 \u0930\u0939\u0940 \u0939\u0948",
            28f, 0xFFF5F6FA.toInt(), 700).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = ui.px(18)
        })
        driveInfo.addView(ui.text("\u0935\u0940\u0921\u093f\u092f\u094b \u091b\u093f\u092a\u093e \u0939\u0948 \u00b7 \u0906\u0935\u093e\u091c\u093c \u091a\u0932\u0924\u0940 \u0930\u0939\u0947\u0917\u0940",
            16f, 0xFFA6ABBB.toInt()).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = ui.px(4)
        })
        driveInfo.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            background = ui.rect(Pal.alpha(0xFFFFB020.toInt(), 0.1f), 100f,
                Pal.alpha(0xFFFFB020.toInt(), 0.25f))
            setPadding(ui.px(20), ui.px(6), ui.px(20), ui.px(8))
            // driveSpeed is styled and placed inside this chip; its text comes from onDriveState.
            driveSpeed.apply {
                textSize = 26f
                setTextColor(0xFFFFB020.toInt())
                typeface = ui.font(800)
                includeFontPadding = false
            }
            addView(driveSpeed)
            addView(ui.text("", 14f, Pal.alpha(0xFFFFB020.toInt(), 0.75f), 600).apply {
                includeFontPadding = false
            })
        }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = ui.px(18)
        })

        // Control pane: big GLASS seek + PRIMARY play, anchored in a row.
        driveControls.orientation = LinearLayout.HORIZONTAL
        driveControls.gravity = Gravity.CENTER_VERTICAL
        val seekSz = ui.px(68)
        // These controls run the same seek and play actions as the dock, so playback can still be
        // controlled while the cover hides the page.
        driveControls.addView(IconBtn(context, R.drawable.pv_replay, BtnStyle.GLASS, 30f,
            "10") { seek(-10) }, LinearLayout.LayoutParams(seekSz, seekSz))
        IconBtn(context, R.drawable.pv_play, BtnStyle.PRIMARY, 40f) { playPause() }
            .also { playButtons += it }
            .let {
                driveControls.addView(it, LinearLayout.LayoutParams(ui.px(96), ui.px(96)).apply {
                    setMargins(ui.px(22), 0, ui.px(22), 0)
                })
            }
        driveControls.addView(IconBtn(context, R.drawable.pv_forward, BtnStyle.GLASS, 30f,
            "10") { seek(10) }, LinearLayout.LayoutParams(seekSz, seekSz))

        // The info pane is added before the controls; relayout changes only the cover's
        // orientation and the controls' margins.
        driveCover.addView(driveInfo, LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        driveCover.addView(driveControls, LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }
}
