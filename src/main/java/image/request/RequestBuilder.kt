/*
 * Fluent builder that chooses one model to load (asset thumbnail, media file, app component, or a
 * restore, delete or hide model), collects options, and binds the result to an ImageView. into()
 * takes the view's target, skips work if its request is already for the same model, otherwise
 * clears the old request and starts an ImageRequest with a fetcher chosen by the model's type.
 * Each load call replaces the previous model, and the media-type setters only take effect on a
 * MediaModel, so they must follow loadFile.
 */
package image.request

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import app.image.load.AppIconTask
import app.image.load.BitmapTask
import app.image.load.ComponentKey
import app.image.load.GifTask
import app.image.load.ImageRequest
import app.image.load.MediaModel
import app.image.load.ThumbnailModel
import app.image.load.ThumbnailTask
import app.image.load.TypedMediaModel
import app.image.loader.load.TypedMediaTask
import app.imageloader.CleanupAction
import app.imageloader.Identifiable
import app.imageloader.ImageManager
import app.imageloader.MediaType

class RequestBuilder(ctx: Context) {

    private val options = RequestOptions()
    private val context: Context
    /**
     * Null until a load method runs; into() does nothing while it is null.
     */
    private var loadable: Identifiable? = null

    init {
        this.context = ctx
    }

    fun loadAsset(path: String): RequestBuilder {
        loadable = ThumbnailModel(context, path)
        return this
    }

    fun loadFile(path: String): RequestBuilder {
        loadable = MediaModel(path)
        return this
    }

    /* Performance settings ============================== */

    fun setMemoryCache(enabled: Boolean): RequestBuilder {
        options.memoryCacheEnabled = enabled
        return this
    }

    fun setDiskCache(enabled: Boolean): RequestBuilder {
        options.diskCacheEnabled = enabled
        return this
    }

    fun setPriority(priority: Int): RequestBuilder {
        options.priority = priority
        return this
    }

    fun restoreFile(path: String, destPath: String): RequestBuilder {
        val model = TypedMediaModel(path)
        model.setKind(CleanupAction.REVERT)
        model.setLabel(destPath)
        loadable = model
        return this
    }

    fun deleteFile(path: String, moveToHide: Boolean = false): RequestBuilder {
        val model = TypedMediaModel(path)
        // moveToHide true selects DELETE, false selects NONE.
        model.setKind(if (moveToHide) CleanupAction.DELETE else CleanupAction.NONE)
        loadable = model
        return this
    }

    fun hideFile(path: String, destPath: String): RequestBuilder {
        val model = TypedMediaModel(path)
        model.setKind(CleanupAction.HIDE)
        model.setLabel(destPath)
        loadable = model
        return this
    }

    /* File properties ============================== */

    fun setMimeType(mimeType: MediaType): RequestBuilder {
        val m = loadable
        // Ignored unless the current model is a MediaModel, so calling it before loadFile has no
        // effect.
        if (m is MediaModel) {
            m.setMediaType(mimeType)
        }
        return this
    }

    fun asGif(): RequestBuilder {
        val m = loadable
        if (m is MediaModel) {
            m.setMediaType(MediaType.GIF)
        }
        return this
    }

    fun asVideo(): RequestBuilder {
        val m = loadable
        if (m is MediaModel) {
            m.setMediaType(MediaType.VIDEO)
        }
        return this
    }

    fun loadResource(pkg: String, clz: String = ""): RequestBuilder {
        loadable = ComponentKey(pkg, clz)
        return this
    }

    fun setPlaceholderId(id: Int): RequestBuilder {
        options.placeholderId = id
        return this
    }

    /* Startup loading ============================== */

    fun into(view: ImageView) {
        // With no model set, the view's existing request stays untouched.
        loadable?.also { l ->
            val target = ImageManager.getOrCreateTarget(view)
            val prevRequest = target.request
            // If current model is same as before, then do not replace & restart.
            if (prevRequest?.isRequestFor(l) == true) {
                return
            }
            // Dispose old request.
            prevRequest?.clear()
            // Build new one.
            val fetcher = createFetcher(l)
            // When no fetcher matches the model type, no new request is built or started.
            if (fetcher != null) {
                val request = ImageRequest(context, options, target, l, fetcher)
                // Stored on the target so the next into() or cancelLoad on this view can compare
                // or clear it.
                target.request = request
                request.begin()
            }
        }
    }

    private fun createFetcher(model: Identifiable): Fetcher<Drawable>? {
        // Order matters: the GIF check comes first so GIF MediaModels get GifTask rather than
        // BitmapTask, and TypedMediaModel is tested before MediaModel.
        val isGifFile = model is MediaModel && model.isGif()
        return when {
            // Only the GIF task receives the disk-cache flag.
            isGifFile -> GifTask(context, model as MediaModel, options.diskCacheEnabled)
            model is ComponentKey -> AppIconTask(context, model)
            model is ThumbnailModel -> ThumbnailTask(model)
            model is TypedMediaModel -> TypedMediaTask(context, model)
            model is MediaModel -> BitmapTask(context, model)
            else -> null
        }
    }

    fun cancelLoad(view: ImageView) {
        // Unlike getOrCreateTarget, findTarget can return null, so a view that was never loaded is
        // a no-op.
        val target = ImageManager.findTarget(view)
        target?.request?.clear()
        target?.request = null
    }

}
