/*
 * Works like the other authenticator in this package, with one addition: it stores the listening
 * flag passed to startListening. A successful match made while that flag is true sets the
 * is_need_fplock_tips preference to false. Construction runs getKeyStore to build the crypto
 * object. startListening needs that object, available fingerprint hardware and a screen that is
 * on, and otherwise returns false.
 */
package com.elnonor.applock.kernel.fingerprint

import android.content.Context
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import app.android.extensions.sendEmptyMessageDelayedX
import app.device.DisplayUtils
import com.elnonor.applock.util.FlagStore

class FkukkoO(ctx: Context) : BaseFingerprintAuthenticator(ctx) {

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
            // Reads the flag stored by the latest successful startListening call, so a match after
            // startListening(false) leaves the preference as it was.
            if (listening) {
                FlagStore.setBooleanPref(ctx, "is_need_fplock_tips", false)
            }
        }
    }

    init {
        getKeyStore()
    }

    private fun getKeyStore() {
        val fm = fpManager
        if (!fm.isFingerprintAvailable()) return
        // Any failed step returns here with cryptoObject still null, which makes every later
        // startListening return false.
        if (!generateKey()) return
        createCipher()?.let {
            if (!initCipher(it)) return
            cryptoObject = FingerprintManagerCompat.CryptoObject(it)
        }
    }

    override fun startListening(listening: Boolean): Boolean {
        return try {
            val fm = fpManager
            return if (fm.isFingerprintAvailable() && DisplayUtils.isScreenOn(context)) {
                cryptoObject?.let {
                    handler.sendEmptyMessageDelayedX(11, 2000L)
                    setStopped(false)
                    cancellationSignal = CancellationSignal()
                    fpManager.authenticate(it, 0, cancellationSignal, fpCallback, null)
                    // Stored only after authenticate is called, and only on this path. When
                    // startListening returns false, the previous value stays.
                    this@FkukkoO.listening = listening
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
}
