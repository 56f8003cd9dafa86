package com.elnonor.applock.kernel.lo.toiminto

import android.content.Context
import android.widget.FrameLayout

/** The root view a popup overlay window holds; its content is added as children. */
class PopupWindowView(context: Context) : FrameLayout(context)
