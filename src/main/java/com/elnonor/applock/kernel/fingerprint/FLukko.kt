/*
 * Sets up a cipher-backed fingerprint check when constructed, and starts listening for a finger on
 * request, passing each callback result to the inherited handlers. The constructor runs
 * getKeyStore once, and cryptoObject is set only if every step succeeds. While cryptoObject is
 * null, startListening just returns false. Listening also needs fingerprint hardware that reports
 * available and a screen that is on at call time.
 */
package com.elnonor.applock.kernel.fingerprint

import android.content.Context
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import app.android.extensions.sendEmptyMessageDelayedX
import app.device.DisplayUtils

class FLukko(ctx: Context) : BaseFingerprintAuthenticator(ctx) {

    /**
     * Null until getKeyStore completes, and it stays null for the object's lifetime if any key or
     * cipher step fails, since nothing else assigns it.
     */
    private var cryptoObject: FingerprintManagerCompat.CryptoObject? = null

    private val fpManager: FingerprintManagerCompat by lazy {
        FingerprintManagerCompat.from(ctx)
    }

    private val fpCallback = object : FingerprintManagerCompat.AuthenticationCallback() {

        override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
            super.onAuthenticationError(errMsgId, errString)
            handleError(errMsgId, errString)
        }

        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            notifyFailed()
        }

        override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
            super.onAuthenticationHelp(helpMsgId, helpString)
            onErrorReceived(helpMsgId, helpString)
        }

        override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
            super.onAuthenticationSucceeded(result)
            notifySucceeded()
        }
    }

    init {
        getKeyStore()
    }

    private fun getKeyStore() {
        val fm = fpManager
        // Each check returns early, so a false from generateKey, for example, skips the cipher
        // steps and leaves cryptoObject null.
        if (!fm.isFingerprintAvailable()) return
        if (!generateKey()) return
        createCipher()?.let {
            if (!initCipher(it)) return
            cryptoObject = FingerprintManagerCompat.CryptoObject(it)
        }
    }

    override fun startListening(listening: Boolean): Boolean {
        return try {
            val fm = fpManager
            if (fm.isFingerprintAvailable() && DisplayUtils.isScreenOn(context)) {
                cryptoObject?.let {
                    // Message 11 is queued 2000 ms ahead and removed once authenticate returns, so
                    // it is handled only if the steps between take that long or throw before the
                    // removal.
                    handler.sendEmptyMessageDelayedX(11, 2000L)
                    setStopped(false)
                    cancellationSignal = CancellationSignal()
                    fpManager.authenticate(it, 0, cancellationSignal, fpCallback, null)
                    handler.removeMessages(11)
                    listener?.onReady()
                    true
                } ?: false
            } else {
                false
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    companion object
}
