/*
 * Styles a SearchView's query field, found through the AppCompat search_src_text id; each setter
 * does nothing when that field is not found.
 */
package app.android.extensions

import android.util.TypedValue
import android.widget.EditText
import androidx.annotation.ColorInt
import androidx.appcompat.R
import androidx.appcompat.widget.SearchView

internal val SearchView.editText: EditText? get() = findViewById(R.id.search_src_text)

internal fun SearchView.setTextColor(@ColorInt textColor: Int) {
    editText?.setTextColor(textColor)
}

internal fun SearchView.setHintTextColor(@ColorInt textColor: Int) {
    editText?.setHintTextColor(textColor)
}

internal fun SearchView.setTextSize(size: Float) {
    // The size is taken in dip, not sp, so it does not follow the user's font scale.
    editText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
}
