/*
 * Numeric-password lock view. setupNumBoard lays out digits, a key numbered 10 and a delete key on
 * a grid of BBButton children, shuffled if the setting is on. verifyPwd checks typed input against
 * the saved number password and reports through the base class notify methods, with success
 * delayed. Hint visibility depends on hasPwdBoard, which the base class sets.
 */
package com.elnonor.applock.kernel.lo.lockscreen

import android.content.Context
import android.content.res.Resources
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.android.extensions.setPaddingFast
import app.android.extensions.vibrate
import com.elnonor.applock.kernel.lock.BBButton
import com.elnonor.applock.kernel.lock.BPView
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.ThemeHelper

abstract class PwdKeypadView @JvmOverloads constructor(context: Context) : BaseKeypadView(context), View.OnClickListener {
    /**
     * Loaded once per view, and verifyPwd compares against this cached value.
     */
    private val savePwd: String by lazy { LockPrefs.getNumberPassword(context) }
    private val vibrator: Vibrator? by lazy { context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator }

    init {
        setup(context)
    }

    protected open fun isShuffleEnabled(): Boolean {
        return SettingsStore.isRandomBoard(context)
    }

    override fun onClick(v: View) {
    }

    private fun setup(ctx: Context) {}

    protected fun verifyPwd(pwd: String): Boolean {
        val valid = LockPrefs.checkPassword(context, pwd, savePwd)
        if (valid) {
            // Success is reported 200 ms later, while failure is reported at once; either way the
            // return value is available immediately.
            postDelayed({
                notifyUnlockSuccess()
            }, 200)
        } else {
            notifyUnlockFailure()
        }
        return valid
    }

    protected open fun vibrate(tactile: Boolean = false) {
        // Vibrates when the caller forces it or tactile feedback is on; nothing happens if there
        // is no vibrator service.
        if (tactile || isTactileFeedback) {
            vibrator?.let {
                it.vibrate(vibratePattern)
            }
        }
    }

    protected val pwdHint: String
        get() {
            if (isPreviewMode) {
                // 预览模式下，不显示
                return ""
            }

            val hint = LockPrefs.getNumberPasswordHint(context)
            if (hint.isEmpty()) {
                return ""
            }
            return hint
        }

    protected fun updateHintVisibility(view: TextView, pwd: String = "") {
        // Shown only when the board is up, the view already has hint text and nothing has been
        // typed. For example, after one digit pwd has length 1 and the hint is hidden.
        val hasHint = hasPwdBoard && view.text.length > 0 && pwd.length == 0
        if (!hasHint) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
        }
    }

    protected open fun setupNumBoard(
        builtinResources: Resources? = null,
        boardView: ViewGroup,
        pwdView: BPView,
        initLongPress0: Boolean = false
    ) {
        val list = mutableListOf<Int>()
        for (i in 0..9) list.add(i)
        val shuffleEnabled = isShuffleEnabled()
        if (shuffleEnabled) list.shuffle()

        // Keys are placed by child index, so non-BBButton children still use up indices.
        // Unshuffled, indices 0–8 get 1–9 and index 10 gets 0. Shuffled, indices 0–8 get
        // list[0..8] and index 10 gets list[9], so each digit still appears once. Index 9 always
        // gets 10, and index 11 always gets 11.
        for (it in 0 until boardView.childCount) {
            val childView = boardView.getChildAt(it)
            if (childView is BBButton) {
                when (it) {
                    9 -> {
                        childView.number = 10
                    }
                    10 -> {
                        if (shuffleEnabled) {
                            childView.number = list[9]
                        } else {
                            childView.number = list[0]
                        }
                    }
                    11 -> {
                        // Del
                        childView.number = 11
                        // Long-pressing delete calls fadeOutAll on the password view, clearing the
                        // whole entry.
                        childView.setOnLongClickListener {
                            pwdView.fadeOutAll()
                            true
                        }
                    }
                    else -> {
                        if (shuffleEnabled) {
                            childView.number = list[it]
                        } else {
                            childView.number = list[it + 1]
                        }
                    }
                }
                childView.setOnClickListener(this)
                // The number is assigned above, before the drawable lookup, because the image is
                // chosen by it. With built-in resources, initLongPress0 picks the built-in set
                // over the theme package's set. Without them, only a tinted background bitmap is
                // set.
                if (builtinResources != null) {
                    if (initLongPress0) {
                        childView.setImageDrawable(ThemeHelper.getBuiltinNumDrawable(builtinResources, childView.number))
                    } else {
                        childView.setImageDrawable(ThemeHelper.getNumButtonDrawable(builtinResources, childView.number, themePkg))
                    }
                } else {
                    childView.bgBitmap = SettingsStore.loadTintedIcon(context)
                }
            }
        }
    }

    protected open fun applyMargins(view: View, lp: ViewGroup.MarginLayoutParams) {
        // Each margin other than -1 is copied to the matching padding side, one side per call, so
        // a side at -1 keeps its current padding.
        try {
            if (lp.leftMargin != -1) {
                view.setPaddingFast(left = lp.leftMargin)
            }
            if (lp.topMargin != -1) {
                view.setPaddingFast(top = lp.topMargin)
            }
            if (lp.rightMargin != -1) {
                view.setPaddingFast(right = lp.rightMargin)
            }
            if (lp.bottomMargin != -1) {
                view.setPaddingFast(bottom = lp.bottomMargin)
            }
        } catch (e: Throwable) {
        }
    }

    companion object {
        private val vibratePattern = longArrayOf(0L, 1L, 26L, 30L)
    }
}
