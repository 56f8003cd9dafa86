/*
 * Abstract frame base for lock screen views. Subclasses supply the touch area and accept the
 * package to unlock, and a handler bound to the creating thread's looper routes messages into
 * onMessage.
 */
package com.elnonor.applock.kernel.lo.toiminto

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

abstract class LockBaseView : FrameLayout {

  abstract val touchAreaView: View

  abstract fun setUnlockPkg(pkg: String)

  private val handler: Handler = Handler(Handler.Callback {
    onMessage(it)
    return@Callback true
  })

  var listener: ViewListener? = null

  constructor(context: Context) : super(context) {
    init(context)
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    init(context)
  }

  constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    init(context)
  }

  private fun init(context: Context) {

  }

  private fun onMessage(msg: Message) {
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Pending messages and callbacks are dropped on detach, so none reach a view that has left the
    // window.
    handler.removeCallbacksAndMessages(null)
  }

  interface ViewListener {
  }

  companion object {
  }

}
