/*
 * A search screen that opens with the keyboard shown. When there are no recent searches its list
 * holds a single home row; otherwise it holds up to six recent queries. Every row and every
 * submitted text goes through go(), which acts on the browser and then pops back to the previous
 * screen.
 */
package com.dc.parkview.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import com.dc.parkview.Prefs
import com.dc.parkview.R
import com.dc.parkview.web.BrowserView

class SearchScreen(carContext: CarContext, private val renderer: CarSurfaceRenderer) : Screen(carContext) {

    override fun onGetTemplate(): Template {
        val list = ItemList.Builder()
        val recent = Prefs.recentSearches(carContext)
        if (recent.isEmpty()) {
            list.addItem(
                Row.Builder()
                    .setTitle("YouTube होम")
                    .setImage(icon(carContext, R.drawable.pv_home, SOFT))
                    .setOnClickListener { go { it.goHome() } }
                    .build()
            )
        } else {
            // Caps the list at six, in the order Prefs returns them.
            for (q in recent.take(6)) {
                list.addItem(
                    Row.Builder()
                        .setTitle(q)
                        .setImage(icon(carContext, R.drawable.pv_history, SOFT))
                        .setOnClickListener { go { it.openQuery(q) } }
                        .build()
                )
            }
        }

        return SearchTemplate.Builder(
            object : SearchTemplate.SearchCallback {
                override fun onSearchSubmitted(searchText: String) {
                    // The typed text is passed on unchanged to openQuery.
                    go { it.openQuery(searchText) }
                }
            }
        ).setHeaderAction(Action.BACK)
            .setSearchHint("YouTube पर खोजें या वेबसाइट लिखें")
            .setShowKeyboardByDefault(true)
            .setItemList(list.build())
            .build()
    }

    private fun go(action: (BrowserView) -> Unit) {
        // With no browser yet the action is skipped, but the screen is still popped.
        renderer.browser?.let(action)
        screenManager.pop()
    }
}
