/*
 * A lock-pattern view that hands its lifecycle to a PatternView proxy built from the theme.
 * setData creates the proxy and reads the tactile-feedback and pattern-enabled settings once.
 * onCreate, onDestroy, onFinish and onRestore forward to the proxy's onAttach, onDetach, onPause
 * and onResume.
 */
package com.elnonor.applock.kernel.animation

import android.content.Context
import android.util.AttributeSet
import com.elnonor.applock.kernel.lock.PatternView3
import com.elnonor.applock.util.SettingsStore

class LPView : PatternView3 {
    private var data: LiveThemeData = LiveThemeData.default

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun setData(data: LiveThemeData) {
        super.setData(data)
        this.data = data
        proxy = PatternView(this, data)
        proxy?.vibrateEnabled = SettingsStore.isTactileFeedback(context)
        // The proxy starts in its error state whenever the pattern is disabled in settings.
        proxy?.isErrorState = !SettingsStore.isPatternEnabled(context)
    }

    override fun onCreate() {
        super.onCreate()
        proxy?.onAttach()
    }

    override fun onDestroy() {
        super.onDestroy()
        proxy?.onDetach()
    }

    override fun onFinish() {
        super.onFinish()
        proxy?.onPause()
    }

    override fun onRestore() {
        super.onRestore()
        proxy?.onResume()
    }

    fun getData(): LiveThemeData {
        return data
    }
}
