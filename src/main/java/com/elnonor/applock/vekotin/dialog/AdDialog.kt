/*
 * Shows a confirmation dialog for one app package. The package name and lock-mode flag are passed
 * in the fragment arguments and read back in onCreate. Once the view exists they set the text and
 * icon. The caller sets lockCallback after create, and it fires only when the lock button is
 * pressed.
 */
package com.elnonor.applock.vekotin.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.device.DisplayUtils
import app.android.extensions.getStringSafe
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.util.getSafeContext
import app.imageloader.ImageManager
import org.nortatec.special.base.sipuli.BaseDialog

class AdDialog : BaseDialog() {
    /**
     * This lives only in memory, not in the arguments, so a recreated dialog starts with it null.
     */
    var lockCallback: ((pkg: String) -> Unit)? = null

    private var packageName: String = ""
    private var lockMode: Boolean = false

    private fun setupListeners() {
        requireView().findViewById<TextView>(ViewIds.tvCancel).setOnClickListener {
            dismissSafely()
        }

        // The dialog is dismissed before the callback runs, and the callback receives the package
        // read from the arguments.
        requireView().findViewById<TextView>(ViewIds.tvLock).setOnClickListener {
            keyEnabled = false
            dismissSafely()
            lockCallback?.invoke(packageName)
        }
    }

    private fun populateViews() {
        val appName = DisplayUtils.getAppLabel(getSafeContext(), packageName)

        // Lock mode uses the confirm text, otherwise the tip text. Either is formatted with the
        // app label as its only argument, so one %s placeholder becomes the label.
        val descTemplate = if (lockMode) {
            getStringSafe(R.string.dialog_lock_confirm)
        } else {
            getStringSafe(R.string.dialog_lock_tip)
        }

        val description = String.format(descTemplate, appName)

        requireView().findViewById<TextView>(ViewIds.tvDesc).text = description
        requireView().findViewById<TextView>(ViewIds.tvName).text = appName

        val iconRequest = ImageManager.createRequest(getSafeContext())
        iconRequest.loadResource(packageName)
        iconRequest.into(requireView().findViewById<ImageView>(ViewIds.ivIcon))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing argument leaves an empty package name, which still reaches the label
            // lookup, the icon request and the callback.
            packageName = it.getString("EXTRA_VALUE", "") ?: ""
            lockMode = it.getBoolean("EXTRA_BOOL_VALUE", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.dialog_ad_alert, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
        populateViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun create(
            manager: FragmentManager,
            pkg: String,
            lockMode: Boolean = false,
        ): AdDialog {
            val instance = AdDialog()
            val args = Bundle()
            args.putString("EXTRA_VALUE", pkg)
            args.putBoolean("EXTRA_BOOL_VALUE", lockMode)
            instance.arguments = args
            // Setting lockCallback after this returns still works, because the click listener
            // reads the property at press time.
            instance.show(manager, "")
            return instance
        }
    }
}
