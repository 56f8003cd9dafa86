/*
 * Chooses the fingerprint availability check and the authenticator implementation by platform
 * level, with API 28 as the dividing line.
 */
package com.elnonor.applock.kernel.fingerprint

import android.content.Context
import android.os.Build
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

object FingerprintAuthenticatorFactory {

    /**
     * API 28 and above use the compat manager; older versions go through isFingerprintAvailable.
     */
    fun hasEnrolledFingerprints2(ctx: Context) = if (Build.VERSION.SDK_INT >= 28) {
        FingerprintManagerCompat.from(ctx).hasEnrolledFingerprints()
    } else {
        FingerprintManagerCompat.from(ctx).isFingerprintAvailable()
    }

    /**
     * Each call builds a new authenticator, so its listener, retry count and handler are not
     * shared with earlier ones.
     */
    fun createAuthenticator(ctx: Context): BaseFingerprintAuthenticator =
        if (Build.VERSION.SDK_INT >= 28) {
            FLukko(ctx)
        } else {
            FkukkoO(ctx)
        }

}
