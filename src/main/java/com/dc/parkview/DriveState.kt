/*
 * Tracks vehicle speed and decides whether the app should be blocked. Speed arrives from the Car
 * API speed listener (attachCar) or from phone GPS (startGps), and both feed update. At or above
 * the limit, update sets moving. Below 3 km/h held for 3 seconds clears it, and speeds in between
 * only reset that timer. publish posts the blocked flag, speed and source label to every listener
 * on the main thread, and simulation mode forces blocked. init must run before the limit and
 * simulation flag reflect stored prefs; startGps calls it itself.
 */
package com.dc.parkview

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.car.app.CarContext
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.hardware.common.CarValue
import androidx.car.app.hardware.common.OnCarDataAvailableListener
import androidx.car.app.hardware.info.Speed
import androidx.core.content.ContextCompat
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/**
 * कार की रफ्तार:
 *  1) Car API (Android Auto hardware) से raw speed
 *  2) fallback: फोन GPS
 * speedLimit से ऊपर → ब्लॉक; 3 km/h से नीचे 3 सेकंड → unblock।
 */
object DriveState {

    /**
     * Callbacks are delivered on the main looper, either from publish or from the initial post in
     * addListener.
     */
    interface Listener { fun onDriveState(blocked: Boolean, kmh: Float, source: String) }

    /**
     * A copy-on-write list lets listeners be added or removed while a posted publish is iterating
     * over it.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by the first init call; once it is non-null, later init calls return early, so prefs are
     * read only once.
     */
    private var appCtx: Context? = null

    @Volatile var moving = false; private set
    @Volatile var kmh = 0f; private set
    @Volatile var source = "—"; private set
    @Volatile private var simulate = false
    /**
     * Threshold in km/h compared in update; it stays 8 until init or setLimit changes it.
     */
    @Volatile private var limit = 8

    /**
     * Time at which speed first fell below 3 km/h; 0 means no slow stretch is in progress.
     */
    private var belowSince = 0L
    private var carListener: OnCarDataAvailableListener<Speed>? = null
    private var gpsStarted = false
    /**
     * Time of the last successful Car API reading; GPS fixes within 5000 ms of it are ignored.
     */
    private var lastCarSpeedAt = 0L

    fun init(ctx: Context) {
        if (appCtx != null) return
        appCtx = ctx.applicationContext
        simulate = Prefs.simulateDriving(ctx)
        limit = Prefs.speedLimit(ctx)
    }

    /**
     * True when real motion was detected or simulation is on, so simulation blocks even while
     * parked.
     */
    val blocked: Boolean get() = moving || simulate

    /**
     * The immediate post gives a new listener the current state without waiting for the next speed
     * update.
     */
    fun addListener(l: Listener) { listeners.add(l); main.post { l.onDriveState(blocked, kmh, source) } }
    fun removeListener(l: Listener) { listeners.remove(l) }

    fun setSimulate(ctx: Context, on: Boolean) { Prefs.setSimulateDriving(ctx, on); simulate = on; publish() }
    /**
     * No publish here, so the new limit only takes effect on the next update.
     */
    fun setLimit(ctx: Context, v: Int) { Prefs.setSpeedLimit(ctx, v); limit = v }

    fun hasLocationPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    // ---- phone GPS fallback ----
    private val gpsListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // अगर कार एपीआई से ताज़ा रफ्तार मिल रही है तो GPS पर भरोसा न करें
            if (SystemClock.elapsedRealtime() - lastCarSpeedAt < 5000) return
            // Location speed is in m/s, and ×3.6 converts it to km/h; for example, 5 m/s gives 18
            // km/h.
            if (location.hasSpeed()) update(location.speed * 3.6f, "GPS")
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    fun startGps(ctx: Context) {
        init(ctx)
        // gpsStarted prevents registering the listener twice; without permission it returns
        // quietly, so a later call can still start it.
        if (gpsStarted || !hasLocationPermission(ctx)) return
        val lm = ctx.applicationContext.getSystemService(LocationManager::class.java) ?: return
        try {
            if (lm.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                // A 1000 ms interval with 0 m minimum distance keeps fixes coming while
                // stationary, which the 3-second unblock timer needs; they run on the main looper.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, gpsListener, Looper.getMainLooper())
                gpsStarted = true
            }
        } catch (_: Exception) {}
    }

    fun stopGps(ctx: Context) {
        if (!gpsStarted) return
        ctx.applicationContext.getSystemService(LocationManager::class.java)?.removeUpdates(gpsListener)
        gpsStarted = false
    }

    // ---- Android Auto Car API ----
    fun attachCar(carContext: CarContext) {
        try {
            val hm = carContext.getCarService(CarHardwareManager::class.java)
            val listener = OnCarDataAvailableListener<Speed> { sp ->
                val raw: CarValue<Float> = sp.rawSpeedMetersPerSecond
                val v = raw.value
                // Only readings with success status and a value count. abs makes a negative
                // reading count by its magnitude.
                if (raw.status == CarValue.STATUS_SUCCESS && v != null) {
                    lastCarSpeedAt = SystemClock.elapsedRealtime()
                    update(abs(v) * 3.6f, "गाड़ी")
                }
            }
            // The main executor keeps car callbacks on the same thread as GPS callbacks and
            // publish.
            hm.carInfo.addSpeedListener(ContextCompat.getMainExecutor(carContext), listener)
            // Kept so detachCar can remove it; if registration throws, the previous value stays.
            carListener = listener
        } catch (_: Throwable) {
            // उपलब्ध न हो तो क्रैश न होने दें
        }
    }

    fun detachCar(carContext: CarContext) {
        // Does nothing if no car listener is attached.
        val l = carListener ?: return
        try { carContext.getCarService(CarHardwareManager::class.java).carInfo.removeSpeedListener(l) }
        catch (_: Throwable) {}
        carListener = null
    }

    /**
     * Example with limit 8: 20 km/h sets moving. 5 km/h resets belowSince and leaves moving as it
     * was. 2 km/h at t and again at t+3000 ms clears moving. The unblock needs a fresh slow
     * reading at least 3 s after the first.
     */
    private fun update(speed: Float, src: String) {
        kmh = speed; source = src
        val now = SystemClock.elapsedRealtime()
        if (speed >= limit) {
            moving = true; belowSince = 0
        } else if (speed < 3f) {
            if (belowSince == 0L) belowSince = now
            if (now - belowSince >= 3000) moving = false
        } else belowSince = 0
        publish()
    }

    private fun publish() {
        // Values are captured before posting so every listener gets the same snapshot; in
        // simulation the source shows the test label.
        val blk = blocked; val k = kmh; val s = if (simulate) "टेस्ट" else source
        main.post { listeners.forEach { it.onDriveState(blk, k, s) } }
    }
}
