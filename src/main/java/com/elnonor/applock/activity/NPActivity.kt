/*
 * Sets a numeric password in two steps, with the digits entered on a custom number pad of BBButton
 * children. The first entry is held in firstPassword, and the second must match it before anything
 * is saved. A match stores the number password, turns pattern lock off, broadcasts the update and
 * returns RESULT_OK to the fragment that launched the screen.
 */
package com.elnonor.applock.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.android.extensions.setBackgroundCompat
import app.android.extensions.setImmersiveStatusBar
import app.android.extensions.setPortrait
import app.android.extensions.showToast
import app.android.extensions.tryCatch
import com.elnonor.applock.R
import com.elnonor.applock.kernel.lock.BBButton
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.ThemeHelper

class NPActivity : AiActivity(), View.OnClickListener {

    companion object {
        /**
         * Starting the activity from the fragment sends the result to that fragment's
         * onActivityResult. If the context is an AiActivity, its app service is stopped first.
         */
        fun launch(ctx: Context, fragment: Fragment, requestCode: Int) {
            if (ctx is AiActivity) {
                ctx.stopAppService()
            }
            fragment.startActivityForResult(Intent(ctx, NPActivity::class.java), requestCode)
        }
    }

    /**
     * Empty means the screen is waiting for the first entry. Once it is filled, the next save is
     * treated as the confirmation.
     */
    private var firstPassword = ""

    private fun initExtras() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_npsetup)
        setImmersiveStatusBar()
        setupListeners()
        setupNumberPad()
        initExtras()
    }

    override fun onResume() {
        // Portrait orientation is forced on every resume, before super.onResume.
        setPortrait()
        super.onResume()
    }

    private fun setupListeners() {
        // Any failure while applying the theme background goes through tryCatch, so it does not
        // stop the rest of the setup.
        tryCatch {
            findViewById<ConstraintLayout>(R.id.container)
                .setBackgroundCompat(ThemeHelper.getDefaultBackground(this@NPActivity))
        }
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    onBackPressed()
                }
            }
        )
        findViewById<TextView>(R.id.flSave).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    savePassword()
                }
            }
        )
    }

    /**
     * The first non-empty entry is stored, the field is cleared and the hint switches to a
     * confirmation prompt. An empty first entry only shows a toast.
     */
    private fun savePassword() {
        val password = findViewById<EditText>(R.id.etPassword).text.toString()
        if (firstPassword.isEmpty()) {
            if (password.isEmpty()) {
                showToast(R.string.toast_password_empty)
            } else {
                firstPassword = password
                findViewById<EditText>(R.id.etPassword).setText("")
                findViewById<EditText>(R.id.etPassword).setHint(R.string.again_confirm_password)
            }
        } else if (firstPassword != password) {
            showToast(R.string.toast_password_error)
            findViewById<EditText>(R.id.etPassword).setText("")
        } else {
            // The number password is saved and pattern lock is turned off. Then the update is
            // broadcast, RESULT_OK is set and the screen closes.
            LockPrefs.setNumberPassword(this, firstPassword)
            SettingsStore.setPatternLock(this, false)
            showToast(R.string.toast_password_correct)
            BroadcastSender.sendPasswordUpdate()
            setResult(Activity.RESULT_OK)
            finishWithTransition()
        }
    }

    /**
     * Maps the grid children by position like a phone pad. Children 0–8 get digits 1–9 through
     * keys[i + 1]. Child 9 gets code 10 (back), child 10 gets digit 0 and child 11 gets code 11
     * (delete). Children that are not BBButton are skipped.
     */
    private fun setupNumberPad() {
        val inNumMainView = findViewById<View>(R.id.inNumMainView)
        val keys = ArrayList<Int>()
        for (i in 0..9) {
            keys.add(i)
        }
        for (i in 0 until (inNumMainView as ViewGroup).childCount) {
            inNumMainView.getChildAt(i)?.let { child ->
                if (child is BBButton) {
                    when (i) {
                        9 -> child.number = 10
                        10 -> child.number = keys[0]
                        11 -> {
                            child.number = 11
                            // A long press on the delete key clears the whole entry at once.
                            child.setOnLongClickListener(object : View.OnLongClickListener {
                                override fun onLongClick(v: View): Boolean {
                                    findViewById<EditText>(R.id.etPassword).setText("")
                                    return true
                                }
                            })
                        }
                        else -> child.number = keys[i + 1]
                    }
                    child.setOnClickListener(this)
                    // Every key uses the same tinted icon, loaded with -1, as its background
                    // bitmap.
                    child.bgBitmap = SettingsStore.loadTintedIcon(this, -1)
                }
            }
        }
    }

    /**
     * Dispatches on the number stored in the button, not on its position. 10 acts as back, 11
     * removes the last character, and any other number is appended as a digit.
     */
    override fun onClick(v: View) {
        if (v is BBButton) {
            when (v.number) {
                10 -> onBackPressed()
                11 -> {
                    val passwordEt = findViewById<EditText>(R.id.etPassword)
                    if (passwordEt.text.isNotEmpty()) {
                        // Cuts off only the last character. For example, "1234" becomes "123". The
                        // isNotEmpty check keeps substring from being called on an empty string.
                        val passwordText = findViewById<EditText>(R.id.etPassword).text.toString()
                        findViewById<EditText>(R.id.etPassword).setText(
                            passwordText.substring(0, passwordText.length - 1)
                        )
                    }
                }
                else -> findViewById<EditText>(R.id.etPassword).append(v.number.toString())
            }
        }
    }
}
