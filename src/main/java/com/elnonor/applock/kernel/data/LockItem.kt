/*
 * Wraps one sectioned-list row; isHeader returns the constructor's header flag, and appInfo may be
 * null.
 */
package com.elnonor.applock.kernel.data

import com.chad.library.adapter.base.entity.JSectionEntity

class LockItem(
    private val header: Boolean,
    val count: Int,
    val name: String,
    val enabled: Boolean,
    var appInfo: AppInfo?
) : JSectionEntity() {

    override val isHeader: Boolean
        get() = header
}
