/*
 * Shows or hides the soft keyboard through the InputMethodManager system service, catching any
 * Throwable so a missing service or detached view does not crash the caller.
 */
package app.io

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardHelper {

    fun hideKeyboard(activity: Activity) {
        try {
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.apply {
                // With no focused view there is no window token to hide from, so the call returns
                // without acting.
                val currentFocus = activity.currentFocus ?: return
                hideSoftInputFromWindow(currentFocus.windowToken, 0)
            }
        } catch(e: Throwable) {
            // Do nothing
        }
    }

    fun showKeyboard(view: View) {
        try {
            (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.apply {
                showSoftInput(view, 0)
            }
        } catch(e: Throwable) {
            // Do nothing
        }
    }

    fun hideKeyboard(view: View) {
        try {
            (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.apply {
                hideSoftInputFromWindow(view.windowToken, 0)
            }
        } catch(e: Throwable) {
            // Do nothing
        }
    }
}
