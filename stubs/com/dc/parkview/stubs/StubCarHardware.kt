/*
 * Stand-in for the car's hardware. Android Auto apps get their CarHardwareManager from
 * androidx.car.app:app-projected, which Maven Central does not serve; this one keeps the speed
 * listeners that DriveState adds and hands each the raw speed it is fed, on the listener's
 * executor. CarInfo's other members do nothing.
 */
package com.dc.parkview.stubs

import android.os.SystemClock
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.hardware.common.CarValue
import androidx.car.app.hardware.common.OnCarDataAvailableListener
import androidx.car.app.hardware.info.CarInfo
import androidx.car.app.hardware.info.EnergyLevel
import androidx.car.app.hardware.info.EnergyProfile
import androidx.car.app.hardware.info.EvStatus
import androidx.car.app.hardware.info.Mileage
import androidx.car.app.hardware.info.Model
import androidx.car.app.hardware.info.Speed
import androidx.car.app.hardware.info.TollCard
import java.util.concurrent.Executor

class StubCarHardware : CarHardwareManager {
    val speedListeners = LinkedHashMap<OnCarDataAvailableListener<Speed>, Executor>()

    /** A reading from the car's speed sensor, in m/s. */
    fun speed(metersPerSecond: Float) {
        val raw = CarValue(metersPerSecond, SystemClock.elapsedRealtime(), CarValue.STATUS_SUCCESS)
        val speed = Speed.Builder().setRawSpeedMetersPerSecond(raw).build()
        speedListeners.toList().forEach { (listener, executor) -> executor.execute { listener.onCarDataAvailable(speed) } }
    }

    private val info = object : CarInfo {
        override fun addSpeedListener(executor: Executor, listener: OnCarDataAvailableListener<Speed>) {
            speedListeners[listener] = executor
        }
        override fun removeSpeedListener(listener: OnCarDataAvailableListener<Speed>) { speedListeners.remove(listener) }

        override fun fetchModel(executor: Executor, listener: OnCarDataAvailableListener<Model>) {}
        override fun fetchEnergyProfile(executor: Executor, listener: OnCarDataAvailableListener<EnergyProfile>) {}
        override fun addTollListener(executor: Executor, listener: OnCarDataAvailableListener<TollCard>) {}
        override fun removeTollListener(listener: OnCarDataAvailableListener<TollCard>) {}
        override fun addEnergyLevelListener(executor: Executor, listener: OnCarDataAvailableListener<EnergyLevel>) {}
        override fun removeEnergyLevelListener(listener: OnCarDataAvailableListener<EnergyLevel>) {}
        override fun addMileageListener(executor: Executor, listener: OnCarDataAvailableListener<Mileage>) {}
        override fun removeMileageListener(listener: OnCarDataAvailableListener<Mileage>) {}
        override fun addEvStatusListener(executor: Executor, listener: OnCarDataAvailableListener<EvStatus>) {}
        override fun removeEvStatusListener(listener: OnCarDataAvailableListener<EvStatus>) {}
    }

    override fun getCarInfo(): CarInfo = info
}
