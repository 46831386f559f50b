/*
 * Shows a message asking whether the car is parked. The primary action starts the renderer and
 * pushes the browser screen; the other action stores a note and calls invalidate, so onGetTemplate
 * runs again and appends that note below the body. A location-permission line is added whenever
 * DriveState reports the permission missing.
 */
package com.dc.parkview.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template
import com.dc.parkview.DriveState
import com.dc.parkview.R

class SafetyScreen(carContext: CarContext, private val renderer: CarSurfaceRenderer) : Screen(carContext) {

    /**
     * Null until the second action is pressed; after that it is appended on every rebuild for the
     * life of this screen.
     */
    private var note: String? = null

    override fun onGetTemplate(): Template {
        val body = buildString {
            append("वीडियो सिर्फ़ पार्क की हुई गाड़ी में दिखेगा।\n")
            append("गाड़ी चलते ही वीडियो छिप जाएगा, आवाज़ चलती रहेगी।")

            // Checked on every rebuild, so the line disappears on the next template after
            // permission is granted.
            if (!DriveState.hasLocationPermission(carContext)) {
                append("\n\nफ़ोन में ParkView खोलकर लोकेशन permission दें।")
            }
            note?.let { append("\n\n").append(it) }
        }
        return MessageTemplate.Builder(body)
            .setTitle("क्या गाड़ी पार्क है?")
            .setHeaderAction(Action.APP_ICON)
            .setIcon(icon(carContext, R.drawable.pv_shield, SOFT))
            .addAction(
                Action.Builder()
                    .setTitle("हाँ, पार्क है")
                    .setIcon(icon(carContext, R.drawable.pv_check))
                    .setFlags(Action.FLAG_PRIMARY)
                    .setBackgroundColor(BRAND)
                    .setOnClickListener(::onYes)
                    .build()
            )
            .addAction(
                Action.Builder()
                    .setTitle("नहीं")
                    .setOnClickListener {
                        note = "पहले गाड़ी सुरक्षित जगह पार्क करें, फिर \"हाँ\" दबाएँ।"
                        invalidate()
                    }
                    .build()
            )
            .build()
    }

    private fun onYes() {
        // start() runs before the push so loading is already under way, or armed for the first
        // surface, when the browser screen appears.
        renderer.start()
        screenManager.push(BrowserScreen(carContext, renderer))
    }

}
