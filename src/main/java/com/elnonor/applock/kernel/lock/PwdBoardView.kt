/*
 * Base for numeric-keypad lock screens: subclasses lay out digit buttons with setupNumBoard or
 * randomNumBoard and pass each entry to checkPwd, which compares it with the stored number
 * password. A correct entry schedules performUnlock 200 ms later. Wrong full-length entries and
 * failed fingerprints raise errorTimes, and at MAX_FAIL the failure time is stored and
 * onUnlockFailed runs. Failed attempts also raise captureCount, and when intruder protection is on
 * and the stored threshold is reached, a photo is taken and kept as an intruder record unless the
 * view has unlocked by then. Counters reset in onAttachedToWindow, so each attach starts a fresh
 * session.
 */
package com.elnonor.applock.kernel.lock

import android.content.Context
import android.content.res.Resources
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.android.extensions.setPaddingFast
import app.android.extensions.vibrate
import com.elnonor.applock.kernel.camera.IntruderPhotos
import com.elnonor.applock.kernel.camera.MediaItem
import com.elnonor.applock.kernel.camera.IntruderStore
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.ThemeHelper
import java.util.Collections

/**
 * 数字密码键盘锁视图的基类。
 */
abstract class PwdBoardView(context: Context) : BaseLockView(context), View.OnClickListener {

    companion object {
        /**
         * Counted failures at which input is blocked: the time is stored and onUnlockFailed runs.
         */
        private const val MAX_FAIL = 5
        private val VIBRATE_PATTERN = longArrayOf(0, 1, 26, 30)
    }

    /**
     * Null when the service is missing or is not a Vibrator, and vibrate then does nothing.
     */
    private val vibrator: Vibrator? by lazy { context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator }
    /**
     * Read once on first use, so later changes to the stored password are not seen by this
     * instance.
     */
    private val savePwd: String by lazy { LockPrefs.getNumberPassword(context) }

    /**
     * 0 means no length is stored; checkPwd then saves the length of the first correct entry and
     * counts no failures.
     */
    private var maxPwdLength: Int = 0

    private var errorTimes = 0
    /**
     * Set by performUnlock; the capture callback reads it to decide whether to keep the photo.
     */
    private var closed = false
    /**
     * Only onAttachedToWindow clears this, so at most one photo is started per attach.
     */
    private var pendingCapture = false
    private var captureCount = 0
    /**
     * Length of the previously checked entry, so the same full-length entry checked twice counts
     * as one failure.
     */
    private var lastPwdLength = 0

    init {
        initTheme(context)
    }

    override fun onAttemptFailed() {
        super.onAttemptFailed()
        captureCount++
        if (LockPrefs.isInvaderProtectionActive(context) && !pendingCapture) {
            val count = captureCount
            // Example: with a threshold of 3, the third failed attempt takes a photo and captureCount
            // restarts at 0.
            if (count >= LockPrefs.getInvaderSafeNumFlag(context)) {
                pendingCapture = true
                captureCount = 0
                val path = IntruderPhotos.newPhotoPath(context)
                val camera = IntruderPhotos.createCapturer(context)
                // The callback reads closed when the capture finishes, not when it starts.
                camera.setCallback {
                    if (closed) {
                        // 已解锁：删除不想要的抓拍
                        IntruderPhotos.deleteFile(path)
                    } else {
                        // 未解锁：记录入侵事件
                        recordIntruderEvent(path)
                    }
                }
                camera.capture(path)
            }
        }
    }

    override fun performUnlock() {
        super.performUnlock()
        closed = true
        onLockHidden()
    }

    protected open fun addOverView(): Boolean {
        return if (hasTheme) {
            SettingsStore.isRandomBoard(context)
        } else {
            SettingsStore.isRandomBoard(context)
        }
    }

    protected fun checkPwd(pwd: String): Boolean {
        val ok = LockPrefs.checkPassword(context, pwd, savePwd)
        if (ok) {
            // Saves the length to storage, but the field stays 0 here because it is only read in
            // the constructor.
            if (maxPwdLength == 0) {
                LockPrefs.setNumberPasswordLength(context, pwd.length)
            }
            // 延迟 200ms 后释放锁视图
            postDelayed(Runnable { performUnlock() }, 200)
            return true
        }
        if (maxPwdLength == 0) return false
        // A full-length wrong entry runs onAttemptFailed, which advances captureCount toward the
        // intruder-capture threshold.
        if (maxPwdLength == pwd.length) {
            onAttemptFailed()
        }
        if (errorTimes >= MAX_FAIL) return false
        val newLen = pwd.length
        // Example with length 4: "123" sets lastPwdLength to 3, then a wrong "1234" counts once;
        // checking "1234" again finds 4 not above 4 and adds nothing.
        if (newLen == maxPwdLength && newLen > lastPwdLength) {
            errorTimes++
        }
        lastPwdLength = newLen
        // The fourth counted failure calls verifyOwnPackage; the fifth stores the time and calls
        // onUnlockFailed, after which the early return above skips all counting.
        when (errorTimes) {
            MAX_FAIL -> {
                LockPrefs.setInputPwdErrorTime(context, System.currentTimeMillis())
                onUnlockFailed()
            }
            4 -> {
                verifyOwnPackage()
            }
        }
        return false
    }

    /**
     * force ignores the isTactileFeedback setting.
     */
    protected open fun vibrate(force: Boolean = false) {
        if (!force && !isTactileFeedback) return
        vibrator?.vibrate(VIBRATE_PATTERN)
    }

    protected val pwdHint: String get() {
        val hint = LockPrefs.getNumberPasswordHint(context)
        return if (hint.isEmpty()) "" else hint
    }

    override fun onFingerprintFailed() {
        super.onFingerprintFailed()
        // Each failed fingerprint also counts toward the capture threshold and as one failed attempt.
        onAttemptFailed()
        // Unlike checkPwd, every failed fingerprint counts here, with no length check.
        if (errorTimes >= MAX_FAIL) return
        errorTimes++
        when (errorTimes) {
            MAX_FAIL -> {
                LockPrefs.setInputPwdErrorTime(context, System.currentTimeMillis())
                onUnlockFailed()
            }
            4 -> {
                verifyOwnPackage()
            }
        }
    }

    private fun initTheme(context: Context) {
        maxPwdLength = LockPrefs.getNumberPasswordLength(context)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        errorTimes = 0
        closed = false
        pendingCapture = false
        captureCount = 0
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        errorTimes = 0
    }

    override fun onLockHidden() {
        super.onLockHidden()
        // Clears the stored failure time once the lock is hidden.
        LockPrefs.setInputPwdErrorTime(context, 0L)
    }

    protected fun updateHintVisibility(view: TextView, pwd: String = "") {
        // The hint shows only when the keypad is shown, the hint text is non-empty and nothing has
        // been typed.
        val show = hasPwdBoard && view.text.isNotEmpty() && pwd.isEmpty()
        view.visibility = if (show) VISIBLE else GONE
    }

    private fun recordIntruderEvent(path: String) {
        val event = MediaItem()
        event.path = path
        event.pkg = lockPkg
        event.isRead = false
        event.time = System.currentTimeMillis()
        IntruderStore.save(event)
    }

    /**
     * Children at index 9 and 11 get the fixed codes 10 and 11, and index 11 also gets a
     * long-press that calls fadeOutAll on pwdView. Unshuffled, indices 0 to 8 show 1 to 9 and
     * index 10 shows 0. Shuffled, indices 0 to 8 take numList[0..8] and index 10 takes numList[9].
     * Children that are not BBButton are skipped but still use up an index.
     */
    protected open fun setupNumBoard(
        resources: Resources? = null,
        boardView: ViewGroup,
        pwdView: BPView,
        skin: Boolean = false
    ) {
        val numList = ArrayList<Int>()
        for (i in 0..9) numList.add(i)

        val invert = addOverView()
        if (invert) {
            // 打乱数字顺序
            Collections.shuffle(numList)
        }

        val childCount = boardView.childCount
        for (idx in 0 until childCount) {
            val btn = boardView.getChildAt(idx) as? BBButton ?: continue
            when (idx) {
                9 -> btn.number = 10
                10 -> btn.number = if (invert) numList[9] else numList[0]
                11 -> {
                    btn.number = 11
                    btn.setOnLongClickListener(PwdLongClickListener(pwdView))
                }
                else -> btn.number = if (invert) numList[idx] else numList[idx + 1]
            }
            btn.setOnClickListener(this)

            // With resources, images come from the built-in set when skin is true, or else from
            // themePkg. Without resources, each button gets a tinted background bitmap.
            if (resources != null) {
                if (skin) {
                    btn.setImageDrawable(ThemeHelper.getBuiltinNumDrawable(resources, btn.number))
                } else {
                    btn.setImageDrawable(ThemeHelper.getNumButtonDrawable(resources, btn.number, themePkg))
                }
            } else {
                btn.bgBitmap = SettingsStore.loadTintedIcon(context)
            }
        }
    }

    /**
     * Always shuffles and uses the same index mapping as the shuffled case of setupNumBoard. It
     * sets no listeners, so any set before are kept.
     */
    protected open fun randomNumBoard(resources: Resources? = null, boardView: ViewGroup) {
        val numList = ArrayList<Int>()
        for (i in 0..9) numList.add(i)
        Collections.shuffle(numList)
        val childCount = boardView.childCount
        for (idx in 0 until childCount) {
            val btn = boardView.getChildAt(idx) as? BBButton ?: continue
            when (idx) {
                9 -> btn.number = 10
                10 -> btn.number = numList[9]
                11 -> btn.number = 11
                else -> btn.number = numList[idx]
            }
            if (resources != null) {
                btn.setImageDrawable(ThemeHelper.getNumButtonDrawable(resources, btn.number, themePkg))
            } else {
                // Without resources, only a redraw is requested so the button shows its new
                // number.
                btn.invalidate()
            }
        }
    }

    /**
     * Copies each margin that is not -1 into the view's padding on that side; any exception is
     * ignored.
     */
    protected open fun applyMargins(view: View, lp: ViewGroup.MarginLayoutParams) {
        try {
            if (lp.leftMargin != -1) view.setPaddingFast(left = lp.leftMargin)
            if (lp.topMargin != -1) view.setPaddingFast(top = lp.topMargin)
            if (lp.rightMargin != -1) view.setPaddingFast(right = lp.rightMargin)
            if (lp.bottomMargin != -1) view.setPaddingFast(bottom = lp.bottomMargin)
        } catch (_: Throwable) {
        }
    }

    /**
     * Every keypad button gets this listener in setupNumBoard; here it does nothing.
     */
    override fun onClick(v: View) {
    }

    private class PwdLongClickListener(private val mPwdView: BPView) : View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            mPwdView.fadeOutAll()
            return true
        }
    }
}
