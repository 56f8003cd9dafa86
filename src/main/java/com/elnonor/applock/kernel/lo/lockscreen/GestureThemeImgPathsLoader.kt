/*
 * Supplies the current theme's JSON string to GestureLockView2's lazy themeImgPaths.
 */
package com.elnonor.applock.kernel.lo.lockscreen

import com.elnonor.applock.util.ThemeHelper

internal class GestureThemeImgPathsLoader(private val owner: GestureLockView2) {
  fun loadThemeImgPaths(): String {
    return ThemeHelper.getNowThemeJson(owner.context)
  }
}
