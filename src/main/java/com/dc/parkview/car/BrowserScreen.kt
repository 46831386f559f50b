/*
 * Car screen whose content is drawn by the renderer's browser on the map surface; the template
 * only supplies buttons. The top strip opens the search and sites screens with the same renderer
 * and toggles fullscreen. The map strip offers pan plus page up and down. Each browser call goes
 * through a null-safe access, so with no browser the buttons do nothing.
 */
package com.dc.parkview.car

import androidx.activity.OnBackPressedCallback
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import com.dc.parkview.R

/** मुख्य ब्राउज़र स्क्रीन — ब्राउज़र स्वयं renderer में है। */
class BrowserScreen(carContext: CarContext, private val renderer: CarSurfaceRenderer) :
    Screen(carContext) {

    init {
        // कार का बैक: पहले पेज में बैक जाने की कोशिश, नहीं तो स्क्रीन पॉप
        carContext.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A null browser and a false result both pop the screen; only a true result keeps
                // it.
                if (renderer.browser?.handleBack() != true) {
                    screenManager.pop()
                }
            }
        })
    }

    override fun onGetTemplate(): Template {
        val strip = ActionStrip.Builder()
            .addAction(Action.Builder().setIcon(icon(carContext, R.drawable.pv_search))
                .setOnClickListener { screenManager.push(SearchScreen(carContext, renderer)) }.build())
            .addAction(Action.Builder().setIcon(icon(carContext, R.drawable.pv_apps))
                .setOnClickListener { screenManager.push(SitesScreen(carContext, renderer)) }.build())
            .addAction(Action.Builder().setIcon(icon(carContext, R.drawable.pv_fullscreen))
                .setOnClickListener { renderer.browser?.toggleFullscreen() }.build())
            .build()

        // स्क्रोल के लिए ऊपर/नीचे बटन
        val mapStrip = ActionStrip.Builder()
            .addAction(Action.PAN)
            .addAction(Action.Builder().setIcon(icon(carContext, R.drawable.pv_up))
                .setOnClickListener { renderer.browser?.pageUp() }.build())
            .addAction(Action.Builder().setIcon(icon(carContext, R.drawable.pv_down))
                .setOnClickListener { renderer.browser?.pageDown() }.build())
            .build()

        // The empty pan listener enables pan mode on the template without reacting to pan state
        // changes.
        return NavigationTemplate.Builder()
            .setActionStrip(strip)
            .setMapActionStrip(mapStrip)
            .setBackgroundColor(BRAND)
            .setPanModeListener { }
            .build()
    }
}
