/*
 * Tests the driving lock. Speed from the stub car sensor, or from the GPS, decides whether the
 * drive cover hides the page. DriveState's listener reports the blocked flag, the km/h and the
 * speed source. The tests also check that destroying the session removes the speed listeners, and
 * that the limit, the 3 km/h release, the GPS fallback and simulation mode give the expected
 * sequence of states.
 */
package com.dc.parkview

import android.location.Location
import android.location.LocationManager
import android.view.View
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriveLockTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun carSpeedCoversThePageUntilStillForThreeSeconds() {
        val car = Car().start()
        car.surface()
        car.loaded()
        val cover = car.cover
        assertEquals(View.GONE, cover.visibility)

        // Example: 5 m/s × 3.6 = 18 km/h, which the cover shows once it becomes visible.
        car.hardware.speed(5f)
        idle(300)
        assertEquals(View.VISIBLE, cover.visibility)
        assertEquals("18", car.coverSpeed)

        // 0.5 m/s is 1.8 km/h. After 2 s of that the cover is still shown, and it is gone only
        // after the further 1.5 s and a fresh reading.
        car.hardware.speed(0.5f)
        idle(1000)
        car.hardware.speed(0.5f)
        idle(1000)
        assertEquals(View.VISIBLE, cover.visibility)
        idle(1500)
        car.hardware.speed(0.5f)
        idle(400)
        assertEquals(View.GONE, cover.visibility)

        // Destroying the session must remove its speed listener from the stub sensor.
        car.controller.moveToState(Lifecycle.State.DESTROYED)
        assertTrue(car.hardware.speedListeners.isEmpty())
    }

    @Test
    fun limitHoldGpsFallbackAndSimulation() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val car = Car().start()
        // With a limit of 9 km/h, 2.5 m/s (9 km/h) blocks, and 1.5 m/s (5.4 km/h, recorded as 5 by
        // toInt) stays blocked.
        DriveState.setLimit(app, 9)
        val seen = mutableListOf<String>()
        DriveState.addListener(object : DriveState.Listener {
            override fun onDriveState(blocked: Boolean, kmh: Float, source: String) { seen += "$blocked ${kmh.toInt()} $source" }
        })
        // Each reading is followed by 10 ms of looper time so that the listener has fired before
        // the next step.
        fun car(mps: Float) { car.hardware.speed(mps); idle(10) }
        fun gps(mps: Float) {
            shadowOf(app.getSystemService(LocationManager::class.java))
                .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { speed = mps; elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() })
            idle(10)
        }

        car(2.5f)           // 9 km/h: at the limit
        car(1.5f)           // between 3 km/h and the limit: held
        car(0.5f)           // under 3 km/h: the 3 s start
        idle(3000)
        car(0.5f)
        gps(10f)            // the car spoke less than 5 s ago: ignored
        idle(5000)
        // Five seconds after the last car reading, GPS at 1 m/s (3.6 km/h, recorded as 3) is
        // accepted and reported unblocked with GPS as its source.
        gps(1f)
        DriveState.setSimulate(app, true)
        idle(10)
        // drop(1) skips the first event the listener records. Turning simulation on then reports
        // blocked at the same 3 km/h, with the test source.
        assertEquals(listOf("true 9 गाड़ी", "true 5 गाड़ी", "true 1 गाड़ी", "false 1 गाड़ी",
            "false 3 GPS", "true 3 टेस्ट"), seen.drop(1))
    }
}
