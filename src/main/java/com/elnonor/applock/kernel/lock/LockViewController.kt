package com.elnonor.applock.kernel.lock

/**
 * Operations a controller performs on a BaseLockView: attaching, detaching, and toggling board,
 * hint and fingerprint parts.
 */
interface LockViewController {

    fun attachView(view: BaseLockView)
    fun attachViewAnimated(view: BaseLockView, animate: Boolean)
    fun detachView(view: BaseLockView)
    fun showBoard(view: BaseLockView)
    fun hideBoard(view: BaseLockView)
    fun showHint(view: BaseLockView)
    fun hideHint(view: BaseLockView)
    fun showFingerprint(view: BaseLockView)
    fun hideFingerprint(view: BaseLockView)
    fun resetView(view: BaseLockView)
}
