/*
 * The Android Auto host's part, so that the car app runs here: app-testing's TestCarContext,
 * SessionController and TestAppManager stand in for the head unit, under Robolectric. It starts
 * ParkCarAppService's session, hands the renderer a 1280x720 surface at 160 dpi, prints the top
 * screen's template and then takes commands from standard input, one a line.
 * Run: mvn -q test-compile exec:java
 */
package com.dc.parkview.example

import android.graphics.Rect
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.car.app.model.Action
import androidx.car.app.model.Template
import com.dc.parkview.Car
import com.dc.parkview.DriveState
import com.dc.parkview.MainActivity
import com.dc.parkview.actions
import com.dc.parkview.all
import com.dc.parkview.idle
import com.dc.parkview.rows
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * Any RuntimeException from a command prints this text. That covers an unknown word, a missing or
 * non-numeric argument, and a `press` index outside the list, and the loop keeps running
 * afterwards.
 */
private const val USAGE = "commands: press N | search TEXT | back | tap X Y | scroll DX DY | fling VX VY | zoom F | " +
    "visible L T R B | loaded | speed M/S | phone | quit"

/**
 * JUnitCore runs HostSession as a test so that RobolectricTestRunner sets up the Android
 * environment first. Each failure's stack trace is printed, then the process exits with 0 on
 * success or 1 otherwise.
 */
fun main() {
    val result = JUnitCore.runClasses(HostSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class HostSession {
    /**
     * One Car lasts for the whole run and holds the car context, the session and the stub speed
     * sensor that every command works on.
     */
    private val car = Car()
    /**
     * This is non-null while the phone screen is open. While it is set, `press`, `show` and `back`
     * act on this activity instead of on the car template.
     */
    private var phone: MainActivity? = null

    /** What `press N` works on: the template's actions, then its rows; or the phone screen's controls. */
    private fun targets(): List<Pair<String, () -> Unit>> {
        // On the phone, the targets are every view under the decor view that has a click listener
        // or is a Switch. Each is labelled by its text, and a Switch also shows its on/off state.
        // The early return keeps the car template out of the list while the phone is open.
        phone?.let { activity ->
            return all(activity.window.decorView).filter { it.hasOnClickListeners() || it is Switch }.map { v ->
                val t = (v as TextView).text.toString()
                (if (v is Switch) "$t [${if (v.isChecked) "on" else "off"}]" else t) to { v.performClick(); Unit }
            }
        }
        // Targets are numbered with all actions first and then all rows, so `press 1` means the
        // first action the reflective `actions` helper returns. An action's label falls back from
        // its title to its icon's resource entry name, then to its type name.
        val t = car.template
        return actions(t).map { a ->
            val label = a.title?.toString() ?: a.icon?.icon?.let { car.context.resources.getResourceEntryName(it.resId) }
                ?: Action.typeToString(a.type)
            // A back action goes through car.back() so that the screens' back handling runs. Every
            // other action, and every row, sends its click delegate.
            label to { if (a.type == Action.TYPE_BACK) car.back() else car.click(a.onClickDelegate) }
        } + rows(t).map { r -> r.title.toString() to { car.click(r.onClickDelegate) } }
    }

    /**
     * The template's title, message and search hint are looked up by reflection by getter name, so
     * any template type prints whichever of them it has.
     */
    private fun show() {
        val activity = phone
        if (activity == null) {
            val t: Template = car.template
            println("== ${car.top.javaClass.simpleName}")
            for (getter in listOf("getTitle", "getMessage", "getSearchHint")) {
                t.javaClass.methods.find { it.name == getter }?.invoke(t)?.let { println(it) }
            }
        } else {
            println("== phone: ${activity.javaClass.simpleName}")
        }
        targets().forEachIndexed { i, (label, _) -> println("  ${i + 1}. $label") }
        if (activity == null) {
            val web = shadowOf(car.browser.webView)
            println("url: ${web.lastLoadedUrl}")
            // Only the first 60 characters of the last evaluated script are printed, with newlines
            // turned into spaces so it stays on one line.
            println("script: ${web.lastEvaluatedJavascript?.take(60)?.replace('\n', ' ')}")
            println("drive cover: " + if (car.cover.visibility == View.VISIBLE) "shown, ${car.coverSpeed} km/h" else "hidden")
        }
    }

    private fun run(line: String) {
        // Example: "scroll 10 -5" gives words [scroll, 10, -5] and n = [10.0, -5.0]. Because n is
        // lazy, commands without numbers such as `back` or `loaded` never try to parse their
        // words.
        val words = line.split(Regex("\\s+"))
        val n by lazy { words.drop(1).map { it.toFloat() } }
        val surface = car.surfaceCallback
        // `search` takes everything after the first space, or "" if there is none. `zoom` scales
        // around (640, 360), which is the centre of the 1280x720 surface that drive() hands over.
        // A `back` on the phone only closes the phone screen.
        when (words[0]) {
            "press" -> targets()[n.single().toInt() - 1].second()
            "search" -> car.search(line.substringAfter(' ', ""))
            "back" -> if (phone != null) phone = null else car.back()
            "tap" -> surface.onClick(n[0], n[1])
            "scroll" -> surface.onScroll(n[0], n[1])
            "fling" -> surface.onFling(n[0], n[1])
            "zoom" -> surface.onScale(640f, 360f, n.single())
            "visible" -> surface.onVisibleAreaChanged(Rect(n[0].toInt(), n[1].toInt(), n[2].toInt(), n[3].toInt()))
            "loaded" -> car.loaded()
            "speed" -> car.hardware.speed(n.single())
            "phone" -> phone = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            else -> throw IllegalArgumentException()
        }
        // The main looper runs first so that the command's posted work settles before the
        // permission check and the next show().
        idle()
        // The system's permission dialog, answered "allow".
        phone?.let { activity ->
            val asked = shadowOf(activity).lastRequestedPermission ?: return@let
            // If the permission is already held, the request is not answered again.
            if (DriveState.hasLocationPermission(activity)) return@let
            shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
            // The all-zero result array means every permission was granted, because
            // PackageManager.PERMISSION_GRANTED is 0. The activity therefore re-reads the
            // permission as allowed.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size))
            println("system dialog: allowed ${asked.requestedPermissions.joinToString()}")
        }
    }

    @Test
    fun drive() {
        // The session is started and resumed before the surface is handed over and the first
        // screen is printed.
        car.start()
        car.surface(1280, 720)
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            // When readLine returns null at the end of input, the loop ends the same way as
            // `quit`.
            val line = (input.readLine() ?: break).trim()
            if (line == "quit") break
            if (line.isEmpty()) continue
            // If run() throws, show() is skipped for that line, so the usage text is the only
            // output.
            try {
                run(line)
                show()
            } catch (e: RuntimeException) {
                println(USAGE)
            }
        }
    }
}
