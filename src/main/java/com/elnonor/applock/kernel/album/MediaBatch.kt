/*
 * Holds one batch of hidden files and album groups, with an index, label and count.
 */
package com.elnonor.applock.kernel.album

import com.elnonor.applock.kernel.hidden.HideFile

class MediaBatch {
    var items: List<HideFile>? = null
    var groups: List<AlbumInfo>? = null
    var index: Int = -1
    var label: String = ""
    var count: Int = 0

    companion object
}
