package com.elnonor.applock.kernel.data

import com.chad.library.adapter.base.d.a_2

class LockItem(
    private val header: Boolean,
    val count: Int,
    val name: String,
    val enabled: Boolean,
    var appInfo: AppInfo?
) : a_2() {

    /**
     * Header rows report true here, so the adapter base can tell them from app rows.
     */
    override fun a(): Boolean {
        return header
    }
}
