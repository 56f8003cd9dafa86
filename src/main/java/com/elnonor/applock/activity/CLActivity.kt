/*
 * Runs first-time setup in three stages: drawing a pattern, confirming it, then agreeing to a
 * privacy notice. onPatternStart drives the moves between stages. firstPattern holds the first
 * drawing until a matching second one is saved through PatternStore. setStage switches which views
 * are visible, and back steps down one stage. Agreeing stores the consent flags, stops the app
 * service, starts MaActivity and LbService, and closes this screen.
 */
package com.elnonor.applock.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IntRange
import androidx.constraintlayout.widget.ConstraintLayout
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.kernel.lock.PatternView3
import com.elnonor.applock.kernel.lock.IntPair
import com.elnonor.applock.kernel.lock.PPView
import com.elnonor.applock.kernel.lock.PatternStore
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.service.LbService
import com.elnonor.applock.util.FlagStore
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.ThemeHelper
import app.android.extensions.ActivityUtils
import app.android.extensions.ContextUtils
import android.net.Uri
import app.android.extensions.setBackgroundCompat

class CLActivity : AiActivity(), PatternView3.PatternListener {

    companion object Launcher {
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, CLActivity::class.java))
        }
    }

    // Consumes touches so they don't pass through the privacy panel
    object TouchBlocker : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Returning true for every event, ACTION_DOWN included, means no later event of the
            // gesture reaches the views below the panel.
            return true
        }
    }

    /**
     * Holds the pattern drawn in stage 1. When it is empty, the next finished pattern is treated
     * as a first entry. When it has cells, the next one is compared against it.
     */
    private val firstPattern = ArrayList<IntPair>()
    /**
     * Stage 1 is drawing, stage 2 is confirming and stage 3 shows the privacy panel.
     */
    @IntRange(from = 1, to = 3)
    private var stage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_lock)
        ActivityUtils.setupWindow(this)
        setupPrivacy()
    }

    override fun onResume() {
        ActivityUtils.refreshWindow(this)
        super.onResume()
    }

    override fun onStop() {
        // The service is stopped on stop only when the base activity's accPicking flag is set at
        // that moment.
        if (accPicking.get()) {
            stopAppService()
        }
        super.onStop()
    }

    private fun resetPattern() {
        findViewById<PPView>(ViewIds.patternView).clearPatternSoon()
    }

    private fun setupPrivacy() {
        findViewById<ConstraintLayout>(ViewIds.container).setBackgroundCompat(ThemeHelper.getDefaultBackground(this))

        findViewById<PPView>(ViewIds.patternView).listener = this
        // R.string.privacy_msg
        val target: String = getString(R.string.privacy_msg)
        // R.string.user_agreement_title
        val targetPrivacy: String = getString(R.string.user_agreement_title)
        // indexOf is case-sensitive here, so the message must contain the title exactly. For
        // example, a target of "Read the Terms" and a title of "Terms" give start 9 and end 14. If
        // the title is absent, start is -1.
        val len: Int = targetPrivacy.length
        val start: Int = target.indexOf(targetPrivacy, 0, false)
        val end: Int = start + len
        val spanString: SpannableString = SpannableString(target)
        // The same range receives the colour, bold and click spans, so the title looks and acts as
        // one link.
        spanString.setSpan(
            ForegroundColorSpan(ContextUtils.getColorCompat(this, R.color.hint_normal)),
            start,
            end,
            33,
        )
        spanString.setSpan(StyleSpan(Typeface.BOLD), start, end, 33)
        val privacyClick: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://privacy.example/policy",
                ))) }
            }

            // super is not called, so the paint keeps the ForegroundColorSpan colour instead of
            // the link colour and only gains the underline.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = true
            }
        }
        spanString.setSpan(privacyClick, start, end, 33)
        findViewById<TextView>(ViewIds.tvPrivacy).setText(spanString)
        // Without LinkMovementMethod the ClickableSpan never receives taps. A highlight colour of
        // 0 keeps the pressed link from getting a visible background.
        findViewById<TextView>(ViewIds.tvPrivacy).setMovementMethod(LinkMovementMethod.getInstance())
        findViewById<TextView>(ViewIds.tvPrivacy).setHighlightColor(0)
        findViewById<TextView>(ViewIds.tvAgree).setOnClickListener { view ->
            FlagStore.setAgreeToUse(this, true)
            onPrivacyAgreed()
        }
        // The blocker on the panel keeps touches from reaching the pattern view beneath it while
        // stage 3 is shown.
        findViewById<LinearLayout>(ViewIds.flPrivacy).setOnTouchListener(CLActivity.TouchBlocker)
    }


    private fun onPrivacyAgreed() {
        // The agree button stores setAgreeToUse first, and this method then stores
        // setPrivacyAccepted. Both flags are written before the main screen and LbService are
        // started, and the activity closes last.
        FlagStore.setPrivacyAccepted(this, true)
        stopAppService()
        MaActivity.launch(this)
        LbService.start(this)
        finishWithTransition()
    }

    /**
     * Stages 1 and 2 show the hint and the bottom area and hide the logo, app name and privacy
     * panel. Stage 3 reverses this, and it makes flBottom INVISIBLE rather than GONE, so the
     * layout keeps its space. Only stage 1 clears firstPattern. Stepping back from 2 to 1
     * therefore starts the entry over, while entering stage 2 keeps the first pattern.
     */
    private fun setStage(@IntRange(from = 1, to = 3) stage: Int) {
        this.stage = stage
        if (stage == 1) {
            findViewById<ImageView>(ViewIds.ivLogo).setVisibility(View.GONE)
            findViewById<TextView>(ViewIds.tvAppName).setVisibility(View.GONE)
            findViewById<TextView>(ViewIds.tvHint).setVisibility(View.VISIBLE)
            findViewById<FrameLayout>(ViewIds.flBottom).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(ViewIds.flPrivacy).setVisibility(View.GONE)
            findViewById<TextView>(ViewIds.tvHint).setText(getString(R.string.draw_pattern))
            firstPattern.clear()
            resetPattern()
        } else if (stage == 2) {
            findViewById<ImageView>(ViewIds.ivLogo).setVisibility(View.GONE)
            findViewById<TextView>(ViewIds.tvAppName).setVisibility(View.GONE)
            findViewById<TextView>(ViewIds.tvHint).setVisibility(View.VISIBLE)
            findViewById<FrameLayout>(ViewIds.flBottom).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(ViewIds.flPrivacy).setVisibility(View.GONE)
            findViewById<TextView>(ViewIds.tvHint).setText(getString(R.string.draw_pattern_again))
            resetPattern()
        } else if (stage == 3) {
            findViewById<ImageView>(ViewIds.ivLogo).setVisibility(View.VISIBLE)
            findViewById<TextView>(ViewIds.tvAppName).setVisibility(View.VISIBLE)
            findViewById<TextView>(ViewIds.tvHint).setVisibility(View.GONE)
            findViewById<FrameLayout>(ViewIds.flBottom).setVisibility(View.INVISIBLE)
            findViewById<LinearLayout>(ViewIds.flPrivacy).setVisibility(View.VISIBLE)
            findViewById<TextView>(ViewIds.tvHint).setText(getString(R.string.draw_pattern_again))
        }
    }

    /**
     * Each pattern passed in is handled as a full attempt. For example, a 3-cell first drawing is
     * rejected and the hint shows a minimum of 4. A 5-cell one is stored and leads to stage 2. In
     * stage 2 an equal list is saved and leads to stage 3, and any other list shows a mismatch.
     */
    override fun onPatternStart(pattern: List<IntPair>) {
        if (firstPattern.isEmpty()) {
            // After a too-short drawing, display mode 1 and the hint colour show the error.
            // firstPattern stays empty, so the next attempt is again a first entry.
            if (pattern.size < 4) {
                findViewById<PPView>(ViewIds.patternView).setDisplayMode(1)
                findViewById<TextView>(ViewIds.tvHint).setTextColor(
                    ContextUtils.getColorCompat(this, R.color.hint_error),
                )
                findViewById<TextView>(ViewIds.tvHint).setText(getString(R.string.pattern_too_short, 4))
                findViewById<PPView>(ViewIds.patternView).postClearPattern()
            } else {
                // The accepted drawing stays visible for 300 before it clears, while the hint
                // changes to the confirm prompt.
                findViewById<PPView>(ViewIds.patternView).postClearPattern(300)
                findViewById<TextView>(ViewIds.tvHint).setText(getString(R.string.draw_pattern_again))
                firstPattern.addAll(pattern)
                setStage(2)
            }
        } else if (this.firstPattern == pattern) {
            // The pattern is saved and the pattern lock turned on before the privacy panel
            // appears.
            PatternStore.save(this, pattern)
            SettingsStore.setPatternLock(this, true)
            setStage(3)
        } else {
            // On a mismatch firstPattern is kept, so the user can retry the confirmation without
            // redrawing the first pattern.
            findViewById<PPView>(ViewIds.patternView).setDisplayMode(1)
            findViewById<TextView>(ViewIds.tvHint).setTextColor(
                ContextUtils.getColorCompat(this, R.color.hint_error),
            )
            findViewById<TextView>(ViewIds.tvHint).setText(getString(R.string.pattern_mismatch))
            findViewById<PPView>(ViewIds.patternView).postClearPattern()
        }
    }

    override fun onPatternCellAdded(pattern: List<IntPair>) {
    }

    override fun onPatternReset() {
        // A new touch resets the hint colour and text, which undoes the error styling left by the
        // last attempt.
        findViewById<TextView>(ViewIds.tvHint).setTextColor(
            ContextUtils.getColorCompat(this, R.color.hint_normal),
        )
        findViewById<TextView>(ViewIds.tvHint).setText(getString(R.string.release_when_done))
    }

    override fun onPatternDetected() {
    }

    override fun onBackPressed() {
        // Only stage 1 leaves the activity. Going back from 3 to 2 keeps firstPattern, but the
        // pattern saved in stage 2 stays stored.
        if (stage == 1) {
            super.onBackPressed()
        } else {
            setStage(stage - 1)
        }
    }
}
