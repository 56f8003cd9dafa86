/*
 * Holds one album's name, item count and cover item for listings.
 */
package com.elnonor.applock.kernel.album

class AlbumInfo {

    var albumName = ""
    var count: Int = 0
    var cover : MediaItem = MediaItem()

    fun setMediaType(type:String){
    }
}
