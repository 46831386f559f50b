/*
 * Builds the phone-side screen in code: a scrolling column with a location-permission row, three
 * switches and a −/+ speed-limit stepper. onCreate sets up Ui, calls DriveState.init and builds
 * the views. onResume and the permission result both refresh the permission row; once the
 * permission is granted, the row disables itself and DriveState.startGps is called. Switch toggles
 * are saved right away. Each stepper click reads the current limit from Prefs, hands the next
 * value to DriveState.setLimit and redraws the label.
 */
package com.dc.parkview

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.dc.parkview.ui.Ui

/** फ़ोन स्क्रीन: लोकेशन permission और सेटिंग्स। */
class MainActivity : Activity() {

    /**
     * These views are set in onCreate. showPermission, called from onResume, uses permissionRow,
     * and onResume always follows onCreate in the activity lifecycle.
     */
    private lateinit var ui: Ui
    private lateinit var permissionRow: TextView
    private lateinit var limitText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        DriveState.init(this)

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.px(20), ui.px(24), ui.px(20), ui.px(24))
        }
        // Each child fills the column's width, takes its own height and gets a 14 dp top margin.
        fun add(view: View) = column.addView(view, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = ui.px(14)
        })

        add(ui.text("ParkView", 28f, 0xFFF5F6FA.toInt(), 800))
        permissionRow = ui.text("", 16f, 0xFFF5F6FA.toInt(), 600).apply {
            background = ui.rect(0xFF161A33.toInt(), 12f, 0xFF3D7BFF.toInt())
            setPadding(ui.px(16), ui.px(14), ui.px(16), ui.px(14))
            setOnClickListener {
                // The request code 1 is not checked. onRequestPermissionsResult ignores both the
                // code and the results and re-reads the permission state instead.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION), 1)
            }
        }
        add(permissionRow)
        // Each switch starts from the stored value. The simulate-driving switch goes through
        // DriveState.setSimulate, so the drive state reacts at once rather than only being stored.
        add(switch("विज्ञापन रोकें", Prefs.adBlock(this)) { Prefs.setAdBlock(this, it) })
        add(switch("पिछला पेज फिर खोलें", Prefs.resumeLast(this)) { Prefs.setResumeLast(this, it) })
        add(switch("गाड़ी चलने का अभ्यास (टेस्ट)", Prefs.simulateDriving(this)) { DriveState.setSimulate(this, it) })

        // गति सीमा: − / + एक-एक km/h, 4 से नीचे नहीं (3 km/h से नीचे कवर हटता है)
        limitText = ui.text("", 18f, 0xFFF5F6FA.toInt(), 700).apply { gravity = Gravity.CENTER }
        add(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            // With weight 1 and zero width, the label takes whatever width is left after the two
            // 52 dp steppers and the 96 dp value.
            addView(ui.text("गति सीमा", 16f, 0xFFA6ABBB.toInt()), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // Example: a limit of 5 becomes 4, and 4 stays 4. The + stepper has no upper bound.
            addView(stepper("−") { if (it > 4) it - 1 else it })
            addView(limitText, LinearLayout.LayoutParams(ui.px(96), LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(stepper("+") { it + 1 })
        })
        showLimit()

        // The ScrollView lets the column scroll when it is taller than the screen.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(0xFF07080C.toInt())
            addView(column)
        })
    }

    override fun onResume() {
        super.onResume()
        showPermission()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        showPermission()
    }

    private fun showPermission() {
        val granted = DriveState.hasLocationPermission(this)
        permissionRow.text = if (granted) "✓ लोकेशन permission मिल गई" else "लोकेशन permission दें"
        // Disabling the row once permission is granted stops it from requesting again.
        permissionRow.isEnabled = !granted
        if (granted) DriveState.startGps(this)
    }

    private fun switch(label: String, on: Boolean, save: (Boolean) -> Unit) = Switch(this).apply {
        text = label
        textSize = 16f
        setTextColor(0xFFF5F6FA.toInt())
        isChecked = on
        setOnCheckedChangeListener { _, checked -> save(checked) }
    }

    private fun stepper(sign: String, next: (Int) -> Int) = ui.text(sign, 24f, 0xFFFFFFFF.toInt(), 700).apply {
        gravity = Gravity.CENTER
        background = ui.rect(0xFF3D7BFF.toInt(), 12f)
        layoutParams = LinearLayout.LayoutParams(ui.px(52), ui.px(52))
        setOnClickListener {
            DriveState.setLimit(this@MainActivity, next(Prefs.speedLimit(this@MainActivity)))
            showLimit()
        }
    }

    private fun showLimit() { limitText.text = "${Prefs.speedLimit(this)} km/h" }
}
