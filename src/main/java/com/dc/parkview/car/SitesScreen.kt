/*
 * Shows a ListTemplate of three sites. Tapping a row loads that row's URL in the renderer's
 * browser and pops this screen, returning to the one below. The first row's URL comes from
 * Prefs.homeUrl, so it follows the stored home page; the other two URLs are fixed.
 */
package com.dc.parkview.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import com.dc.parkview.Prefs
import com.dc.parkview.R

/** कुछ चुनी हुई साइटें; चुनते ही ब्राउज़र में खुलती हैं। */
class SitesScreen(carContext: CarContext, private val renderer: CarSurfaceRenderer) : Screen(carContext) {

    override fun onGetTemplate(): Template {
        val sites = listOf(
            Triple("YouTube", Prefs.homeUrl(carContext), R.drawable.pv_play_circle),
            Triple("YouTube Music", "https://music.youtube.com", R.drawable.pv_music),
            Triple("Google", "https://www.google.com", R.drawable.pv_globe),
        )
        val list = ItemList.Builder()
        for ((title, url, res) in sites) {
            list.addItem(
                Row.Builder()
                    .setTitle(title)
                    .setImage(icon(carContext, res))
                    .setOnClickListener {
                        // The browser can be null, in which case the load is skipped but the
                        // screen still pops.
                        renderer.browser?.load(url)
                        screenManager.pop()
                    }
                    .build()
            )
        }
        // The BACK header action pops this screen without loading anything.
        return ListTemplate.Builder()
            .setTitle("साइटें")
            .setHeaderAction(Action.BACK)
            .setSingleList(list.build())
            .build()
    }
}
