/*
 * Holds a scene with a numeric id, a display name and a comma-separated package string that
 * becomes a sorted list on first read. Equality compares ids only, and createIcon picks a shortcut
 * icon from the id.
 */
package com.elnonor.applock.kernel.data

import android.annotation.TargetApi
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import com.elnonor.applock.R

class Scene {

    var id: Long = 0L
    var name: String = ""
    var packageText: String = ""

    private var packageList: MutableList<String> = mutableListOf()

    constructor()

    constructor(id: Long, name: String) {
        this.id = id
        this.name = name
    }

    // Parsed lazily from the comma-separated packageText
    val packages: List<String>
        get() {
            // Parsing runs only while the cached list is empty, so an empty packageText is checked
            // again on every read. For example, "b,a" yields [a, b].
            if (packageList.isEmpty() && packageText.isNotEmpty()) {
                packageList = packageText.split(",").toMutableList()
                packageList.sort()
            }
            return packageList
        }

    /**
     * Positive ids are shifted up by two, so id 5 gives "7", while 0 and -1 stay as they are.
     */
    val idText: String
        get() = (if (id > 0) id + 2 else id).toString()

    override fun equals(other: Any?): Boolean {
        if (other is Scene) return other.id == id
        return super.equals(other)
    }

    override fun hashCode(): Int = id.hashCode()

    @TargetApi(Build.VERSION_CODES.O)
    fun createIcon(ctx: Context): Icon {
        return if (id == -1L)
            Icon.createWithResource(ctx, R.drawable.icon_shortcut_unlock_all)
        else
            Icon.createWithResource(ctx, R.drawable.icon_shortcut_default)
    }

    companion object
}
