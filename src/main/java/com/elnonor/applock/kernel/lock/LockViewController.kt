package com.elnonor.applock.kernel.lock

/**
 * Operations a controller performs on a BaseLockView: attaching, detaching, toggling board and
 * hint parts, and hearing of unlocks and failed attempts.
 */
interface LockViewController {

    fun attachView(view: BaseLockView)
    fun attachViewAnimated(view: BaseLockView, animate: Boolean)
    fun detachView(view: BaseLockView)
    fun showBoard(view: BaseLockView)
    fun hideBoard(view: BaseLockView)
    fun showHint(view: BaseLockView)
    fun hideHint(view: BaseLockView)
    fun onAttemptFailed(view: BaseLockView)
    fun onUnlocked(view: BaseLockView)
    fun resetView(view: BaseLockView)
}
