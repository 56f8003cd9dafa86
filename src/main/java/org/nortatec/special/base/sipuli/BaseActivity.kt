/*
 * Provides a base activity that routes permission results, activity results and handler messages
 * to overridable hooks. Permission checks store optional granted/denied lambdas in
 * permissionCallbacks under keys built from the request code, and the default hooks look them up
 * again when the system answers or when the permission is already held. Activity results are
 * dispatched by request code: 7001 and 7002 report an image path, 7003 reports a picked account,
 * and 7004 updates ImageAccess. A lazily created Handler delivers delayed blocks and messages, and
 * it is cleared in onDestroy only if it was ever created.
 */
package org.nortatec.special.base.sipuli

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.app.common.core.storage.access.ImageAccess
import app.android.extensions.ContextUtils
import app.io.KeyboardHelper
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseActivity : AppCompatActivity() {
	// Keys under which the permission callbacks are stored
	companion object {
		/**
		 * For example, granted(6001) gives "granted_6001" and denied(6001) gives "denied_6001", so
		 * each request code owns one granted slot and one denied slot in permissionCallbacks.
		 */
		fun granted(code: Int) = "granted_$code"
		fun denied(code: Int) = "denied_$code"
	}

	// Set once the lazy handler has been created
	private var handlerReady = false
	/**
	 * Kept across recreation by onSaveInstanceState/onRestoreInstanceState so that a 7001 result
	 * can still report it; an empty string when nothing was restored.
	 */
	private var imageFilePath = ""
	/**
	 * Entries stay until the next check call for the same code overwrites them, so a second check
	 * replaces the lambdas from the first one.
	 */
	private val permissionCallbacks = mutableMapOf<String, (() -> Unit)?>()

	protected open fun onAccountPicked(name: String, type: String){}
	/**
	 * Subclasses that override these hooks without calling super skip the lambdas stored by the
	 * check methods.
	 */
	protected open fun onCameraPermissionDenied() { permissionCallbacks[denied(6002)]?.invoke() }
	protected open fun onCameraPermissionGranted() { permissionCallbacks[granted(6002)]?.invoke() }
	protected open fun onHandlerMessage(msg: Message){}
	protected open fun onImageAccessDenied() { permissionCallbacks[denied(7004)]?.invoke() }
	protected open fun onImageAccessGranted() { permissionCallbacks[granted(7004)]?.invoke() }
	protected open fun onImagePicked(filePath: String){}
	protected open fun onStoragePermissionDenied() { permissionCallbacks[denied(6001)]?.invoke() }
	protected open fun onStoragePermissionGranted() { permissionCallbacks[granted(6001)]?.invoke() }
	protected open fun onGranted6006() { permissionCallbacks[granted(6006)]?.invoke() }
	protected open fun onDenied6006() { permissionCallbacks[denied(6006)]?.invoke() }
	protected open fun onGranted6003() { permissionCallbacks[granted(6003)]?.invoke() }
	protected open fun onDenied6003() { permissionCallbacks[denied(6003)]?.invoke() }
	protected open fun onDenied6005() { permissionCallbacks[denied(6005)]?.invoke() }
	protected open fun onGranted6005() { permissionCallbacks[granted(6005)]?.invoke() }

	protected val accPicking by lazy { AtomicBoolean(false) }
	/**
	 * Handler(Callback) binds to the Looper of the thread that first touches this property;
	 * setting handlerReady here lets cleanup code avoid creating a handler just to clear it.
	 */
	protected val handler by lazy {
		handlerReady = true
		Handler(Handler.Callback { msg: Message ->
			try {
				onHandlerMessage(msg)
			} catch (th: Throwable) {
				th.printStackTrace()
			}
			// Returning true marks the message handled. Messages sent by postDelayed carry a
			// Runnable, which Handler runs in place of this callback.
			true
		})
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only a successful 7001 result reaches onImagePicked, and it uses the stored
		// imageFilePath rather than anything in data.
		if (resultCode == Activity.RESULT_OK && requestCode == 7001) {
			onImagePicked(imageFilePath)
		} else if (resultCode == Activity.RESULT_OK && requestCode == 7002) {
			if (data == null) {
				return
			}
			val fpath =
				ContextUtils.queryImagePath(this@BaseActivity, data.data)
			if (fpath != null) {
				onImagePicked(fpath)
			}
		} else if (requestCode == 7003) {
			// The flag is cleared for every 7003 result, including cancellation; only RESULT_OK
			// calls onAccountPicked, and missing extras become empty strings.
			accPicking.set(false)
			if (resultCode == Activity.RESULT_OK) {
				val accountName = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) ?: ""
				val accountType = data?.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE) ?: ""
				onAccountPicked(accountName, accountType)
			}
		} else if (requestCode == 7004 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// A non-OK 7004 result calls neither onImageAccessGranted nor onImageAccessDenied.
			if (resultCode == Activity.RESULT_OK) {
				ImageAccess.setPath(this@BaseActivity, data?.data)
				if (ImageAccess.hasAccess(this@BaseActivity)) {
					onImageAccessGranted()
				} else {
					onImageAccessDenied()
				}
			}
		}
	}

	override fun onBackPressed() {
		KeyboardHelper.hideKeyboard(this)
		super.onBackPressed()
	}

	override fun onDestroy() {
		super.onDestroy()
		// Checking the flag first stops this line from creating the lazy handler during teardown.
		if (handlerReady) {
			handler.removeCallbacksAndMessages(null)
		}
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		if (requestCode == 6001) {
			// Only the first entry is checked; an empty grantResults array, which Android returns
			// when the request is interrupted, counts as denied.
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onStoragePermissionGranted()
			} else {
				onStoragePermissionDenied()
			}
		} else if (requestCode == 6002) {
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onCameraPermissionGranted()
			} else {
				onCameraPermissionDenied()
			}
		} else if (requestCode == 6003) {
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onGranted6003()
			} else {
				onDenied6003()
			}
		} else if (requestCode == 6005) {
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onGranted6005()
			} else {
				onDenied6005()
			}
		} else if (requestCode == 6006) {
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onGranted6006()
			} else {
				onDenied6006()
			}
		}
	}

	override fun onRestoreInstanceState(savedInstanceState: Bundle) {
		super.onRestoreInstanceState(savedInstanceState)
		imageFilePath = savedInstanceState.getString("EXTRA_IMAGE_FILE_PATH") ?: ""
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putString("EXTRA_IMAGE_FILE_PATH", imageFilePath)
	}

	/**
	 * Like onDestroy, this does nothing until the handler exists.
	 */
	protected fun removeMessages2(what: Int) {
		if (handlerReady) {
			handler.removeMessages(what)
		}
	}

	protected fun postDelayed(what: Int, delay: Long, block: () -> Unit) {
		// Any pending message with the same what is dropped first, so at most one block per what
		// waits at a time, and each call restarts its delay.
		handler.removeMessages(what)
		handler.sendMessageDelayed(Message.obtain(handler, BlockRunnable(block)).also {
			it.what = what
		}, delay)
	}

	fun checkStoragePermission(granted: (()->Unit)?=null, denied: (()->Unit)?=null) {
		try {
			// The callbacks are stored before checking, because both branches reach them through
			// onStoragePermissionGranted/Denied.
			permissionCallbacks[granted(6001)] = granted
			permissionCallbacks[denied(6001)] = denied

			if (ContextCompat.checkSelfPermission(
					this@BaseActivity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				) != PackageManager.PERMISSION_GRANTED
			) {
				ActivityCompat.requestPermissions(
					this@BaseActivity,
					arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
					6001
				)
			} else {
				// When the permission is already held, the granted hook runs synchronously on this
				// call instead of through onRequestPermissionsResult.
				onStoragePermissionGranted()
			}
		} catch (th: Throwable) {
			// Exceptions are printed and swallowed, so neither lambda runs if storing or
			// requesting throws.
			th.printStackTrace()
		}
	}

	fun checkCameraPermission(granted: (()->Unit)?=null, denied: (()->Unit)?=null) {
		try {
			permissionCallbacks[granted(6002)] = granted
			permissionCallbacks[denied(6002)] = denied

			if (ContextCompat.checkSelfPermission(
					this@BaseActivity,
					Manifest.permission.CAMERA
				) != PackageManager.PERMISSION_GRANTED
			) {
				ActivityCompat.requestPermissions(
					this@BaseActivity,
					arrayOf(Manifest.permission.CAMERA),
					6002
				)
			} else {
				// Same flow as checkStoragePermission, but with the CAMERA permission and request
				// code 6002.
				onCameraPermissionGranted()
			}
		} catch (th: Throwable) {
			th.printStackTrace()
		}
	}

	/**
	 * Attached as the Message callback so that Handler dispatch runs block directly.
	 */
	private class BlockRunnable(val block: () -> Unit) : Runnable {
		override fun run() {
			block()
		}
	}
}
