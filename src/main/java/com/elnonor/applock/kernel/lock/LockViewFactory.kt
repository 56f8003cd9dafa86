/*
 * Chooses which lock-screen view to build from the saved lock type and the active theme. Both
 * methods branch the same way. They use the pattern family when no number password is stored or
 * pattern lock is active, and the number family otherwise. Within a family, the first theme test
 * that passes wins, in this order: animated, wall-animated, isQunyWallTheme, then the plain
 * default. createLockView reads the theme itself and falls back to the default on any error;
 * newInstance tests a given package name and also themes the result.
 */
package com.elnonor.applock.kernel.lock

import android.content.Context
import androidx.annotation.DrawableRes
import com.elnonor.applock.kernel.animation.LockScreenView
import com.elnonor.applock.kernel.animation.LockScreenView2
import com.elnonor.applock.kernel.animation.PatternLockView
import com.elnonor.applock.kernel.animation.ThemedLockView
import com.elnonor.applock.kernel.animation.ThemedLockView2
import com.elnonor.applock.kernel.animation.WallAnimLockView
import com.elnonor.applock.kernel.lo.lockscreen.BaseKeypadView
import com.elnonor.applock.kernel.lo.lockscreen.GestureLockPanel
import com.elnonor.applock.kernel.lo.lockscreen.GestureLockView
import com.elnonor.applock.kernel.lo.lockscreen.GestureLockView2
import com.elnonor.applock.kernel.lo.lockscreen.NumberLockPanel
import com.elnonor.applock.kernel.lo.lockscreen.PasswordLockView2
import com.elnonor.applock.kernel.lo.lockscreen.PatternFingerprintKeypadView
import com.elnonor.applock.kernel.lo.lockscreen.PwdFingerprintKeypadView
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
        // Example: a number password is stored and pattern lock is off, so the else branch runs;
        // if the theme is not animated but is wall-animated, a WallAnimLockView is returned.
        val lockView: BaseLockView = if (!LockPrefs.hasNumberPassword(ctx) || SettingsStore.isPatternLockActive(ctx)) {
            try {
                when {
                    ThemeHelper.isAnimEnabled(ctx, themePkg) -> {
                        LockScreenView2(ctx)
                    }
                    ThemeHelper.isWallAnimEnabled(ctx, themePkg) -> {
                        ThemedLockView(ctx)
                    }
                    ThemeHelper.isQunyWallTheme(themePkg) -> {
                        LockScreenView(ctx)
                    }
                    else -> {
                        PatternLockView(ctx)
                    }
                }
            } catch (e: Throwable) {
                // A throw from any theme check or view constructor falls back to the plain pattern
                // view instead of propagating.
                PatternLockView(ctx)
            }
        } else {
            try {
                when {
                    ThemeHelper.isAnimEnabled(ctx, themePkg) -> {
                        ThemedLockView2(ctx)
                    }
                    ThemeHelper.isWallAnimEnabled(ctx, themePkg) -> {
                        WallAnimLockView(ctx)
                    }
                    ThemeHelper.isQunyWallTheme(themePkg) -> {
                        NumpadLockView(ctx)
                    }
                    else -> {
                        PasswordLockView(ctx)
                    }
                }
            } catch (e: Throwable) {
                // The number family has the same fallback, to this package's plain
                // PasswordLockView.
                PasswordLockView(ctx)
            }
        }
        return lockView
    }

    internal fun newInstance(ctx: Context, pkg: String, @DrawableRes icon: Int): BaseKeypadView {
        // Unlike createLockView, there is no try/catch here, so any exception from a check or
        // constructor reaches the caller; the package tests also take the name directly instead of
        // the context.
        val keypadPanel: BaseKeypadView = if (!LockPrefs.hasNumberPassword(ctx) || SettingsStore.isPatternLockActive(ctx)) {
            when {
                ThemeHelper.isAnimPackage(pkg) -> {
                    GestureLockPanel(ctx)
                }
                ThemeHelper.isWallAnimPackage(pkg) -> {
                    GestureLockView(ctx)
                }
                ThemeHelper.isQunyWallTheme(pkg) -> {
                    GestureLockView2(ctx)
                }
                else -> {
                    PatternFingerprintKeypadView(ctx)
                }
            }
        } else {
            when {
                ThemeHelper.isAnimPackage(pkg) -> {
                    NumberLockPanel(ctx)
                }
                ThemeHelper.isWallAnimPackage(pkg) -> {
                    // Fully qualified because the unqualified name in this file resolves to this
                    // package's PasswordLockView, which createLockView uses.
                    com.elnonor.applock.kernel.lo.lockscreen.PasswordLockView(ctx)
                }
                ThemeHelper.isQunyWallTheme(pkg) -> {
                    PasswordLockView2(ctx)
                }
                else -> {
                    PwdFingerprintKeypadView(ctx)
                }
            }
        }
        // The theme and icon are applied after construction, whichever branch ran.
        keypadPanel.applyTheme(pkg)
        keypadPanel.setAppIcon(icon)
        return keypadPanel
    }
}
