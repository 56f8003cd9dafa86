/*
 * Provides a base dialog fragment with a transparent, untitled style, a width set in onStart, and
 * back-key handling. The host activity is captured in onAttach and backs appContext, which falls
 * back to BaseApplication.appContext. onStart installs this class as the key listener, and onKey
 * dismisses on back unless isBackDisabled is true. A lazily created Handler passes messages to
 * onHandlerMessage and is cleared in onDestroy only if it was created.
 */
package org.nortatec.special.base.sipuli

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.elnonor.applock.R
import app.device.ViewUtil

abstract class BaseDialog : DialogFragment(), DialogInterface.OnKeyListener {
	open var dismissCallback: ((BaseDialog) -> Unit)? = null
	open var createCallback: ((BaseDialog) -> Unit)? = null

	/**
	 * Null when the fragment is attached to a non-Activity context, or before the fragment has
	 * been attached at all.
	 */
	var hostActivity: Activity? = null
		private set

	var keyEnabled = true
		protected set

	// Set once the lazy handler has been created
	private var handlerActive = false

	open var dismissable = true

	protected open fun onHandlerMessage(msg: Message) {}

	protected val handler by lazy {
		handlerActive = true
		Handler(Handler.Callback { msg: Message ->
			try {
				onHandlerMessage(msg)
			} catch (th: Throwable) {
				th.printStackTrace()
			}
			true
		})
	}

	protected val appContext: Context
		get() = if (hostActivity != null) hostActivity!! else BaseApplication.appContext

	/**
	 * Defaults to the inverse of dismissable; subclasses may override it to decide back handling
	 * separately.
	 */
	protected open val isBackDisabled: Boolean
		get() = !dismissable

	open var handled = false

	override fun dismiss() {
		try {
			super.dismiss()
		} catch (ignored: Exception) {
		}
	}

	fun dismissSafely() {
		try {
			dismissAllowingStateLoss()
		} catch (th: Throwable) {
		}
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		hostActivity = if (context is Activity) context else null
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setStyle(
			DialogFragment.STYLE_NORMAL,
			R.style.AppTheme_Dialog_Transparent_NoTitle
		)
		// With cancelable off, the dialog does not close itself on back, so onKey decides whether
		// back dismisses it.
		isCancelable = false
		createCallback?.invoke(this)
	}

	override fun onDestroy() {
		super.onDestroy()
		if (handlerActive) {
			handler.removeCallbacksAndMessages(null)
		}
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		dismissCallback?.invoke(this)
	}

	override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
		if (keyCode == KeyEvent.KEYCODE_BACK && !isBackDisabled) {
			dismissSafely()
		}
		// The event is never consumed, so the dialog's own key handling still runs after this
		// check.
		return false
	}

	override fun onStart() {
		try {
			// super.onStart shows the dialog, so its window exists for the width change and the
			// key listener after this call.
			super.onStart()
			val dialog = dialog
			if (dialog != null) {
				// With no window, neither the width nor the key listener is set, so back dismissal
				// through onKey never happens.
				val window = dialog.window ?: return
				val params = window.attributes
				params.width = ViewUtil.getDialogWidth(appContext)
				window.attributes = params
				dialog.setOnKeyListener(this)
			}
		} catch (th: Throwable) {
			// Any failure here, including one from super.onStart, is printed and the dialog stays
			// in whatever state it reached.
			th.printStackTrace()
		}
	}

	override fun show(manager: FragmentManager, tag: String?) {
		try {
			super.show(manager, tag)
		} catch (ignored: Exception) {
		}
	}
}
