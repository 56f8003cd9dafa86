/*
 * Adds a context and a thumbnail path computed on first access from the path and the video flag,
 * so set the media type before reading thumbPath.
 */
package app.image.load

import android.content.Context
import app.device.ThumbnailHelper

class ThumbnailModel : MediaModel {
    val context: Context
    val thumbPath: String by lazy { ThumbnailHelper.getThumbnailPath(context, path, this.isVideo()) }

    constructor(context: Context, path: String) : super(path) {
        this.context = context
    }
}
