/*
 * A pattern lock view that picks its rendering proxy from the theme package. setPackage stores the
 * package, asks ThemeHelper for the theme's resources and kind, and installs PatternPainter,
 * PatternView, BitmapPatternRenderer or PatternView2. It then copies the tactile feedback and
 * pattern settings from SettingsStore onto the proxy. Detaching clears the drawn pattern.
 */
package com.elnonor.applock.kernel.lock

import android.content.Context
import android.util.AttributeSet
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.ThemeHelper

class PPPView : PatternView3 {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * The theme package name.
     */
    var themePkg: String = ""
        /**
         * Changes only through setPackage.
         */
        private set

    override fun setPackage(pkg: String) {
        super.setPackage(pkg)

        themePkg = pkg
        // Without theme resources, a QunyWall theme gets PatternPainter and anything else gets
        // PatternView. With resources, the cool theme check comes before the QunyWall check.
        proxy = run {
            when (val r = ThemeHelper.getThemeResources(context, themePkg)) {
                null -> when {
                    ThemeHelper.isQunyWallTheme(themePkg) -> PatternPainter(this, resources, themePkg)
                    else -> PatternView(this)
                }

                else -> when {
                    ThemeHelper.isCoolTheme(context, themePkg) -> BitmapPatternRenderer(this, r, themePkg)
                    ThemeHelper.isQunyWallTheme(themePkg) -> PatternPainter(this, resources, themePkg)
                    else -> PatternView2(this, r, themePkg)
                }
            }
        }

        proxy?.vibrateEnabled = SettingsStore.isTactileFeedback(context)
        // Error state is the inverse of the pattern-enabled setting.
        proxy?.isErrorState = !SettingsStore.isPatternEnabled(context)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // 重置视图状态
        proxy?.clearPattern()
    }
}
