/*
 * A PatternView3 that always draws through a plain PatternView proxy, with vibration on and error
 * state off, whatever package is passed.
 */
package com.elnonor.applock.kernel.lock

import android.content.Context
import android.util.AttributeSet

@Suppress("unused")
class PPView : PatternView3 {
    /**
     * This runs after the superclass constructor, so every constructor ends with the proxy in
     * place.
     */
    init { this.setPackage("") }
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun setPackage(pkg: String) {
        super.setPackage(pkg)

        val view = PatternView(this)
        proxy = view

        // adjust states
        proxy?.vibrateEnabled = true
        proxy?.isErrorState = false
    }
}
