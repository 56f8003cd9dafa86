/*
 * Each call loads SettingsStore's cached bitmap with flag false, the counterpart of
 * LandBitmapProvider's flag true.
 */
package com.elnonor.applock.kernel.lock

import android.graphics.Bitmap
import com.elnonor.applock.util.SettingsStore

internal class PortBitmapProvider(private val view: BaseLockView): () -> Bitmap? {
    override fun invoke(): Bitmap? {
        return SettingsStore.loadCachedBitmap(view.context, false)
    }
}
