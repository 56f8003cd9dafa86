/*
 * Shows a non-cancelable dialog that previews one skin item: its name, author and image. It has a
 * close button and a download button that runs a caller-supplied callback before dismissing. The
 * item is not put in the arguments; show writes it to the app's temporary store, and onCreate
 * takes it back under the same key. That makes show the required entry point. The download
 * callback is attached afterwards through setOnDownload on the returned instance.
 */
package com.elnonor.applock.ydin.skin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.elnonor.applock.AsuraApp
import com.elnonor.applock.R
import com.elnonor.applock.util.getSafeContext
import kotlinx.android.synthetic.main.dialog_theme.*
import app.android.extensions.getColorCompat
import app.android.extensions.getPixelSize
import org.nortatec.special.base.sipuli.BaseDialog

class SDDig : BaseDialog() {

    private var theme: SkinItem? = null
    private var onDownload: (() -> Unit)? = null

    companion object {
        fun show(manager: FragmentManager, theme: SkinItem): SDDig {
            // The theme is handed over through the app-wide store, not the arguments bundle
            AsuraApp.instance.putTemp("EXTRA_VALUE", theme)
            return SDDig().also { dig -> dig.show(manager, "") }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
        // This reads the value written by show. If nothing is stored, theme stays null and
        // bindData returns without filling any view.
        theme = AsuraApp.instance.takeTemp<SkinItem>("EXTRA_VALUE")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_theme, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindListeners()
        bindData()
    }

    private fun bindData() {
        val theme = this.theme ?: return
        tvName.text = theme.name
        tvAuthor.text = theme.author
        // The same dp10 pixel size is used as padding on all four sides of the body.
        val dp10 = getSafeContext().getPixelSize(R.dimen.dp10)
        bodyView.setPadding(dp10, dp10, dp10, dp10)
        bodyView.setBackgroundColor(getSafeContext().getColorCompat(R.color.primaryDark))
        Glide.with(getSafeContext())
            .load(theme.imageUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(imvImage)
    }

    private fun bindListeners() {
        btnClose.setOnClickListener {
            dismissSafely()
        }
        ovDownload.setOnClickListener {
            // The callback is optional; if none was set, the button only dismisses the dialog.
            onDownload?.invoke()
            dismissSafely()
        }
    }

    fun setOnDownload(block: () -> Unit) {
        this.onDownload = block
    }
}
