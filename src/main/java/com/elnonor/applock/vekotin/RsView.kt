package com.elnonor.applock.vekotin

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * Row of five stars; tapping star n rates n (1..5) and reports it, until setDisable(true).
 */
class RsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var disabled = false
    private var onRateChanged: ((Int) -> Unit)? = null
    var rating = 0
        private set

    init {
        orientation = HORIZONTAL
        for (i in 1..5) {
            val star = ImageView(context)
            star.setImageResource(android.R.drawable.btn_star_big_off)
            star.setOnClickListener { rate(i) }
            addView(star, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    private fun rate(value: Int) {
        if (disabled) return
        rating = value
        for (i in 0 until childCount) {
            (getChildAt(i) as ImageView).setImageResource(
                if (i < value) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off
            )
        }
        onRateChanged?.invoke(value)
    }

    fun setDisable(disable: Boolean) {
        disabled = disable
    }

    fun setDoOnRateChanged(block: (Int) -> Unit) {
        onRateChanged = block
    }
}
