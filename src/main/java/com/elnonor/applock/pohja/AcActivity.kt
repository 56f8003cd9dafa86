/*
 * While the activity is started, posts one message that after 1000 ms calls clearCurrent on the
 * LbService instance, if getInstance returns one. onStop cancels that message so it cannot fire
 * once the activity is hidden.
 */
package com.elnonor.applock.pohja

import com.elnonor.applock.service.LbService

abstract class AcActivity : AlActivity() {

    override fun onStart() {
        super.onStart()
        startPeriodicCheck()
    }

    override fun onStop() {
        super.onStop()
        removeMessages2(MSG_ID_1)
    }

    protected open fun startPeriodicCheck() {
        postDelayed(MSG_ID_1, MSG_DELAY_1) {
            LbService.getInstance()?.clearCurrent()
        }
    }

    companion object {
        private const val MSG_ID_1 = 5001
        private const val MSG_DELAY_1 = 1000L
    }
}
