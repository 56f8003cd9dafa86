/*
 * Base fragment that turns permission results for request codes 6001, 6002, 6003 and 6005 into
 * granted or denied hooks. It turns OK activity results for codes 7001 to 7003 into onImagePicked
 * and onAccountPicked. Each permission hook runs the lambda stored in callbacks under deniedKey or
 * grantedKey plus its code, so subclasses can either override the hook or rely on the map. A
 * camera file path lives in imagePath and is carried across recreation through the saved-instance
 * Bundle. A lazily built Handler delivers messages to handleMessage5.
 */
package org.nortatec.special.base.sipuli

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.fragment.app.Fragment
import app.android.extensions.ContextUtils

@Suppress("LocalVariableName")
abstract class BaseFragment : Fragment() {
    companion object FragmentKeys {
        /**
         * Builds the callbacks key; for example, deniedKey(6002) gives "denied_6002".
         */
        fun deniedKey(i: Int): String {
            return "denied_$i"
        }

        fun grantedKey(i: Int): String {
            return "granted_$i"
        }
    }

    private var activity          : Activity? = null // 当前页面对应的Activity
    /**
     * Becomes true only when the lazy handler is first built, so onDestroy can skip creating a
     * Handler just to clear it.
     */
    private var handlerEnabled    : Boolean           = false
    @Transient private var viewCache : HashMap<*, *>? = null
    private var imagePath         : String            = ""

    // 权限回调 key=denied_/granted_+请求码; value=回调代码块
    private val callbacks:Map<String, () -> Unit> = LinkedHashMap()

    private val anyContext:Context
        get() {
            // Prefers the attached Activity and otherwise falls back to the application instance,
            // which needs BaseApplication.onCreate to have run.
            var context: Context? = activity
            if (context == null) {
                context = BaseApplication.getInstance<BaseApplication>()
            }
            return context
        }

    private val handler by lazy {
        handlerEnabled = true
        // Returning true keeps Handler.handleMessage from running. Exceptions from handleMessage5
        // are printed and swallowed, so one bad message does not crash the looper thread.
        Handler(Handler.Callback { msg ->
            try {
                handleMessage5(msg)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            true
        })
    }
    protected fun getHandler5():Handler {
        return handler
    }


    fun getHostActivity() = activity



    /**
     * 权限回调
     */
    protected open fun onPermission6005Denied() {
        callbacks[FragmentKeys.deniedKey(6005)]?.invoke()
    }

    protected open fun onPermission6005Granted() {
        callbacks[FragmentKeys.grantedKey(6005)]?.invoke()
    }
    protected open fun onPermission6002Denied() {
        callbacks[FragmentKeys.deniedKey(6002)]?.invoke()
    }

    protected open fun onPermission6002Granted() {
        callbacks[FragmentKeys.grantedKey(6002)]?.invoke()
    }
    protected open fun onPermission6003Denied() {
        callbacks[FragmentKeys.deniedKey(6003)]?.invoke()
    }
    protected open fun onPermission6003Granted() {
        callbacks[FragmentKeys.grantedKey(6003)]?.invoke()
    }
    protected open fun onPermission6001Denied() {
        callbacks[FragmentKeys.deniedKey(6001)]?.invoke()
    }
    protected open fun onPermission6001Granted() {
        callbacks[FragmentKeys.grantedKey(6001)]?.invoke()
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only a recreated fragment restores the path; a missing key gives an empty string.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("EXTRA_IMAGE_FILE_PATH") ?: ""
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Non-OK results and other request codes are ignored. For 7001 the result Intent is not
        // read; the path stored in imagePath beforehand is reported instead.
        if (resultCode == Activity.RESULT_OK && requestCode == 7001) {
            onImagePicked(imagePath)
        } else if (resultCode == Activity.RESULT_OK && requestCode == 7002) {
            if (data != null) {
                val selectedImageUri = data.data
                val path = ContextUtils.queryImagePath(anyContext, selectedImageUri)
                // A null Intent or an unresolved path ends here with no callback.
                if (path != null) onImagePicked(path)
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 7003) {
            // Missing extras become empty strings, so onAccountPicked gets non-null values.
            val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) ?: ""
            val type = data?.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)  ?: ""
            onAccountPicked(name, type)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A context that is not an Activity leaves activity null, so anyContext falls back to the
        // application.
        this.activity = context as? Activity
    }

    override fun onDestroy() {
        super.onDestroy()
        if (handlerEnabled) {
            handler.removeCallbacksAndMessages(null)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 6001) {
            // Only the first result is checked; an empty array, as from a cancelled request,
            // counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermission6001Granted()
            } else {
                onPermission6001Denied()
            }
        } else if (requestCode == 6002) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermission6002Granted()
            } else {
                onPermission6002Denied()
            }
        } else if (requestCode == 6003) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermission6003Granted()
            } else {
                onPermission6003Denied()
            }
        } else if (requestCode == 6005) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermission6005Granted()
            } else {
                onPermission6005Denied()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with the restore in onActivityCreated so the 7001 path survives recreation.
        outState.putString("EXTRA_IMAGE_FILE_PATH", imagePath)
    }

    protected fun postDelayedBlock(what: Int, delayMillis: Long, block: () -> Unit) {
        // Dropping pending messages with the same what keeps at most one block queued per code.
        // For example, posting what 1 at 500 ms and then at 200 ms runs only the second block. A
        // message that carries a Runnable runs it directly, bypassing handleMessage5.
        handler.removeMessages(what)
        val msg = Message.obtain(handler, FragmentBlockRunnable(block))
        msg.what = what
        handler.sendMessageDelayed(msg, delayMillis)
    }

    protected open fun handleMessage5(msg: Message) {}
    protected open fun onImagePicked(filePath: String) {}
    protected open fun onAccountPicked(name: String, type: String) {}
    open fun onReady() {}
    open fun clearViews() {
        viewCache?.clear()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

}
