/*
 * Plays a timing pattern once, using VibrationEffect on API 26 and up and the older call below,
 * with any exception ignored.
 */
package app.android.extensions

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

internal fun Vibrator.vibrate(timings: LongArray) {
    runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrate(VibrationEffect.createWaveform(timings, -1))
        } else {
            vibrate(timings, -1)
        }
    }
}
