/*
 * Sets or clears window flag bits by editing a copy of the attributes and assigning it back, so
 * the window applies the change.
 */
package app.android.extensions

import android.view.Window
import android.view.WindowManager

/** 设置状态 */
internal fun Window.setWindowFlags(flags: Int, on: Boolean) {
    val winParams = attributes

    if (on) {
        winParams.flags = winParams.flags or flags
    } else {
        winParams.flags = winParams.flags and flags.inv()
    }

    attributes = winParams
}
