package com.elnonor.applock.kernel.lock

import android.content.Context
import androidx.annotation.DrawableRes
import com.elnonor.applock.kernel.animation.LockScreenView
import com.elnonor.applock.kernel.animation.PasswordLockView
import com.elnonor.applock.kernel.animation.PatternLockView
import com.elnonor.applock.kernel.animation.ThemedLockView
import com.elnonor.applock.kernel.animation.ThemedLockView2
import com.elnonor.applock.kernel.animation.WallAnimLockView
import com.elnonor.applock.kernel.lo.lockscreen.BaseKeypadView
import com.elnonor.applock.kernel.lo.lockscreen.DefaultGestureView
import com.elnonor.applock.kernel.lo.lockscreen.DefaultKeypadView
import com.elnonor.applock.kernel.lo.lockscreen.GestureLockPanel
import com.elnonor.applock.kernel.lo.lockscreen.GestureLockView
import com.elnonor.applock.kernel.lo.lockscreen.GestureLockView2
import com.elnonor.applock.kernel.lo.lockscreen.NumberLockPanel
import com.elnonor.applock.kernel.lo.lockscreen.PasswordLockView2
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.ThemeHelper

object LockViewFactory {
    fun createLockView(ctx: Context): BaseLockView {
        var themePkg = ""
        try {
            themePkg = ThemeHelper.getActiveThemeOrEmpty(ctx)
        } catch (e: Throwable) {
            // keeps the empty theme name
        }
        val lockView: BaseLockView = if (!LockPrefs.hasNumberPassword(ctx) || SettingsStore.isPatternLockActive(ctx)) {
            try {
                when {
                    ThemeHelper.isAnimEnabled(ctx, themePkg) -> {
                        ThemedLockView2(ctx)
                    }
                    ThemeHelper.isWallAnimEnabled(ctx, themePkg) -> {
                        ThemedLockView(ctx)
                    }
                    ThemeHelper.isWallTheme(themePkg) -> {
                        LockScreenView(ctx)
                    }
                    else -> {
                        PatternLockView(ctx)
                    }
                }
            } catch (e: Throwable) {
                PatternLockView(ctx)
            }
        } else {
            try {
                when {
                    ThemeHelper.isAnimEnabled(ctx, themePkg) -> {
                        PasswordLockView(ctx)
                    }
                    ThemeHelper.isWallAnimEnabled(ctx, themePkg) -> {
                        WallAnimLockView(ctx)
                    }
                    ThemeHelper.isWallTheme(themePkg) -> {
                        NumpadLockView(ctx)
                    }
                    else -> {
                        LockScreenView2(ctx)
                    }
                }
            } catch (e: Throwable) {
                LockScreenView2(ctx)
            }
        }
        return lockView
    }

    fun newInstance(ctx: Context, pkg: String, @DrawableRes icon: Int): BaseKeypadView {
        val keypadPanel: BaseKeypadView = if (!LockPrefs.hasNumberPassword(ctx) || SettingsStore.isPatternLockActive(ctx)) {
            when {
                ThemeHelper.isAnimPackage(pkg) -> {
                    DefaultGestureView(ctx)
                }
                ThemeHelper.isWallAnimPackage(pkg) -> {
                    PasswordLockView2(ctx)
                }
                ThemeHelper.isWallTheme(pkg) -> {
                    GestureLockView2(ctx)
                }
                else -> {
                    GestureLockPanel(ctx)
                }
            }
        } else {
            when {
                ThemeHelper.isAnimPackage(pkg) -> {
                    DefaultKeypadView(ctx)
                }
                ThemeHelper.isWallAnimPackage(pkg) -> {
                    com.elnonor.applock.kernel.lo.lockscreen.PasswordLockView(ctx)
                }
                ThemeHelper.isWallTheme(pkg) -> {
                    GestureLockView(ctx)
                }
                else -> {
                    NumberLockPanel(ctx)
                }
            }
        }
        keypadPanel.applyTheme(pkg)
        keypadPanel.setAppIcon(icon)
        return keypadPanel
    }
}
