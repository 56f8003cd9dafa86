package org.nortatec.special.base.sipuli.view.vr

import androidx.recyclerview.widget.DefaultItemAnimator

/** The default item animator without the change cross-fade, so rebinding an item does not flicker. */
class MyDefaultItemAnimator : DefaultItemAnimator() {
    init {
        supportsChangeAnimations = false
    }
}
