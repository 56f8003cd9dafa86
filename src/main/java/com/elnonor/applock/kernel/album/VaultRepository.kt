package com.elnonor.applock.kernel.album

import com.elnonor.applock.kernel.hidden.HideFile

/**
 * The lists start empty and are allocated on first access. index is the mode (0 delete, 1 move out,
 * 2 hide); selection starts at -1, meaning nothing is selected.
 */
class VaultRepository {

    val mediaList:  MutableList<MediaItem> by lazy { mutableListOf(); }

    val fileList:  MutableList<HideFile> by lazy { mutableListOf() }

    val movPaths:  MutableList<String> by lazy { mutableListOf() }

    val delPaths:  MutableList<String> by lazy { mutableListOf() }

    val errPaths:  MutableList<String> by lazy { mutableListOf() }

    var index = -1

    private var selection = -1

    fun setSelection(position: Int) {
        this.selection = position
    }

    fun getSelection(): Int {
        return selection
    }

    @Suppress("UNUSED_PARAMETER")
    fun setCategory(category: Int) {
        // The value is not stored.
    }

    /**
     * The parent argument is accepted but ignored.
     */
    fun setCurrentFolder(parent: String) {
        // The value is not stored.
    }

    fun hasMedia(): Boolean {
        return mediaList.isNotEmpty()
    }

    companion object
}
