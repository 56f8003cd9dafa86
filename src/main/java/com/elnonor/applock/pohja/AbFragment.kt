/*
 * Gives fragments two shortcuts into a host AiActivity: finishHost finishes it with a
 * transition, and stopAppService forwards to the host's own method. Any other kind of host is
 * ignored.
 */
package com.elnonor.applock.pohja

import com.elnonor.applock.util.safeContext
import org.nortatec.special.base.sipuli.BaseFragment

abstract class AbFragment : BaseFragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun finishHost() {
        (safeContext as? AiActivity)?.finishWithTransition()
    }

    fun stopAppService() {
        (safeContext as? AiActivity)?.stopAppService()
    }
}
