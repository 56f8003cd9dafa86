/*
 * One image bucket: id, display name, image count, cover item, selected flag.
 */
package com.elnonor.applock.kernel.media

import com.elnonor.applock.kernel.album.MediaItem

class ImageBucket {
    var bucketId: String = ""
    var displayName: String = ""
    var imageCount: Int = 0
    var cover: MediaItem = MediaItem()
    var selected = false
}
