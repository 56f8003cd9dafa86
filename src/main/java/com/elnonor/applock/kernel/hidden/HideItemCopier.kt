package com.elnonor.applock.kernel.hidden

import com.elnonor.applock.kernel.album.MediaStorage

/**
 * HideItemCopier builds a HideFile for a copy of a hidden file. The copy points back to the source
 * through fromPath and gets a fresh destination from MediaStorage.pickRandomPath. Size, dbId and
 * title keep their defaults.
 */
object HideItemCopier {
    fun createCopy(srcFile: HideFile): HideFile {
        val newDestPath = MediaStorage.pickRandomPath(MediaDao.buildFileName(srcFile), MediaStorage.MediaType.FILES)
        val newItem = HideFile()
        newItem.name = srcFile.name
        // Setting fromPath makes the copy's getExtension read the source's stored path rather than
        // the new destination.
        newItem.fromPath = srcFile.path
        newItem.path = newDestPath
        newItem.mimeType = srcFile.mimeType
        newItem.timestamp = System.currentTimeMillis()
        newItem.duration = srcFile.duration
        newItem.artist = srcFile.artist
        return newItem
    }
}
