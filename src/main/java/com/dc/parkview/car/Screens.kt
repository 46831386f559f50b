/*
 * Shared colors and an icon helper for the car screens; createCustom takes a color and its
 * dark-mode variant, and icon() adds a tint only when one is passed.
 */
package com.dc.parkview.car

import androidx.car.app.CarContext
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.core.graphics.drawable.IconCompat

val BRAND: CarColor = CarColor.createCustom(0xFF3D7BFF.toInt(), 0xFF3D7BFF.toInt())
val SOFT: CarColor = CarColor.createCustom(0xFF9DB6FF.toInt(), 0xFF3D7BFF.toInt())
val GOOD: CarColor = CarColor.createCustom(0xFF2FD08A.toInt(), 0xFF0E8A57.toInt())

fun icon(context: CarContext, res: Int, tint: CarColor? = null): CarIcon {
    val b = CarIcon.Builder(IconCompat.createWithResource(context, res))
    tint?.let(b::setTint)
    return b.build()
}
