/*
 * LinearLayoutManager built from a context; returning false below makes RecyclerView skip its
 * pre-layout pass for predictive item animations.
 */
package org.nortatec.special.base.sipuli.view.vr

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * LinearLayoutManager that doesn't support predictive animations
 */
class NpaLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }
}
