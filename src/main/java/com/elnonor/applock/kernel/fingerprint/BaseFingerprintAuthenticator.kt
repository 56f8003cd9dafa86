/*
 * Drives fingerprint authentication with an AES key held in the Android keystore and a message
 * handler, and leaves the actual listening to subclasses through startListening. Subclasses use
 * generateKey, createCipher and initCipher to build the cipher. They pass results to
 * notifySucceeded, notifyFailed and handleError, which forward them to the listener. Delayed work
 * runs as handler messages keyed by code: 10 is a delayed start and 12 is a restart after
 * cancellation. stop clears every pending message, and handleError then does nothing until
 * setStopped(false).
 */
package com.elnonor.applock.kernel.fingerprint

import android.annotation.TargetApi
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Handler
import android.os.Message
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.core.os.CancellationSignal
import java.security.KeyStore
import java.security.KeyStoreException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

abstract class BaseFingerprintAuthenticator(val context: Context) {
    var listener: FingerprintCallback? = null

    protected var listening = false

    protected var cancellationSignal: CancellationSignal? = null

    private var stopped: Boolean = false
        set

    private var retryCount: Int = 0

    private val keyGenerator: KeyGenerator? by lazy { createKeyGenerator() }

    private val keyStore: KeyStore? by lazy { createKeyStore() }

    /**
     * Built on first use with the calling thread's Looper. A message that carries a Runnable runs
     * that Runnable instead of reaching handleMessage3. Exceptions from handleMessage3 are logged
     * so the looper keeps running.
     */
    protected val handler: Handler by lazy {
        Handler(Handler.Callback {
            try {
                handleMessage3(it)
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            return@Callback true
        })
    }

    private fun scheduleRetry() {
        // Allows three restarts in a row: counts 0, 1 and 2 each schedule one. The fourth call
        // resets the count to 0 and reports that retries are exhausted.
        if (retryCount >= 3) {
            retryCount = 0
            listener?.onRetriesExhausted()
        } else {
            retryCount++
            postDelayed(12,500) {
                startListening()
            }
        }
    }

    fun setStopped(value: Boolean) { stopped = value }

    @TargetApi(23)
    protected fun createCipher(): Cipher? {
        return try {
            // The transformation matches the CBC block mode and PKCS7 padding the generated key
            // allows; returns null when it is unavailable.
            Cipher.getInstance("AES/CBC/PKCS7Padding")
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    @TargetApi(23)
    protected fun createKeyGenerator(): KeyGenerator? {
        return try {
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    protected fun createKeyStore(): KeyStore? {
        return try {
            KeyStore.getInstance("AndroidKeyStore")
        } catch (e: KeyStoreException) {
            e.printStackTrace()
            null
        }
    }

    protected open fun notifyFailed() {
        handler.removeMessages(11)
        listener?.onFailed()
    }

    protected open fun notifySucceeded() {
        handler.removeMessages(11)
        listener?.onSucceeded()
    }

    open fun stop() {
        try {
            retryCount = 0
            listening = false
            // Set before cancelling, so a canceled error that arrives afterwards is ignored by
            // handleError instead of scheduling a retry.
            stopped = true
            cancellationSignal?.cancel()
            cancellationSignal = null
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
        }
        // Removes codes 10, 11 and 12 alike, so no delayed start or retry fires after stop.
        cancelPendingMessages()
        listener?.onStopped()
    }

    protected open fun onErrorReceived(code: Int, message: CharSequence?) {
        handler.removeMessages(11)
    }

    protected open fun handleError(code: Int, message: CharSequence?) {
        handler.removeMessages(11)
        if (stopped) return
        when (code) {
            // Cancellation is treated as temporary and restarts listening; every other code goes
            // to the listener.
            FingerprintManager.FINGERPRINT_ERROR_CANCELED -> scheduleRetry()
            else -> {
                listener?.onError(message)
            }
        }
    }

    protected fun cancelPendingMessages() {
        handler.removeCallbacksAndMessages(null)
    }

    @TargetApi(23)
    protected fun generateKey(): Boolean {
        return try {
            // Returns false if the keystore or the generator could not be obtained, or if any step
            // throws.
            keyStore?.let {
                keyGenerator?.let {
                    keyStore?.load(null)
                    // The key requires user authentication, so operations with it need a
                    // successful authentication first.
                    keyGenerator?.init(KeyGenParameterSpec.Builder(
                            KEY_NAME,
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(
                                    KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build())
                    it.generateKey()
                    true
                }
            } ?: false
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    protected fun initCipher(cipher: Cipher): Boolean {
        return try {
            keyStore?.let {
                keyStore?.load(null)
                // If no key exists under KEY_NAME, the cast of null throws and the catch turns
                // that into false.
                val key = keyStore?.getKey(KEY_NAME, null) as SecretKey
                cipher.init(Cipher.ENCRYPT_MODE, key)
                true
            } ?: false
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    protected fun postDelayed(what: Int,
                              delay: Long,
                              block: () -> Unit) {
        // Keeps at most one pending message per code, so a new request replaces the earlier one.
        handler.removeMessages(what)
        val message = Message.obtain(handler, Runnable {
            block()
        })
        message.what = what
        handler.sendMessageDelayed(message, delay)
    }

    /**
     * Code 11 triggers a retry; notifyFailed, notifySucceeded and both error hooks remove that
     * message so a pending retry does not fire after a result.
     */
    protected open fun handleMessage3(msg: Message) {
        if (msg.what == 11) {
            scheduleRetry()
        }
    }

    open fun startListeningDelayed(listen: Boolean = false, delay: Long = 100) {
        // Uses code 10, so repeated calls within the delay collapse into one start with the latest
        // arguments.
        postDelayed(10, delay) {
            startListening(listen)
        }
    }

    abstract fun startListening(listen: Boolean = false): Boolean

    companion object {
        /**
         * Alias that generateKey and initCipher share for the keystore entry.
         */
        private const val KEY_NAME = "QunyAppLockFingerPrintLock"
    }
}
