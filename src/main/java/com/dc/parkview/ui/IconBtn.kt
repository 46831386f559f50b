/*
 * A tappable FrameLayout built from a background drawable that changes fill while pressed, a
 * centred icon and an optional small badge text in the bottom-end corner. BtnStyle supplies the
 * normal fill, pressed fill, optional stroke and shape. Ui converts dp to pixels and builds the
 * drawables and the badge text. The click listener simply calls the onClick lambda.
 */
package com.dc.parkview.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

/** Button looks: fill, pressed fill, optional ring, round or rounded square. */
enum class BtnStyle(val fill: Int, val pressed: Int, val stroke: Int?, val round: Boolean) {
    /**
     * Colours are ARGB, so the leading byte is alpha: 0x14FFFFFF is white at a low opacity and
     * 0x00FFFFFF is fully transparent.
     */
    TONAL(0x14FFFFFF, 0x38FFFFFF, null, false),                          // dock
    PRIMARY(0xFF3D7BFF.toInt(), 0xFF2A57C4.toInt(), null, true),         // play
    GHOST(0x00FFFFFF, 0x2EFFFFFF, null, true),                           // fullscreen pill
    GLASS(0x1FFFFFFF, 0x47FFFFFF, 0x33FFFFFF, true),                     // drive cover
}

/** Icon button: the drawable at [iconSizeDp], an optional [badge] ("10"), [onClick] on click. */
@SuppressLint("ViewConstructor")
class IconBtn(
    context: Context,
    icon: Int,
    style: BtnStyle,
    iconSizeDp: Float,
    badge: String? = null,
    onClick: () -> Unit,
) : FrameLayout(context) {

    private val ui = Ui(context)
    private val image = ImageView(context)

    init {
        isClickable = true
        // A round style draws an oval with a 1 dp stroke. When the style has no stroke colour, the
        // stroke uses the fill colour, so no ring shows. A square style gets 16 dp corners and a
        // stroke only when one is set.
        fun shape(color: Int) =
            if (style.round) ui.oval(color, style.stroke ?: color, 1f)
            else ui.rect(color, 16f, style.stroke)
        // StateListDrawable uses the first state set that matches. The empty set matches every
        // state, so the pressed entry must come before it or the pressed fill would never show.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), shape(style.pressed))
            addState(intArrayOf(), shape(style.fill))
        }
        image.setImageResource(icon)
        // Example: 24 dp at density 2.0 gives 48 px. toInt truncates any fraction.
        val size = (iconSizeDp * ui.dp).toInt()
        addView(image, LayoutParams(size, size, Gravity.CENTER))
        badge?.let {
            addView(ui.text(it, 10f, 0xFFE8EAF2.toInt(), 700),
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END)
                    .apply { setMargins(0, 0, ui.px(6), ui.px(4)) })
        }
        setOnClickListener { onClick() }
    }

    /**
     * Swaps the icon after construction. The tests rely on this for play/pause and
     * fullscreen/fullscreen-exit.
     */
    fun setIcon(res: Int) = image.setImageResource(res)
}
