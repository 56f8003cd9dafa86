/*
 * Pattern lock view that checks a drawn pattern against the stored one and reports the result.
 */
package com.elnonor.applock.kernel.lo.lockscreen

import android.content.Context
import com.elnonor.applock.kernel.lock.IntPair
import com.elnonor.applock.kernel.lock.PatternStore

abstract class PatternKeypadView @JvmOverloads constructor(context: Context) : BaseKeypadView(context) {
    init {
        setup(context)
    }

    private fun setup(context: Context) {

    }

    protected fun verifyPattern(pattern: List<IntPair>, callback: (Boolean) -> Unit) {
        val valid = PatternStore.matches(context, pattern)
        // The caller's callback runs first, then the unlock success or failure notification, so
        // the caller's feedback comes before the host reacts.
        callback(valid)

        if (valid) {
            notifyUnlockSuccess()
        } else {
            notifyUnlockFailure()
        }
    }
}
