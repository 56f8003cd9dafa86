/*
 * A FrameLayout that inflates the file-selection menu layout into itself. It forwards taps on its
 * delete and unlock floating buttons to the doOnClickDelete and doOnClickUnlock lambdas, which the
 * host assigns after construction.
 */
package com.elnonor.applock.ydin.turva.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds

class CNakyma : FrameLayout {

    /**
     * These are read when a button is tapped, not when the views are inflated, so they can be
     * assigned or replaced at any time after construction; while one is null, a tap on its button
     * does nothing.
     */
    var doOnClickDelete: (() -> Unit)? = null
    var doOnClickUnlock: (() -> Unit)? = null

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        val mInflater = LayoutInflater.from(context)
        // attachToRoot is true, so the menu's views become children of this layout and the
        // findViewById calls below can reach them.
        mInflater.inflate(R.layout.menu_file_select, this, true)

        val fabDelete = findViewById<FloatingActionButton>(ViewIds.fabDelete)
        fabDelete.setOnClickListener {
            doOnClickDelete?.invoke()
        }

        val fabUnlock = findViewById<FloatingActionButton>(ViewIds.fabUnlock)
        fabUnlock.setOnClickListener {
            doOnClickUnlock?.invoke()
        }
    }
}
