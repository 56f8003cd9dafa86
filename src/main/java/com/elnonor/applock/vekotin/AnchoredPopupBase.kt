/*
 * Inflates a layout with no parent and hands it, with the anchor, to the subclass's attachView for
 * placement, returning the view.
 */
package com.elnonor.applock.vekotin

import android.content.Context
import android.view.View
import androidx.annotation.LayoutRes

abstract class AnchoredPopupBase(ctx: Context) {
    val context = ctx

    open fun inflateAnchored(anchor: View, @LayoutRes layoutRes: Int): View {
        val view = View.inflate(context, layoutRes, null)
        attachView(anchor, view)
        return view
    }

    abstract fun attachView(anchor: View, view: View)
}
