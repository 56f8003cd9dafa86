/*
 * Takes a PopupWindowView overlay down by clearing its children and removing it from the window
 * manager, printing any error instead of throwing.
 */
package com.elnonor.applock.overlay

import android.view.WindowManager
import com.elnonor.applock.kernel.lo.toiminto.PopupWindowView

/**
 * Overlay window holding a [PopupWindowView].
 */
class PopupOverlay {
    private lateinit var contentView: PopupWindowView
    private lateinit var windowManager: WindowManager

    fun dismiss() {
        try {
            contentView.removeAllViews()
            windowManager.removeViewImmediate(contentView)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
