package com.elnonor.applock.kernel.fingerprint

import android.content.Context
import android.os.Build
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import com.elnonor.applock.kernel.compat.FingerprintSupport

object FingerprintAuthenticatorFactory {

    /**
     * API 28 and above use the compat manager; older versions go through FingerprintSupport.
     */
    fun hasEnrolledFingerprints2(ctx: Context) = if (Build.VERSION.SDK_INT >= 28) {
        FingerprintManagerCompat.from(ctx).hasEnrolledFingerprints()
    } else {
        FingerprintSupport.getInstance(ctx).hasEnrolledFingerprints()
    }

    /**
     * The implementation is chosen by the same API 28 boundary, so it agrees with
     * hasEnrolledFingerprints2 on every version.
     */
    fun createAuthenticator(ctx: Context): BaseFingerprintAuthenticator =
        if (Build.VERSION.SDK_INT >= 28) {
            FLukko(ctx)
        } else {
            FkukkoO(ctx)
        }

}
