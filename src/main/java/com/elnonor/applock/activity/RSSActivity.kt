/*
 * Lets the user enter or edit a security question and answer, prefilled from LockPrefs, and saves
 * them only when both are non-empty. In skip mode, requested through startWithSkipMode, the
 * toolbar is hidden and an underlined skip link closes the screen without saving or setting a
 * result. A successful save stores the question, stores the answer after encodeCharCodes, hides
 * the keyboard and finishes with RESULT_OK.
 */
package com.elnonor.applock.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.android.extensions.ActivityUtils
import app.android.extensions.setBackgroundCompat
import app.io.KeyboardHelper
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.util.ThemeHelper

class RSSActivity : AiActivity(), TextWatcher {

    companion object Launcher {
        fun startWithSkipMode(ctx: Context, skipMode: Boolean) {
            (ctx as? AiActivity)?.stopAppService()
            val intent = Intent(ctx, RSSActivity::class.java)
            // setupViews reads this same key. startForResultFromFragment leaves it out, so that
            // path always gets the default value of false.
            intent.putExtra("EXTRA_BOOL_VALUE", skipMode)
            ctx.startActivity(intent)
        }

        @Suppress("DEPRECATION")
        fun startForResultFromFragment(ctx: Context, fragment: Fragment, requestCode: Int) {
            (ctx as? AiActivity)?.stopAppService()
            val intent = Intent(ctx, RSSActivity::class.java)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Read once from the intent in setupViews. It decides whether the toolbar or the skip link is
     * visible.
     */
    private var skipMode: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security_question)
        setupViews()
        // Fills the fields after setupViews has run, so opening the screen again shows the saved
        // pair ready for editing.
        loadQuestionAnswer()
        ActivityUtils.setPortrait(this)
        ActivityUtils.setImmersiveStatusBar(this)
    }

    override fun onResume() {
        ActivityUtils.setPortrait(this)
        super.onResume()
    }

    private fun closeActivity() {
        finishWithTransition()
    }

    private fun setupViews() {
        findViewById<ConstraintLayout>(ViewIds.container).setBackgroundCompat(ThemeHelper.getDefaultBackground(this))

        skipMode = intent.getBooleanExtra("EXTRA_BOOL_VALUE", false)
        
        findViewById<TextView>(ViewIds.tvQASave).setOnClickListener { saveQuestionAnswer() }
        findViewById<EditText>(ViewIds.etQuestion).addTextChangedListener(this)
        findViewById<EditText>(ViewIds.etAnswer).addTextChangedListener(this)
        
        // INVISIBLE rather than GONE keeps each hidden view's space, so the layout does not shift
        // between the two modes.
        if (skipMode) {
            findViewById<LinearLayout>(ViewIds.llToolbar).visibility = View.INVISIBLE
            findViewById<TextView>(ViewIds.tvSkip).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(ViewIds.llToolbar).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.tvSkip).visibility = View.INVISIBLE
        }
        
        // Assigning flags replaces every paint flag with the underline flag alone, which is why
        // anti-aliasing is turned back on in the next line.
        findViewById<TextView>(ViewIds.tvSkip).paint.flags = (Paint.UNDERLINE_TEXT_FLAG)
        findViewById<TextView>(ViewIds.tvSkip).paint.isAntiAlias = (true)
        // Skip leaves without calling setResult, so a caller waiting for a result gets
        // RESULT_CANCELED.
        findViewById<TextView>(ViewIds.tvSkip).setOnClickListener { closeActivity() }
        
        // 返回按钮
        findViewById<ImageButton>(ViewIds.btnBack).setOnClickListener {
            finishWithTransition()
        }
    }

    private fun loadQuestionAnswer() {
        findViewById<EditText>(ViewIds.etQuestion).setText((LockPrefs.getSafeQuestion(this)))
        // The stored answer is passed through decodeCharCodes before display, the counterpart of
        // the encodeCharCodes call in saveQuestionAnswer. Change the two together.
        findViewById<EditText>(ViewIds.etAnswer).setText((LockPrefs.decodeCharCodes(LockPrefs.getSafeAnswer(this))))
    }

    private fun saveQuestionAnswer() {
        val question = findViewById<EditText>(ViewIds.etQuestion).text.toString()
        val answer = findViewById<EditText>(ViewIds.etAnswer).text.toString()

        // An empty question or answer shows a toast and keeps the screen open, and nothing is
        // written.
        if (question.isEmpty() || answer.isEmpty()) {
            ActivityUtils.showToast(this, R.string.question_required)
            return
        }

        LockPrefs.setSafeQuestion(this, question)
        LockPrefs.setSafeAnswer(this, LockPrefs.encodeCharCodes(answer))

        KeyboardHelper.hideKeyboard(this)
        ActivityUtils.showToast(this, R.string.question_saved)

        findViewById<ImageView>(ViewIds.ivEnvelope).requestFocus()
        findViewById<ImageView>(ViewIds.ivEnvelope).isFocusableInTouchMode = true

        // RESULT_OK is set only here, after both values have been stored.
        setResult(Activity.RESULT_OK)
        finishWithTransition()
    }

    /**
     * Enables the save button only when both fields are non-empty, the same rule that
     * saveQuestionAnswer enforces.
     */
    override fun afterTextChanged(s: Editable) {
        val question = findViewById<EditText>(ViewIds.etQuestion).text.toString()
        val answer = findViewById<EditText>(ViewIds.etAnswer).text.toString()
        findViewById<TextView>(ViewIds.tvQASave).isEnabled = question.isNotEmpty() && answer.isNotEmpty()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // No-op
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // No-op
    }
}
