/*
 * Each call loads the cached bitmap from SettingsStore with flag true, using the lock view's
 * current context.
 */
package com.elnonor.applock.kernel.lock

import android.graphics.Bitmap
import com.elnonor.applock.util.SettingsStore

internal class LandBitmapProvider(private val view: BaseLockView): () -> Bitmap? {
    override fun invoke(): Bitmap? {
        return SettingsStore.loadCachedBitmap(view.context, true)
    }
}
