/*
 * Decides per request whether a URI points at an ad or tracking endpoint, and supplies an empty
 * response to serve in place of a blocked request. A JavaScript string is also provided for the
 * page. Every 300 ms it adds the hiding stylesheet once and clicks any skip buttons it finds.
 * While an ad marker is present, it mutes the video, raises its rate and seeks to the end. When
 * the ad is gone, it restores the saved mute state and normal rate.
 */
package com.dc.parkview.web

import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream

/**
 * Best-effort ad blocking: requests to known ad hosts and a few YouTube ad-delivery paths
 * are blocked before load, and [SCRIPT] hides in-page ad slots and fast-forwards recognised
 * video ads.
 */
object AdBlocker {
    /**
     * Entries are lowercase because they are compared against the lowercased host.
     */
    private val adHosts = setOf(
        "doubleclick.net", "googlesyndication.com", "googleadservices.com",
        "google-analytics.com", "googletagservices.com", "adservice.google.com",
        "imasdk.googleapis.com", "2mdn.net", "adnxs.com", "taboola.com", "outbrain.com",
        "criteo.com", "scorecardresearch.com", "amazon-adsystem.com", "pubmatic.com",
        "rubiconproject.com", "openx.net", "moatads.com", "adsafeprotected.com",
        "adcolony.com", "applovin.com", "unityads.unity3d.com", "inmobi.com",
    )

    // Ad paths only checked on youtube.com / google.com hosts.
    private val ytAdPaths = listOf(
        "/pagead/", "/api/stats/ads", "/ptracking", "/get_midroll_info", "/youtubei/v1/log_event",
    )

    fun shouldBlock(uri: Uri): Boolean {
        // A URI with no host, such as a data: URI, is never blocked; lowercasing lets hosts like
        // "Ads.DoubleClick.NET" match the lowercase entries.
        val host = uri.host?.lowercase() ?: return false
        // Matches the listed domain itself or any subdomain. For example,
        // "stats.g.doubleclick.net" ends with ".doubleclick.net" and is blocked, while
        // "notdoubleclick.net" matches neither test.
        if (adHosts.any { host == it || host.endsWith(".$it") }) return true
        // The path list is consulted only for these hosts. For example, "m.youtube.com" with path
        // "/pagead/1" is blocked, while the same path on any other host is allowed.
        if (host.endsWith("youtube.com") || host.endsWith("google.com")) {
            // Without a path there is nothing to match, so the request is allowed.
            val path = uri.path ?: return false
            if (ytAdPaths.any { path.startsWith(it) }) return true
        }
        return false
    }

    /**
     * Builds a new zero-byte stream on each call, so each blocked request gets its own unread
     * body.
     */
    fun emptyResponse(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))

    /**
     * Page script; a global flag keeps it from starting a second interval when injected again.
     */
    val SCRIPT = """
(function(){
  if (window.__pvAdSkip) return; window.__pvAdSkip = 1;
  var css = 'ytm-promoted-sparkles-web-renderer,ytm-promoted-video-renderer,ytm-companion-ad-renderer,' +
    'ad-slot-renderer,ytm-ad-slot-renderer,ytd-ad-slot-renderer,#player-ads,ytm-banner-promo-renderer,' +
    'ytd-banner-promo-renderer,.ytp-ad-overlay-container,.ytp-ad-overlay-slot,ytm-paid-content-overlay-renderer,' +
    'ytm-promoted-sparkles-text-search-renderer,ytd-in-feed-ad-layout-renderer,.ytp-ad-module .ytp-ad-image-overlay' +
    '{display:none!important}';
  function addCss(){
    if (document.getElementById('pv-ab')) return;
    var root = document.head || document.documentElement; if (!root) return;
    var s = document.createElement('style'); s.id = 'pv-ab'; s.textContent = css; root.appendChild(s);
  }
  setInterval(function(){
    try {
      addCss();
      var v = document.querySelector('video');
      var ad = document.querySelector('.ad-showing, .ad-interrupting');
      if (ad && v) {
        if (!v.__pvAd) { v.__pvAd = true; v.__pvMuted = v.muted; }
        v.muted = true;
        try { v.playbackRate = 16; } catch(e) {}
        if (isFinite(v.duration) && v.duration > 0) v.currentTime = v.duration;
      } else if (v && v.__pvAd) {
        v.__pvAd = false; v.muted = !!v.__pvMuted;
        try { v.playbackRate = 1; } catch(e) {}
      }
      // YouTube starts videos muted; turn sound on once for each new video.
      // (YouTube mutes again right after start, so keep at it for the first 5 seconds.)
      if (v && !ad && !v.paused && v.currentSrc) {
        if (v.__pvSrc !== v.currentSrc) { v.__pvSrc = v.currentSrc; v.__pvUntil = Date.now() + 5000; }
        if (Date.now() < v.__pvUntil) { v.muted = false; if (v.volume === 0) v.volume = 1; }
      }
      var skips = document.querySelectorAll('.ytp-ad-skip-button,.ytp-ad-skip-button-modern,' +
        '.ytp-skip-ad-button,.ytm-skip-ad-button,.ytp-ad-skip-button-container button,button[class*="skip-ad"]');
      for (var i = 0; i < skips.length; i++) skips[i].click();
    } catch(e) {}
  }, 300);
})();""".trimIndent()
}
