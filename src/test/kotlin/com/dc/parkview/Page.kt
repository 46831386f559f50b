package com.dc.parkview

import org.mozilla.javascript.Context as Rhino

/** A small fake page with one video, as the page scripts see it. */
private const val PAGE = """
var video = {currentTime: 5, paused: true, muted: true, style: {cssText: 'width:50%'},
  play: function() { this.paused = false; }, pause: function() { this.paused = true; }};
var document = {querySelector: function(q) { return q == 'video' ? video : null; }};
"""

/** Runs [scripts] in Rhino on the fake page; the value of the last one, as text. */
fun onPage(vararg scripts: String): String = Rhino.enter().use { cx ->
    val scope = cx.initStandardObjects()
    Rhino.toString(cx.evaluateString(scope, PAGE + scripts.joinToString(";\n"), "page", 1, null))
}
