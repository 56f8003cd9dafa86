package org.nortatec.special.base.sipuli.view.common

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Frame layout base for views that inflate their own content. */
abstract class BaseViewGroup : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
