package com.elnonor.applock.ydin.avain

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.elnonor.applock.R

/**
 * The app-name line of the main list's banner header.
 */
class AvainHView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        if (text.isNullOrEmpty()) {
            setText(R.string.app_name)
        }
    }
}
