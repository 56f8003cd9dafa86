/*
 * Layer view base that sends a released Back key to a callback and keeps touches from reaching
 * views below. On construction it becomes focusable in touch mode and requests focus, so that its
 * own onKey receives key events. onKey calls performBackClick, which invokes doOnClickBack.
 * getViewById caches findViewById results by id.
 */
package com.elnonor.applock.kernel.widget.base

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import org.nortatec.special.base.sipuli.view.layer.BaseLayerView

abstract class BackKeyView : BaseLayerView, View.OnKeyListener {

    private var onBackClick: ((BackKeyView) -> Unit)? = null

    /**
     * Created on first use; a null lookup result is stored, but get then returns null, so that id
     * is looked up again on every call.
     */
    private var viewCache: HashMap<Int, View?>? = null


    open var doOnClickBack: ((BackKeyView) -> Unit)?
        get() = onBackClick
        set(value) {
            onBackClick = value
        }

    constructor(context: Context) : super(context) {
        initView(context)
    }

    private fun initView(context: Context) {
        isFocusableInTouchMode = true
        requestFocus()
        setOnKeyListener(this)
        // swallow all touches so they do not reach views underneath
        setOnTouchListener(TouchConsumer)
    }

    protected abstract val eventName: String

    protected open fun performBackClick() {
        doOnClickBack?.invoke(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        System.currentTimeMillis()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * Only ACTION_UP of Back is consumed; the ACTION_DOWN and all other keys return false and go
     * on to other handlers.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        return if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            performBackClick()
            true
        } else {
            false
        }
    }

    open fun setTopLayer(top: Boolean) {}

    open fun getViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cacheView = viewCache?.get(id)
        if (cacheView == null) {
            cacheView = findViewById(id)
            viewCache?.put(id, cacheView)
        }
        return cacheView
    }


    private object TouchConsumer : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            return true
        }
    }
}
