/*
 * Shows a single full-window overlay on top of other apps and takes it down again. One
 * layout-parameter object, one root frame and one window manager are created lazily and reused by
 * every call. The init block sets flags and size once. `show` resizes for the current orientation,
 * swaps the frame's only child and adds the frame to the window manager. `updateLayout` and
 * `removeOverlay` then work on that same frame, and `getLockView` reads its first child back.
 */
package com.elnonor.applock.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import app.android.extensions.addViewSafe
import app.android.extensions.displayCompat
import com.elnonor.applock.kernel.AppRuntime
import com.elnonor.applock.kernel.lock.BaseLockView
import com.elnonor.applock.util.AppLockHelper

/**
 * Manages the lock overlay window displayed on top of the current app.
 */
class OverlayWindow(val context: Context) {
    // Lazily initialized window params
    private val layoutParams: WindowManager.LayoutParams by lazy {
        // The only parameter object; show and updateLayout change it in place, so a type or size
        // set by one call stays in force for the next.
        WindowManager.LayoutParams()
    }

    /** The root FrameLayout added to WindowManager. */
    private val contentView: FrameLayout by lazy { FrameLayout(context) }

    /** The WindowManager for this window. */
    private val windowManager: WindowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * Accessing the lazy properties here creates the parameters and the window manager as soon as
     * the object is built.
     */
    init {
        layoutParams.apply {
            type   = getWindowType()
            format = PixelFormat.RGBA_8888
            // Not focusable means the window takes no key input, and not touch-modal means touches
            // outside its bounds go to the windows behind it.
            flags  = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or
                     WindowManager.LayoutParams.FLAG_FULLSCREEN or
                     WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                     WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                     WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                     WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            gravity = Gravity.TOP or Gravity.START
            x = 0
            y = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Below Lollipop, width and height keep the LayoutParams defaults, which are
                // MATCH_PARENT.
                val size = windowManager.displayCompat
                width  = size.x
                height = size.y
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
    }

    /**
     * Returns the window type: on O+ APPLICATION_OVERLAY when the overlay is ready,
     * otherwise TYPE_PRESENTATION; SYSTEM_ALERT before O.
     */
    @SuppressLint("InlinedApi")
    private fun getWindowType(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // isOverlayReady is true while AppRuntime.refreshState has never run; after that it
            // follows the fingerprint setting, so false there gives TYPE_PRESENTATION.
            if (AppRuntime.getInstance2().isOverlayReady) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PRESENTATION
            }
        } else {
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }

    fun getLockView(): BaseLockView? =
        try {
            // Yields null when the frame is empty, and the cast yields null when the first child
            // is not a BaseLockView.
            contentView.getChildAt(0) as? BaseLockView
        } catch (e: Throwable) {
            null
        }

    fun removeOverlay() {
        try {
            contentView.removeAllViews()
            windowManager.removeViewImmediate(contentView)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the overlay with the given view.
     * @param view the lock/password UI to show
     * @param fullScreen if true, uses TYPE_APPLICATION_OVERLAY on O+
     * @param forceOverlayType if true, uses TYPE_PRESENTATION on O+
     */
    @SuppressLint("InlinedApi")
    fun show(view: View, fullScreen: Boolean, forceOverlayType: Boolean) {
        try {
            val landscape = AppLockHelper.isLandscapeNow(context)
            // Landscape gets MATCH_PARENT, portrait the measured display size; applyNow is false
            // because the frame is added below with these parameters.
            updateLayout(fullScreen = landscape, applyNow = false)
            // Clearing first keeps the frame at one child, which is what getLockView reads at
            // index 0.
            contentView.removeAllViews()
            contentView.addView(view)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // forceOverlayType wins over fullScreen: both true gives TYPE_PRESENTATION; both
                // false falls back to getWindowType.
                layoutParams.type = if (forceOverlayType) {
                    WindowManager.LayoutParams.TYPE_PRESENTATION
                } else {
                    if (fullScreen) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    else getWindowType()
                }
                windowManager.addViewSafe(contentView, layoutParams)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                windowManager.addViewSafe(contentView, layoutParams)
            } else {
                @Suppress("DEPRECATION")
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                windowManager.addViewSafe(contentView, layoutParams)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun setLockPackage(pkg: String) {
        // Does nothing when no lock view is attached.
        getLockView()?.lockPkg = pkg
    }

    fun updateLayout(fullScreen: Boolean, applyNow: Boolean = true) {
        // Below Lollipop the parameters are left untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        try {
            layoutParams.x = 0
            layoutParams.y = 0
            val displaySize = windowManager.displayCompat
            layoutParams.width  = if (fullScreen) ViewGroup.LayoutParams.MATCH_PARENT else displaySize.x
            layoutParams.height = if (fullScreen) ViewGroup.LayoutParams.MATCH_PARENT else displaySize.y

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Full-screen windows are kept out of the cutout area; sized windows may extend
                // into short-edge cutouts.
                layoutParams.layoutInDisplayCutoutMode = if (fullScreen)
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
                else
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }

            // With applyNow true the frame must already be attached; otherwise updateViewLayout
            // throws and the error is only printed.
            if (applyNow) windowManager.updateViewLayout(contentView, layoutParams)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
