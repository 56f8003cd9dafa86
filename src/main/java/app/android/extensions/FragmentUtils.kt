/*
 * Fragment helpers that go through the host activity and fall back quietly when there is none: no
 * toast, 0 pixels or an empty string. isAttached requires both a host activity and isAdded.
 */
package app.android.extensions

import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

fun Fragment.showToast(text: String, duration: Int = android.widget.Toast.LENGTH_SHORT) {
    activity?.let {
        android.widget.Toast.makeText(it, text, duration).show()
    }
}

fun Fragment.showToast(@StringRes id: Int, duration: Int = android.widget.Toast.LENGTH_SHORT) {
    activity?.let {
        android.widget.Toast.makeText(it, id, duration).show()
    }
}

fun Fragment.getPixelSize(@DimenRes id: Int): Int {
    return activity?.getPixelSize(id) ?: 0
}

fun Fragment.getStringSafe(@StringRes id: Int): String {
    return activity?.getString(id) ?: ""
}

fun Fragment.isAttached() = this.activity != null && this.isAdded

fun Fragment.invalidateOptionsMenuAct() {
    val activity = this.activity ?: return //已被销毁的话会导致崩溃
    activity.invalidateOptionsMenu()
}

object FragmentUtils {
    fun isAttached(fragment: Fragment) = fragment.isAttached()
}
