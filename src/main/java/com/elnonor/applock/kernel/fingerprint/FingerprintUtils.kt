/*
 * True only when hardware is detected and prints are enrolled; any exception gives false.
 */
package com.elnonor.applock.kernel.fingerprint

import androidx.core.hardware.fingerprint.FingerprintManagerCompat

fun FingerprintManagerCompat.isFingerprintAvailable() = try {
    isHardwareDetected && hasEnrolledFingerprints()
} catch (ignored: Throwable) {
    false
}
