/*
 * Mutable options that a RequestBuilder fills and hands to each ImageRequest; defaults are both
 * caches on, priority 0, override size -1 and placeholder id 0.
 */
package image.request

import android.graphics.drawable.Drawable
import app.imageloader.StorageLocation

open class RequestOptions {

    val placeholder: Drawable? = null

    var priority: Int = 0

    var overrideWidth: Int = -1
        private set
    var overrideHeight: Int = -1
        private set
    var placeholderId: Int

    var diskCacheEnabled: Boolean = true

    var memoryCacheEnabled: Boolean = true

    var storageLocation = StorageLocation.DATA

    init {
        placeholderId = 0
    }


    companion object

}
