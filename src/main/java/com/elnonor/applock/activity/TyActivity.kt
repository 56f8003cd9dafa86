/*
 * Previews one SkinItem and applies it as the current theme. The item is passed through AsuraApp's
 * temp store, not through the intent; loadThemeFromIntent takes it back out and setupThemeView
 * builds a keypad view for it in preview mode. Pressing apply either saves straight away or first
 * opens TkActivity with request code 1000, and saves only when that returns RESULT_OK. Saving
 * writes the theme settings through ThemeHelper and SettingsStore, broadcasts the change and
 * finishes with RESULT_OK.
 */
package com.elnonor.applock.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.android.extensions.getPixelSize
import app.android.extensions.setImmersiveStatusBar
import app.android.extensions.setPortrait
import app.android.extensions.setTranslucentNavigation
import app.device.DisplayUtils
import com.elnonor.applock.AsuraApp
import com.elnonor.applock.R
import com.elnonor.applock.kernel.lock.LockViewFactory
import com.elnonor.applock.kernel.lo.lockscreen.BaseKeypadView
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.ThemeHelper
import com.elnonor.applock.util.leaveContextSafety
import com.elnonor.applock.ydin.skin.SkinItem
import kotlinx.android.synthetic.main.activity_theme.*

class TyActivity : AiActivity() {
    companion object Launcher {
        /**
         * The caller's resultMode goes into EXTRA_BOOL_VALUE, which the preview reads as
         * requiresConfirm and uses to decide whether confirmation comes before saving.
         */
        fun startFromFragment(ctx: Context, fragment: Fragment, requestCode: Int, theme: SkinItem, resultMode: Boolean) {
            AsuraApp.instance().putTemp("EXTRA_VALUE", theme)
            ctx.leaveContextSafety()
            val intent = Intent(ctx, TyActivity::class.java)
            intent.putExtra("EXTRA_BOOL_VALUE", resultMode)
            fragment.startActivityForResult(intent, requestCode)
        }

        fun startFromActivity(act: Activity, requestCode: Int, theme: SkinItem, resultMode: Boolean) {
            AsuraApp.instance().putTemp("EXTRA_VALUE", theme)
            act.leaveContextSafety()
            val intent = Intent(act, TyActivity::class.java)
            intent.putExtra("EXTRA_BOOL_VALUE", resultMode)
            act.startActivityForResult(intent, requestCode)
        }
    }

    private var theme = SkinItem()
    private var requiresConfirm = false

    private var currentView: BaseKeypadView? = null

    /**
     * The current-theme JSON that the preview replaced; put back when the screen closes without
     * saving, and null once the theme is saved.
     */
    private var previousThemeJson: String? = null


    private fun saveThemeAndFinish() {
        previousThemeJson = null
        // Every branch saves the package name and sets dark theme to true. They differ only in the
        // background data that is stored.
        when (theme.packageName) {
            "com.elnonor.applock" -> {
                ThemeHelper.saveNowTheme(this, theme.packageName)
                ThemeHelper.saveNowThemeJson(this, "")
                ThemeHelper.setDarkTheme(this, true)
            }

            else -> {
                // Wall themes store both backgrounds joined by a pipe. For example, "a.jpg" and
                // "b.jpg" give "a.jpg|b.jpg". The theme is also marked as downloaded.
                if (ThemeHelper.isQunyWallTheme(theme.packageName)){
                    ThemeHelper.saveNowTheme(this, theme.packageName)
                    ThemeHelper.saveNowThemeJson(this,"${theme.defaultBackground}|${theme.landscapeBackground}")
                    ThemeHelper.setDarkTheme(this, true)
                    ThemeHelper.setThemeDownloaded(this,theme.packageName, true)
                } else {
                    ThemeHelper.saveNowTheme(this, theme.packageName)
                    ThemeHelper.setDarkTheme(this, true)
                    ThemeHelper.saveNowThemeJson(this,"")
                    // Other themes clear the JSON and both stored paths, the false and the true
                    // variant.
                    SettingsStore.savePath(this,"",false)
                    SettingsStore.savePath(this,"",true)
                }

            }
        }
        BroadcastSender.sendThemeChangedSuccess()

        // RESULT_OK is set on every save path. A cancelled confirmation finishes without setting a
        // result.
        setResult(Activity.RESULT_OK)
        finishWithTransition()
    }

    private fun applyTheme() {
        // The button stays disabled from here on, so a second tap cannot start a second save or
        // confirmation. Every later path ends in a finish.
        tvApply.isEnabled = false

        if (requiresConfirm)
            TkActivity.start(this, 1000, theme.packageName)
        else
            saveThemeAndFinish()

    }


    private fun setupBackButton() {
        // The back button is placed below the status bar drawn over the content. For example, a 24
        // px status bar plus a 16 px gap gives a 40 px top margin.
        val topMargin = DisplayUtils.getStatusBarHeight(this) + getPixelSize(R.dimen.default_gap)
        (btnBack.layoutParams as FrameLayout.LayoutParams).topMargin = topMargin
        btnBack.setOnClickListener {
            onBackPressed()
        }
    }

    private fun setupThemeView() {
        val view = LockViewFactory.newInstance(this, theme.packageName, R.drawable.ic_default_app)
        container.addView(view)
        view.enablePreviewMode()
        currentView = view

        tvApply.setOnClickListener {
            applyTheme()
        }
    }

    private fun loadThemeFromIntent() {
        // takeTemp reads the item stored by the launcher. When nothing is stored, an empty
        // SkinItem is used.
        theme = AsuraApp.instance().takeTemp<SkinItem>("EXTRA_VALUE") ?: SkinItem()

        requiresConfirm = intent.getBooleanExtra("EXTRA_BOOL_VALUE", false)
        // The current-theme JSON is written here, before the user applies anything, so the preview
        // reads it. Image themes get "default|landscape" and other themes get an empty string.
        previousThemeJson = ThemeHelper.getNowThemeJson(this)
        if (theme.image)
            ThemeHelper.saveNowThemeJson(this,"${theme.defaultBackground}|${theme.landscapeBackground}")
        else
            ThemeHelper.saveNowThemeJson(this,"")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTranslucentNavigation()
        setContentView(R.layout.activity_theme)
        setImmersiveStatusBar()


        loadThemeFromIntent()
        // loadThemeFromIntent must run first, because setupThemeView builds the preview from
        // theme.packageName.
        setupBackButton()
        setupThemeView()
    }

    override fun onResume() {
        setPortrait()
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        currentView?.onBoardShown()
    }

    override fun onResumed() {
        super.onResumed()
        currentView?.onBoardHidden()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving without applying, by back or a cancelled confirmation, restores the JSON.
        if (isFinishing) previousThemeJson?.let { ThemeHelper.saveNowThemeJson(this, it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Request code 1000 is the one applyTheme uses for TkActivity. RESULT_OK saves the
            // theme; any other result finishes without saving. Other request codes are ignored.
            1000 -> {
                if (resultCode == Activity.RESULT_OK)
                    saveThemeAndFinish()
                else finishWithTransition()
            }
        }

    }
}
