/*
 * A numeric-password lock panel in which the NLView keypad sends digits, deletes and commits into
 * the PLNView. Every password change is checked with verifyPwd, and the tvHint visibility follows
 * the entered text. One lazily built theme data object is shared by the background, icon, password
 * and keypad views, and its cache is cleared on window detach. Board and window lifecycle
 * callbacks run the superclass first, then reach the background, icon and keypad views.
 * Fingerprint visibility decides whether entered digits reach the fingerprint view.
 */
package com.elnonor.applock.kernel.lo.lockscreen

import android.content.Context
import androidx.appcompat.content.res.AppCompatResources
import android.graphics.drawable.Drawable
import android.widget.TextView

import com.elnonor.applock.R
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.kernel.animation.BlView
import com.elnonor.applock.kernel.animation.LIView
import com.elnonor.applock.kernel.animation.NLView
import com.elnonor.applock.kernel.animation.PLNView

class NumberLockPanel(
    context: Context
) : PwdKeypadView(context) {
    /**
     * Created on first access by LiveThemeDataProvider with this panel, then kept for the panel's
     * lifetime.
     */
    private val data by lazy { LiveThemeDataProvider(this)() }

    init {
        setup(context)
    }

    private fun setup(ctx: Context) {
        inflate(ctx, R.layout.clik_pwdboard_number, this)

        // The hint text is set once during construction, so later changes to pwdHint do not reach
        // this TextView.
        findViewById<TextView>(R.id.tvHint).text = pwdHint

        findViewById<PLNView>(R.id.passwordView)
            .doOnPwdChanged = { pwd ->
            if (verifyPwd(pwd)) {
                // Once verifyPwd accepts the password, further input is blocked through the
                // disableInput flag, which nothing in this panel clears again.
                findViewById<PLNView>(R.id.passwordView).disableInput.set(true)
            }
            updateHintVisibility(findViewById<TextView>(R.id.tvHint), pwd)
        }

        findViewById<NLView>(R.id.nbvBoardView).let { nbv ->
            nbv.tactileFeedback = isTactileFeedback
            nbv.doOnClickBack = { notifyClickBack() }
            nbv.doOnClickDelete = { findViewById<PLNView>(R.id.passwordView).deleteLast() }
            // A long press on delete commits the current input rather than clearing it.
            nbv.doOnLongPressDelete = { findViewById<PLNView>(R.id.passwordView).commitInput() }
            nbv.doOnClickNumber = { number ->
                findViewById<PLNView>(R.id.passwordView).addDigit(number)
            }
        }

        findViewById<FkukkoView>(R.id.fpMain).doOnNeedRetry = { notifyFpNeedRetry() }
    }

    override fun applyTheme(pkg: String) {
        super.applyTheme(pkg)
        findViewById<BlView>(R.id.lvBg).setData(data)
        findViewById<LIView>(R.id.lvIcon).setData(data)
        findViewById<PLNView>(R.id.passwordView).setData(data)
        findViewById<NLView>(R.id.nbvBoardView).setData(data)
        // Runs after setData on all four views, giving the password view the background from the
        // theme resource named anim_num_input_bg.
        data.applyBackground(
            view = findViewById<PLNView>(R.id.passwordView),
            name = "anim_num_input_bg"
        )
        findViewById<BlView>(R.id.lvBg).onVisibilityChanged(false)
        findViewById<LIView>(R.id.lvIcon).onVisibilityChanged(false)
    }

    override fun updatePwdBoard(isPwdBoard: Boolean) {
        super.updatePwdBoard(isPwdBoard)
        findViewById<PLNView>(R.id.passwordView).visibility =
            if (isPwdBoard) VISIBLE else GONE
        findViewById<NLView>(R.id.nbvBoardView).visibility =
            if (isPwdBoard) VISIBLE else GONE
        // Unlike the change callback, this call passes no password, so it relies on the overload's
        // own source for the text.
        updateHintVisibility(findViewById<TextView>(R.id.tvHint))
    }

    override fun isInputEnabled(): Boolean {
        return findViewById<FkukkoView>(R.id.fpMain).visibility == VISIBLE
    }

    override fun onBoardShown() {
        super.onBoardShown()
        findViewById<BlView>(R.id.lvBg).onDetach()
        findViewById<LIView>(R.id.lvIcon).onDetach()
        findViewById<NLView>(R.id.nbvBoardView).onDetach()
    }

    override fun onBoardHidden() {
        super.onBoardHidden()
        findViewById<BlView>(R.id.lvBg).onAttach()
        findViewById<LIView>(R.id.lvIcon).onAttach()
        findViewById<NLView>(R.id.nbvBoardView).onAttach()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewById<BlView>(R.id.lvBg).onPause()
        findViewById<LIView>(R.id.lvIcon).onPause()
        findViewById<NLView>(R.id.nbvBoardView).onPause()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        findViewById<BlView>(R.id.lvBg).onResume()
        findViewById<LIView>(R.id.lvIcon).onResume()
        findViewById<NLView>(R.id.nbvBoardView).onResume()
        // Only the cache is dropped, and the same data object is reused if the panel is attached
        // again.
        data.clearCache()
    }

    override fun setAppIcon(icon: Drawable?) {
        super.setAppIcon(icon)
        // With no icon, the gear drawable is shown instead, while super still receives the null.
        if (icon == null) {
            findViewById<LIView>(R.id.lvIcon).setAppIcon(
                AppCompatResources.getDrawable(context, R.drawable.ic_gear_24)
            )
        } else {
            findViewById<LIView>(R.id.lvIcon).setAppIcon(icon)
        }
    }

    override fun enablePreviewMode() {
        super.enablePreviewMode()
        // Preview mode here only hides the hint, leaving the keypad and password view as
        // updatePwdBoard set them.
        findViewById<TextView>(R.id.tvHint).visibility = GONE
    }

    override fun onDigitEntered(n: Int) {
        super.onDigitEntered(n)
        // The entered digit becomes the fingerprint view's state only while that view is visible.
        if (isInputEnabled()) {
            findViewById<FkukkoView>(R.id.fpMain).state = n
        }
    }

    override fun onPwdVisibilityChanged(isVisible: Boolean) {
        super.onPwdVisibilityChanged(isVisible)
        findViewById<FkukkoView>(R.id.fpMain).visibility = if (isVisible) VISIBLE else GONE
    }
}
