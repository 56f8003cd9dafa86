/*
 * Shows an inflated view in a focusable PopupWindow that closes on outside touches, placed next to
 * an anchor view. inflateAnchored calls attachView, which sizes the window from the view's
 * measured size and then picks a position from the anchor's place in the window and the screen
 * size. The window is kept in a field so that dismissPopup can close the last one shown.
 */
package com.elnonor.applock.vekotin

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.PopupWindow
import app.device.ScreenUtil
import app.device.ViewUtil
import app.android.extensions.ContextUtils
import com.elnonor.applock.R

open class PopupWindowAnchor(ctx: Context) : AnchoredPopupBase(ctx) {
    private var popupWindow: PopupWindow? = null

    override fun attachView(anchor: View, view: View) {
        ViewUtil.measureLayout(view)
        // The width and height are read right after measureLayout, so the window takes the
        // content's measured size.
        popupWindow = PopupWindow(view, view.measuredWidth, view.measuredHeight)
        popupWindow?.setBackgroundDrawable(ColorDrawable(ContextUtils.getColorCompat(context, R.color.popup_bg)))
        popupWindow?.setAnimationStyle(R.style.PopupAnimation)
        popupWindow?.isFocusable = true
        popupWindow?.isOutsideTouchable = true
        popupWindow?.update()

        val rx = ContextUtils.getPixelSize(context, R.dimen.item_spacing)
        val buff = IntArray(2)
        anchor.getLocationInWindow(buff)
        val rtol = buff[0]
        var pbtt = buff[1]
        val h = ScreenUtil.getScreenHeight(context)
        val w = ScreenUtil.getScreenWidth(context)
        // Anchors low on the screen get the popup aligned to their bottom edge
        if (pbtt.toFloat() > h * 0.6f) {
            pbtt = pbtt + anchor.height - view.measuredHeight
        }
        // An anchor in the right half puts the popup to its left. For example, with w 1080, anchor
        // x 700, a popup 300 wide, rx 16 and an anchor 100 wide, x is 664; an anchor at x 300
        // instead gives w/2 - rx, which is 524.
        var x = if (rtol.toFloat() > w * 0.5f) w - view.measuredWidth - rx - anchor.width else w / 2 - rx
        popupWindow?.showAtLocation(anchor, Gravity.TOP or Gravity.START, x, pbtt)
    }

    open fun dismissPopup() {
        popupWindow?.dismiss()
    }
}
