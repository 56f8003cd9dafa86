/*
 * Base view that turns a released back key into a call to the funClickBack callback. Subclasses
 * set the callback or override invokeFunClickBack, and the view only reacts once it is registered
 * as a key listener.
 */
package com.elnonor.applock.kernel.lo.toiminto

import android.content.Context
import android.view.KeyEvent
import android.view.View
import org.nortatec.special.base.sipuli.view.frame.HandlerFrameView

/**
 * 响应 [KeyEvent.KEYCODE_BACK] 的view基类
 */
open class BackKeyView protected constructor(context: Context) : HandlerFrameView(context), View.OnKeyListener {

  protected var funClickBack: ((BackKeyView) -> Unit)? = null

  protected open fun invokeFunClickBack() {
    funClickBack?.invoke(this)
  }

  /**
   * Only the ACTION_UP of KEYCODE_BACK is consumed; the down event and every other key return
   * false so they keep propagating.
   */
  override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
    if (event.action == KeyEvent.ACTION_UP) {
      when (keyCode) {
        KeyEvent.KEYCODE_BACK -> {
          invokeFunClickBack()
          return true
        }
      }
    }
    return false
  }

}
