package org.nortatec.special.base.sipuli.view.layer

import android.content.Context
import android.widget.FrameLayout

/** Frame layout base for full-screen layers added over other content. */
abstract class BaseLayerView(context: Context) : FrameLayout(context)
