package com.elnonor.applock.vekotin

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.elnonor.applock.R

/**
 * Settings row: a title, an optional description below it and, when showSwitch is set, a switch
 * at the end. The switch only shows state; clicks go to the row's own click listener.
 */
class LockItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    LinearLayout(context, attrs, defStyle) {

    private val titleView = TextView(context)
    private val descView = TextView(context)
    private val switchView = SwitchCompat(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
        isClickable = true
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        texts.addView(titleView)
        texts.addView(descView)
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        switchView.isClickable = false
        switchView.isFocusable = false
        addView(switchView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        val ta = context.obtainStyledAttributes(attrs, R.styleable.LockItemView, defStyle, 0)
        titleView.text = ta.getString(R.styleable.LockItemView_lockItemTitle) ?: ""
        setDesc(ta.getString(R.styleable.LockItemView_lockItemDesc) ?: "")
        switchView.visibility = if (ta.getBoolean(R.styleable.LockItemView_lockItemSwitch, false)) View.VISIBLE else View.GONE
        ta.recycle()
    }

    fun setTitle(title: CharSequence) {
        titleView.text = title
    }

    /** An empty description hides its line. */
    fun setDesc(desc: CharSequence) {
        descView.text = desc
        descView.visibility = if (desc.isEmpty()) View.GONE else View.VISIBLE
    }

    fun setSwitchChecked(checked: Boolean) {
        switchView.isChecked = checked
    }

    fun isSwitchChecked(): Boolean = switchView.isChecked

    val isSwitchChecked: Boolean
        @JvmName("switchChecked") get() = switchView.isChecked
}
