package com.elnonor.applock.kernel.data

/**
 * app scene
 */
class SceneData(
    var id: Int = 0,
    var name: String = "",
    var apps: MutableList<AppInfo> = mutableListOf<AppInfo>()
) {

    /** Copies id and name only; the copy starts with an empty app list. */
    fun copy(): SceneData {
        // Only id and name carry over, so a scene copied this way must have its apps reloaded
        // before use.
        val result = SceneData()
        result.id = id
        result.name = name
        return result
    }

    companion object {

    }
}
