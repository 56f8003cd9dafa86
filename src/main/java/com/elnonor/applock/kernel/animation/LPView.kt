package com.elnonor.applock.kernel.animation

import android.content.Context
import android.util.AttributeSet
import com.elnonor.applock.kernel.lock.PatternView3
import com.elnonor.applock.util.SettingsStore

/**
 * Pattern view that hands its lifecycle calls to a PatternView proxy built from the animation
 * data.
 */
class LPView : PatternView3 {
    private var data: AnimationData = AnimationData.getDefaultInstance()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun setData(data: AnimationData) {
        super.setData(data)
        this.data = data
        // A new proxy is made on every setData, and the feedback and error settings are read into
        // it straight away.
        setProxy(PatternView(this, data))
        getProxy()?.setVibrateEnabled(SettingsStore.isTactileFeedback(context))
        // Error state is switched on when the pattern setting is off.
        getProxy()?.setErrorState(!SettingsStore.isPatternEnabled(context))
    }

    override fun onCreate() {
        super.onCreate()
        getProxy()?.onAttach()
    }

    override fun onDestroy() {
        super.onDestroy()
        getProxy()?.onDetach()
    }

    override fun onFinish() {
        super.onFinish()
        getProxy()?.onPause()
    }

    override fun onRestore() {
        super.onRestore()
        getProxy()?.onResume()
    }

    fun getData(): AnimationData {
        return data
    }
}
