package com.elnonor.applock.kernel.album

import com.elnonor.applock.kernel.hidden.HideFile

/**
 * The lists start empty and are allocated on first access. index starts at -1, meaning nothing is
 * selected.
 */
class VaultRepository {

    val mediaList:  MutableList<MediaItem> by lazy { mutableListOf(); }

    val fileList:  MutableList<HideFile> by lazy { mutableListOf() }

    val movPaths:  MutableList<String> by lazy { mutableListOf() }

    val delPaths:  MutableList<String> by lazy { mutableListOf() }

    val errPaths:  MutableList<String> by lazy { mutableListOf() }

    private var index = -1

    fun setSelection(position: Int) {
        this.index = position
    }

    fun getSelection(): Int {
        return index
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
