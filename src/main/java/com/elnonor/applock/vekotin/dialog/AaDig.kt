/*
 * A confirmation dialog whose texts come only from fragment arguments. The companion create packs
 * the values into a Bundle and shows the dialog. onCreate copies them into fields, and
 * onViewCreated calls updateViews to fill the dialog_confirm layout. A tap on cancel or confirm
 * first dismisses the dialog and then runs the matching callback, which callers assign on the
 * instance that create returns.
 */
package com.elnonor.applock.vekotin.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.FragmentManager
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import org.nortatec.special.base.sipuli.BaseDialog

open class AaDig : BaseDialog() {
    private var title = ""
    private var message = ""
    private var cancelText = ""
    private var confirmText = ""
    private var highlightConfirm = false

    /**
     * Receives the dialog itself; while it is null a tap only dismisses.
     */
    open var onCancel: ((AaDig) -> Unit)? = null

    open var onConfirm: ((AaDig) -> Unit)? = null

    /**
     * Empty strings decide what is shown: an empty title or message hides its view with GONE, and
     * an empty cancelText hides the cancel button. The confirm button is never hidden here, even
     * with empty text.
     */
    private fun updateViews() {
        if (title.isEmpty()) {
            requireView().findViewById<TextView>(ViewIds.tvTitle).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(ViewIds.tvTitle).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.tvTitle).text = title
        }

        if (message.isEmpty()) {
            requireView().findViewById<TextView>(ViewIds.tvMessage).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(ViewIds.tvMessage).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.tvMessage).text = message
        }

        val tvCancel = requireView().findViewById<TextView>(ViewIds.tvCancel)
        tvCancel.text = cancelText
        tvCancel.setOnClickListener {
            onCancelClicked()
        }
        tvCancel.visibility = if (cancelText.isEmpty()) View.GONE else View.VISIBLE

        val tvConfirm = requireView().findViewById<TextView>(ViewIds.tvConfirm)
        tvConfirm.text = confirmText
        tvConfirm.setOnClickListener {
            onConfirmClicked()
        }

        // Only adds the highlighted background; when the flag is false the layout's own background
        // stays.
        if (highlightConfirm) {
            tvConfirm.setBackgroundResource(R.drawable.bg_dialog_confirm)
        }
    }

    protected open fun onCancelClicked() {
        dismissSafely()
        onCancel?.invoke(this)
    }

    protected open fun onConfirmClicked() {
        // Only the confirm path marks the dialog as handled, and it does so before dismissal.
        handled = true
        dismissSafely()
        onConfirm?.invoke(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments every field stays empty and setCancelable is never called.
        val args = arguments ?: return
        args.getInt("EXTRA_ICON")
        title = args.getString("EXTRA_TITLE", "")
        message = args.getString("EXTRA_MESSAGE", "")
        cancelText = args.getString("EXTRA_CANCEL", "")
        confirmText = args.getString("EXTRA_CONFIRM", "")
        // EXTRA_SHOWY turns into highlightConfirm, which gives the confirm button
        // bg_dialog_confirm in updateViews.
        highlightConfirm = args.getBoolean("EXTRA_SHOWY", false)
        // Without a cancel button the dialog can be dismissed by back/outside touch
        setCancelable(cancelText.isEmpty())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_confirm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        /**
         * Returns the companion object itself.
         */
        val factory get() = this

        /**
         * Same dialog, with the option names the app's dialog helpers use.
         */
        fun create(manager: FragmentManager, title: String = "", content: String = "", cancelText: String = "", okText: String = "", isDanger: Boolean = false): AaDig =
            create(manager, 0, title, content, cancelText, okText, isDanger)

        /**
         * The keys written here must match the ones onCreate reads. The dialog is shown before it
         * is returned, so callbacks are set afterwards; they are read only when a button is
         * tapped.
         */
        fun create(manager: FragmentManager, @DrawableRes icon: Int = 0, title: String = "", message: String = "", cancel: String = "", confirm: String = "", showY :Boolean= false): AaDig {
            var dig = AaDig()
            var bundle = Bundle()
            bundle.putInt("EXTRA_ICON", icon)
            bundle.putString("EXTRA_TITLE", title)
            bundle.putString("EXTRA_MESSAGE", message)
            bundle.putString("EXTRA_CANCEL", cancel)
            bundle.putString("EXTRA_CONFIRM", confirm)
            bundle.putBoolean("EXTRA_SHOWY", showY)
            dig.arguments = bundle
            dig.show(manager, "")
            return dig
        }
    }
}
