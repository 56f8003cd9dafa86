package com.elnonor.applock.kernel.compat

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build

/**
 * Fingerprint queries through the platform FingerprintManager (API 23+); older versions and a
 * missing service report no fingerprints.
 */
class FingerprintSupport private constructor(private val ctx: Context) {

    fun hasEnrolledFingerprints(): Boolean {
        if (Build.VERSION.SDK_INT < 23) return false
        return try {
            val fm = ctx.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
            fm != null && fm.isHardwareDetected && fm.hasEnrolledFingerprints()
        } catch (e: Throwable) {
            false
        }
    }

    companion object {
        fun getInstance(ctx: Context): FingerprintSupport = FingerprintSupport(ctx.applicationContext ?: ctx)
    }
}
