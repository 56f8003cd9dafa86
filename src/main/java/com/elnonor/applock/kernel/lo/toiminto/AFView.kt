/*
 * Shows a lock screen from the fake_force_close layout whose message names an app. The message
 * first uses the generic this_app string, then switches to the real label once setUnlockPkg
 * receives a package. The confirm text view is exposed as touchAreaView so that an enclosing view
 * such as DFView can attach its own touch handling to it.
 */
package com.elnonor.applock.kernel.lo.toiminto

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.util.AppLockHelper

class AFView : LockBaseView {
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
        LayoutInflater.from(context).inflate(R.layout.fake_force_close, this, true)
        findViewById<TextView>(ViewIds.tvMessage).text = context.getString(R.string.fake_has_stopped, context.getString(R.string.this_app))
    }

    override val touchAreaView: View
        get() = findViewById<TextView>(ViewIds.tvConfirm)

    override fun setUnlockPkg(pkg: String) {
        // This replaces the generic placeholder set in init with the label AppLockHelper resolves
        // for the package name.
        val appName = AppLockHelper.getAppLabel(context, pkg)
        findViewById<TextView>(ViewIds.tvMessage).text = context.getString(R.string.fake_has_stopped, appName)
    }
}
