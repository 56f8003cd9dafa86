/*
 * Provides a base bottom sheet dialog fragment that cannot be cancelled, uses the SheetDialog
 * style, and reports creation and dismissal through optional callbacks that subclasses supply by
 * overriding the open vals. show and dismiss swallow exceptions. After each onCreate, the next
 * onResume calls onFirstResume and later resumes call onResumed.
 */
package org.nortatec.special.base.sipuli

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.elnonor.applock.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class BaseBottomSheetDialog : BottomSheetDialogFragment() {
	open val dismissCallback: ((BaseBottomSheetDialog)->Unit)? = null
	open val createCallback: ((BaseBottomSheetDialog)->Unit)? = null

	/**
	 * Set in every onCreate, so a recreated fragment reports onFirstResume again on its first
	 * resume.
	 */
	private var created = false

	override fun dismiss() {
		try {
			super.dismiss()
		} catch (ex: Exception) {
		}
	}

	fun dismissSafely() {
		try {
			// Exceptions are swallowed here too, so a failed dismissal leaves the sheet showing
			// without notice.
			dismissAllowingStateLoss()
		} catch (th: Throwable) {
		}
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		val hostActivity = if (context !is Activity) null else context
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setStyle(DialogFragment.STYLE_NORMAL, R.style.SheetDialog)
		isCancelable = false
		created = true
		// Runs after the style and cancelable flag are set, while the dialog view does not exist
		// yet.
		createCallback?.invoke(this)
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		dismissCallback?.invoke(this)
	}

	override fun onResume() {
		super.onResume()
		if (created) {
			created = false
			onFirstResume()
		} else {
			onResumed()
		}
	}

	override fun show(manager: FragmentManager, tag: String?) {
		try {
			super.show(manager, tag)
		} catch (ignored: Exception) {
		}
	}

	protected open fun onFirstResume() {}
	protected open fun onResumed() {}
}
