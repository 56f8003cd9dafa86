/*
 * Describes a media file by its path, which serves as both its id and its hash. The media type
 * defaults to IMAGE and is set afterwards.
 */
package app.image.load

import app.imageloader.Identifiable
import app.imageloader.MediaType

open class MediaModel(val path: String) : Identifiable {

    private var mediaType = MediaType.IMAGE

    fun isGif(): Boolean {
        return mediaType == MediaType.GIF
    }

    fun isVideo(): Boolean {
        return mediaType == MediaType.VIDEO
    }

    override val id: String
        get() = path

    override fun hashCode(): Int {
        return path.hashCode()
    }

    /**
     * Equal to any Identifiable with the same id, including subclasses such as ThumbnailModel.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj is Identifiable) {
            return this.id == obj.id
        }
        return false
    }

    fun setMediaType(mediaType: MediaType) {
        this.mediaType = mediaType
    }
}
