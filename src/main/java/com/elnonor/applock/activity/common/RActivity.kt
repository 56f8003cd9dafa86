/*
 * Receives images, videos or other files shared to the app through send intents and hands them to
 * the transfer screens. After the first resume it checks the intent action, the agree-to-use and
 * privacy flags, and storage permission. If permission is missing, it reveals the prompt layout
 * and waits for the allow button, the permission callback or the settings result before
 * dispatching. Each dispatch path wraps the resolved items in a MediaTransfer, starts MTActivity
 * for images or videos or FTActivity for other files, and then finishes itself.
 */
package com.elnonor.applock.activity.common

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.device.IntentUtils
import app.device.PermissionHelper
import com.elnonor.applock.R
import com.elnonor.applock.activity.FTActivity
import com.elnonor.applock.activity.MTActivity
import com.elnonor.applock.activity.TActivity
import com.elnonor.applock.kernel.album.MediaItem
import com.elnonor.applock.kernel.album.MediaTransfer
import com.elnonor.applock.kernel.hidden.HideFile
import com.elnonor.applock.kernel.media.MediaFileUtils
import com.elnonor.applock.kernel.media.UriResolver
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.DialogHelper
import com.elnonor.applock.util.FlagStore
import com.elnonor.applock.util.PermissionPrefs

class RActivity : AiActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_shared)
        setupToolbar()
        setupAllowButton()
    }

    /**
     * Routes on the intent action, and other actions do nothing here. Any Throwable from resolving
     * or starting is printed and swallowed, so in that case the activity stays open instead of
     * finishing.
     */
    private fun dispatchShareIntent() {
        val intent = intent
        val action = intent.action ?: ""
        try {
            when (action) {
                Intent.ACTION_SEND -> {
                    handleSingleShare()
                }
                Intent.ACTION_SEND_MULTIPLE -> {
                    handleMultipleShare()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    @Suppress("DEPRECATION")
    private fun handleSingleShare() {
        val intent = intent
        val mimeType = intent.type ?: ""
        val sharedUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        // Both a MIME type and an EXTRA_STREAM Uri are required; a share missing either just
        // closes the screen.
        if (mimeType.isEmpty() || sharedUri == null) {
            finishWithTransition()
            return
        }

        // This is a substring match, so "image/png" or "video/mp4" take the media path while
        // "application/pdf" falls to the file path.
        if (mimeType.contains("image") || mimeType.contains("video")) {
            val mediaItem = UriResolver.resolve(this, sharedUri, mimeType)
            if (mediaItem == null) {
                finishWithTransition()
                return
            }
            // create transfer and dispatch to MTActivity
            val items = arrayListOf(mediaItem)
            val transfer = MediaTransfer.get()
                .enqueueMediaHide(mediaItem.name2, items)
            MTActivity.startWithItem(this, transfer, true)
            finishWithTransition()
        } else {
            val fileInfo = MediaFileUtils.resolveFileInfo(this, sharedUri, mimeType)
            // Openability is judged on the MIME type resolved for the file, not the one on the
            // intent, while the category below still comes from the intent type.
            if (fileInfo == null || !MediaFileUtils.isOpenableType(fileInfo.mimeType)) {
                finishWithTransition()
                return
            }

            // create transfer and dispatch to FTActivity
            val fileInfos = arrayListOf(fileInfo)
            val fileType = MediaFileUtils.getTypeCategory(mimeType)
            val transfer = MediaTransfer.get()
                .enqueueFileHide(fileInfos, fileType)
            FTActivity.launch(this, transfer, true)
            finishWithTransition()
        }
    }

    @Suppress("DEPRECATION")
    private fun handleMultipleShare() {
        val intent = intent
        val mimeType = intent.type ?: ""
        // A missing stream list returns the Unit result of finishWithTransition, which closes the
        // screen and ends the method in one expression.
        val sharedUris: ArrayList<Uri> = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                ?: return finishWithTransition()
        if (mimeType.isEmpty() || sharedUris.isEmpty()) {
            finishWithTransition()
            return
        }

        if (mimeType.contains("image") || mimeType.contains("video")) {
            // Unlike the single share, the transfer below is enqueued with an empty name, since no
            // single item supplies one.
            val items: List<MediaItem> = UriResolver.resolveAll(this, sharedUris, mimeType)
            if (items.isEmpty()) {
                finishWithTransition()
                return
            }
            // create transfer and dispatch to MTActivity
            val transfer = MediaTransfer.get()
                .enqueueMediaHide("", items)
            MTActivity.startWithItem(this, transfer, true)
            finishWithTransition()
        } else {
            // The intent's MIME type is checked here before any Uri is resolved, so one
            // non-openable type rejects the whole batch.
            if (!MediaFileUtils.isOpenableType(mimeType)) {
                finishWithTransition()
                return
            }
            val fileInfos: List<HideFile> = MediaFileUtils.resolveFileInfos(this, ArrayList<Uri?>(sharedUris), mimeType)
            if (fileInfos.isEmpty()) {
                finishWithTransition()
                return
            }

            // create transfer and dispatch to FTActivity
            val fileType = MediaFileUtils.getTypeCategory(mimeType)
            val transfer = MediaTransfer.get()
                .enqueueFileHide(fileInfos, fileType)
            FTActivity.launch(this, transfer, true)
            finishWithTransition()
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        this.setSupportActionBar(toolbar)
        // The navigation arrow behaves like the system back action.
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupAllowButton() {
        val allowButton = findViewById<TextView>(R.id.tvAllow)
        allowButton.setOnClickListener {
            // When stored permission flag 101 is set but overlay drawing is not allowed, a dialog
            // sends the user to the app settings with request code 10, which brings the result
            // back to onActivityResult. Otherwise the base class storage permission request runs.
            if (PermissionPrefs.hasPermission(this, 101) &&
                    !PermissionHelper.canDrawOverlays(this)) {
                DialogHelper.showVaultPermissionDialog(this, this.supportFragmentManager) {
                    // This runs only from the dialog's callback and stops the app service before
                    // the settings screen opens.
                    stopAppService()
                    IntentUtils.openAppSettings(this, 10)
                }
            } else {
                checkStoragePermission()
            }
        }
    }

    override fun onFirstResume() {
        super.onFirstResume()
        checkShareIntentAccess()
    }

    private fun checkShareIntentAccess() {
        val intent = intent
        val action = intent.action?:""
        // Anything other than a single or multiple send closes the screen immediately.
        if (action != Intent.ACTION_SEND
                && action != Intent.ACTION_SEND_MULTIPLE) {
            finishWithTransition()
            return
        }
        if (!FlagStore.isAgreeToUse(this)
                || !FlagStore.isPrivacyAccepted(this)) {
            // Without both FlagStore flags, TActivity is started with the tag "into_media_na" and
            // this screen closes without dispatching.
            TActivity.startWithSource(this, "into_media_na")
            finishWithTransition()
            return
        }

        if (PermissionHelper.hasStoragePermission(this)) {
            dispatchShareIntent()
        } else {
            // When storage permission is missing, the content layout holding the allow button is
            // shown, and dispatch waits for a later grant.
            val contentView = findViewById<CoordinatorLayout>(R.id.contentView)
            contentView.visibility = View.VISIBLE
        }
    }

    override fun onStoragePermissionGranted() {
        super.onStoragePermissionGranted()
        // A grant from the permission request started by the allow button goes straight to
        // dispatch.
        dispatchShareIntent()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Request code 10 matches the settings launch in setupAllowButton; coming back without
            // storage permission leaves the prompt visible.
            10 -> {
                if (PermissionHelper.hasStoragePermission(this)) {
                    dispatchShareIntent()
                }
            }
        }
    }
}
