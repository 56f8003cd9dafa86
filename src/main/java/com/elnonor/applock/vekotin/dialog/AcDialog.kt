/*
 * A bottom-sheet dialog on dialog_rate_sheet with cancel and confirm buttons. onViewCreated wires
 * both buttons. Each tap first dismisses the sheet and then calls the matching no-argument
 * callback, which callers assign on the instance returned by create.
 */
package com.elnonor.applock.vekotin.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import org.nortatec.special.base.sipuli.BaseBottomSheetDialog

class AcDialog : BaseBottomSheetDialog() {
    /**
     * Stays null unless set after create, and then a confirm tap is a plain dismiss.
     */
    var onConfirm: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    private fun setupButtons() {
        requireView().findViewById<TextView>(ViewIds.tvCancel).setOnClickListener {
            dismissSafely()
            onCancel?.invoke()
        }

        requireView().findViewById<TextView>(ViewIds.tvConfirm).setOnClickListener {
            dismissSafely()
            onConfirm?.invoke()
        }
    }

    /**
     * These lifecycle overrides only defer to BaseBottomSheetDialog.
     */
    override fun onFirstResume() {
        super.onFirstResume()
    }

    override fun onResumed() {
        super.onResumed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_rate_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupButtons()
        onSetupComplete()
    }

    private fun onSetupComplete() {}

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        /**
         * Shows the sheet at once with an empty tag; no arguments are passed, so every text comes
         * from the layout.
         */
        fun create(manager: FragmentManager): AcDialog {
            var dialog = AcDialog()
            dialog.show(manager, "")
            return dialog
        }
    }
}
