/*
 * Switches a view to software layer rendering only on API level 19 and below.
 */
package com.elnonor.applock.util

import android.os.Build
import android.view.View

fun disableHardwareLayer(view: View) = view.disableHC()

fun View.disableHC() {
    if (Build.VERSION.SDK_INT <= 19) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }
}
