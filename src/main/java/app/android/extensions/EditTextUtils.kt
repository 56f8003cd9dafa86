/*
 * Moves the cursor to just after the last character, which collapses any selection to the end of
 * the text.
 */
package app.android.extensions

import android.text.Selection
import android.widget.EditText

fun EditText.cursorMove2Last() {
    val info = this.text
    Selection.setSelection(info, info.length)
}
