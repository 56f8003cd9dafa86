/*
 * Records a new unlock pattern in two passes: the first drawing is kept in patternBuffer and the
 * second must match it. On a match the pattern is saved through PatternStore, the pattern lock
 * setting is turned on, an update broadcast goes out, and the activity finishes with RESULT_OK for
 * a caller that used a Launcher method. All checks run in onPatternStart, the PatternListener
 * callback registered on the pattern view.
 */
package com.elnonor.applock.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.android.extensions.ActivityUtils
import app.android.extensions.ObjectUtils
import app.android.extensions.setBackgroundCompat
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.kernel.lock.IntPair
import com.elnonor.applock.kernel.lock.PPView
import com.elnonor.applock.kernel.lock.PatternStore
import com.elnonor.applock.kernel.lock.PatternView3
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.ThemeHelper

class RHActivity : AiActivity(), PatternView3.PatternListener {

    /**
     * Holds the first accepted pattern. When it is empty the next pattern is the first pass, and
     * when it is filled the next pattern is the confirmation.
     */
    private val patternBuffer = ArrayList<IntPair>()

    companion object Launcher {
        // The caller receives RESULT_OK only when a pattern has been confirmed and saved.
        fun startForResult(act: Activity, requestCode: Int) {
            (act as? AiActivity)?.stopAppService()
            val intent = Intent(act, RHActivity::class.java)
            act.startActivityForResult(intent, requestCode)
        }

        @Suppress("Deprecation")
        fun startForResultFromFragment(ctx: Context, fragment: Fragment, requestCode: Int) {
            (ctx as? AiActivity)?.stopAppService()
            val intent = Intent(ctx, RHActivity::class.java)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pattern_setup)
        ActivityUtils.setImmersiveStatusBar(this)
        setupPatternView()
        setupState()
    }

    override fun onResume() {
        ActivityUtils.setPortrait(this)
        super.onResume()
    }

    private fun setupState() {
    }

    private fun setupPatternView() {
        ObjectUtils.tryCatch(this) {
            val defaultBackground = ThemeHelper.getDefaultBackground(this)

            findViewById<ConstraintLayout>(ViewIds.container).setBackgroundCompat(defaultBackground)
        }

        findViewById<PPView>(ViewIds.patternView).listener = this

        // 返回按钮
        findViewById<ImageButton>(ViewIds.btnBack).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onPatternStart(pattern: List<IntPair>) {
        if (patternBuffer.isEmpty()) {
            // A first pass with fewer than 4 cells is rejected: the view switches to display mode
            // 1, the hint is formatted with the minimum of 4, and the buffer stays empty so the
            // user starts over.
            if (pattern.size < 4) {
                findViewById<PPView>(ViewIds.patternView).setDisplayMode(1)
                findViewById<TextView>(ViewIds.tvHint).text = getString(R.string.pattern_too_short, 4)
                findViewById<PPView>(ViewIds.patternView).postClearPattern()
                return
            }

            // An accepted first pass is cleared from the view after 300 ms and copied into the
            // buffer for the confirmation step.
            findViewById<PPView>(ViewIds.patternView).postClearPattern(300L)
            findViewById<TextView>(ViewIds.tvHint).setText(R.string.draw_pattern_again)
            patternBuffer.addAll(pattern)
            return
        }

        // List equality compares elements in order using IntPair equality, so the same cells drawn
        // in a different order do not match.
        if (patternBuffer == pattern) {
            PatternStore.save(this, pattern)
            SettingsStore.setPatternLock(this, true)
            BroadcastSender.sendPasswordUpdate()
            ActivityUtils.showToast(this, R.string.pattern_changed)
            setResult(Activity.RESULT_OK)
            finishWithTransition()
            return
        }

        // After a mismatch the buffer is kept, so the next drawing is compared again against the
        // first pattern instead of starting over.
        findViewById<PPView>(ViewIds.patternView).setDisplayMode(1)
        findViewById<TextView>(ViewIds.tvHint).setText(R.string.pattern_mismatch)
        findViewById<PPView>(ViewIds.patternView).postClearPattern()
    }

    override fun onPatternCellAdded(pattern: List<IntPair>) {
    }

    override fun onPatternDetected() {
    }

    override fun onPatternReset() {
        findViewById<TextView>(ViewIds.tvHint).text = getString(R.string.release_when_done)
    }
}
