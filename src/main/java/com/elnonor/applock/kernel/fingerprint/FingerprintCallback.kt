/*
 * Receives the results and lifecycle events an authenticator reports to its listener.
 */
package com.elnonor.applock.kernel.fingerprint

interface FingerprintCallback {
    fun onReady()
    fun onSucceeded()
    fun onError(message: CharSequence?)
    fun onStopped()
    fun onRetriesExhausted()
    fun onFailed()
}
