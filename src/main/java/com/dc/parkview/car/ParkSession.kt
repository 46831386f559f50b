/*
 * Builds the session's first screen: it initializes DriveState for this car, starts GPS and
 * attaches the car, registers an observer that undoes the attach and GPS when the session is
 * destroyed, and creates the renderer on the same lifecycle before returning the safety screen.
 */
package com.dc.parkview.car

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.dc.parkview.DriveState

class ParkSession : Session() {
    override fun onCreateScreen(intent: Intent): Screen {
        DriveState.init(carContext)
        DriveState.startGps(carContext)
        DriveState.attachCar(carContext)
        // Detach from the car and stop the GPS when the session goes away.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) { DriveState.detachCar(carContext); DriveState.stopGps(carContext) }
        })
        val renderer = CarSurfaceRenderer(carContext, lifecycle)
        return SafetyScreen(carContext, renderer)
    }
}
