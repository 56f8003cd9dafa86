package com.elnonor.applock.vekotin

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/**
 * Lock switch of an app row; setChecked(checked, false) jumps to the new state without the
 * thumb animation.
 */
class SaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwitchCompat(context, attrs) {

    fun setChecked(checked: Boolean, animate: Boolean) {
        isChecked = checked
        if (!animate) jumpDrawablesToCurrentState()
    }
}
