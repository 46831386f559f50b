/*
 * Builds views from code. Ui turns dp into pixels using the context's display density, and creates
 * GradientDrawables and TextViews with the given colours, sizes and font weight. Pal changes only
 * the alpha byte of a colour.
 */
package com.dc.parkview.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import kotlin.math.roundToInt

/** Code-built views के साझा साधन: dp, brand gradient, shapes, text. */
class Ui(private val context: Context) {
    /**
     * The density is read once at construction, so a Ui created for one context keeps that
     * context's scale.
     */
    val dp: Float = context.resources.displayMetrics.density

    /**
     * Example: 14 dp at density 1.5 is 21.0, which rounds to 21 px.
     */
    fun px(dp: Int): Int = (dp * this.dp).roundToInt()

    /** The brand gradient (load bar, progress fill, splash sweep). */
    fun grad(radiusDp: Float, orientation: GradientDrawable.Orientation = GradientDrawable.Orientation.TL_BR) =
        GradientDrawable(orientation, intArrayOf(0xFF3D7BFF.toInt(), 0xFF8A5CFF.toInt())).apply {
            cornerRadius = radiusDp * dp
        }

    fun rect(color: Int, radiusDp: Float, strokeColor: Int? = null) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radiusDp * dp
        // The stroke is always 1 dp, rounded to whole pixels.
        strokeColor?.let { setStroke(px(1), it) }
    }

    fun oval(fill: Int, stroke: Int, strokeWidthDp: Float) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(fill)
        // The stroke width is at least 1 px, so even a very thin requested width stays visible.
        setStroke((strokeWidthDp * dp).roundToInt().coerceAtLeast(1), stroke)
    }

    /**
     * The weight runs from 1 to 1000, for example 400 for regular or 700 for bold. Typeface.create
     * with a weight argument needs API 28 or later.
     */
    fun font(weight: Int): Typeface = Typeface.create(Typeface.DEFAULT, weight, false)

    fun text(text: String, sizeSp: Float, color: Int, weight: Int = 400) = TextView(context).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(color)
        typeface = font(weight)
    }
}

object Pal {
    /** [color] with its alpha set to [fraction] (0..1). */
    fun alpha(color: Int, fraction: Float): Int =
        (color and 0x00FFFFFF) or ((fraction.coerceIn(0f, 1f) * 255).roundToInt() shl 24)
}
