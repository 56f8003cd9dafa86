package org.nortatec.special.base.sipuli.view

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.FragmentManager
import org.nortatec.special.base.sipuli.BaseDialog

/** A spinning progress indicator shown as a dialog while work runs. */
class ProgressDialog : BaseDialog() {

    companion object {
        fun show(manager: FragmentManager): ProgressDialog {
            val dialog = ProgressDialog()
            dialog.show(manager, "ProgressDialog")
            return dialog
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = FrameLayout(inflater.context)
        frame.addView(ProgressBar(inflater.context), FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        return frame
    }
}
