/*
 * Drives one image load for a Target through a status machine. begin resolves a size, either from
 * the override in options or by asking the target to measure. onSizeReady then moves to RUNNING
 * and starts the Fetcher with this request as its callback. onResourceReady marks the request
 * COMPLETE and passes the resource on, while clear cancels the fetcher, shows the placeholder and
 * stops size tracking. begin, clear and onSizeReady are synchronized on the request, but
 * onResourceReady is not.
 */
package app.image.load

import android.content.Context
import android.graphics.drawable.Drawable
import app.imageloader.Identifiable
import app.imageloader.SizeReadyCallback
import app.imageloader.Target
import image.request.Fetcher
import image.request.Request
import image.request.RequestOptions
import image.request.Resource
import image.request.ResourceCallback
import image.util.PlaceholderFactory

class ImageRequest(private val context: Context, private val options: RequestOptions, private val target: Target<Resource<Drawable>>, private val key: Identifiable, private val loader: Fetcher<Drawable>) : Request, SizeReadyCallback, ResourceCallback<Drawable> {
    private var drawable: Drawable? = null
    private var height: Int = 0
    private var resource: Resource<Drawable>? = null
    private var status: RequestStatus = RequestStatus.PENDING
    private var width: Int = 0

    /**
     * Uses the key's equals, which in the models shown here matches any Identifiable with the same
     * id.
     */
    override fun isRequestFor(key: Identifiable): Boolean {
        return key == this.key
    }

    private fun cancelLoader() {
        this.loader.cancel()
    }

    @Synchronized
    override fun begin() {
        // A running request is not restarted. A completed one replays its stored resource with
        // animate true, which the target receives as no fade.
        if (this.status == RequestStatus.RUNNING) {
            return
        }
        if (this.status == RequestStatus.COMPLETE) {
            onResourceReady(this.resource, true)
            return
        }
        this.status = RequestStatus.WAITING_FOR_SIZE
        // An override size skips measuring.
        if (PlaceholderFactory.isValidSize(this.options.overrideWidth, this.options.overrideHeight)) {
            onSizeReady(this.options.overrideWidth, this.options.overrideHeight)
        } else {
            this.target.getSize(this)
        }
        // With an override size, the load starts inside this call. If the fetcher answers from
        // cache during that call, the status is already COMPLETE, so the placeholder is skipped.
        if (this.status == RequestStatus.RUNNING || this.status == RequestStatus.WAITING_FOR_SIZE) {
            this.target.onLoadStarted(getPlaceholder())
        }
    }

    // Lazily resolves the placeholder, falling back to the resource id
    private fun getPlaceholder(): Drawable? {
        // Resolved once and kept. The options drawable wins over placeholderId, and an id of 0 or
        // less means there is no placeholder.
        if (this.drawable == null) {
            this.drawable = this.options.placeholder
            if (this.drawable == null && this.options.placeholderId > 0) {
                this.drawable = PlaceholderFactory.createPlaceholder(this.context, this.options.placeholderId)
            }
        }
        return this.drawable
    }

    @Synchronized
    override fun clear() {
        if (this.status == RequestStatus.CLEARED) {
            return
        }
        // Cancelling stops later deliveries from the task. A result already posted to the main
        // thread is dropped by the CLEARED check in onResourceReady.
        cancelLoader()
        this.target.onLoadCleared(getPlaceholder())
        this.target.removeSize(this)
        this.status = RequestStatus.CLEARED
    }

    enum class RequestStatus {
        PENDING,
        RUNNING,
        WAITING_FOR_SIZE,
        COMPLETE,
        FAILED,
        CLEARED
    }

    @Synchronized
    override fun onSizeReady(width: Int, height: Int) {
        // Ignored unless the request is waiting, so a late measurement after clear, or a second
        // size callback, does not start another load.
        if (this.status != RequestStatus.WAITING_FOR_SIZE) {
            return
        }
        this.status = RequestStatus.RUNNING
        this.width = width
        this.height = height
        this.loader.load(this.width, this.height, this)
    }

    override fun onResourceReady(resource: Resource<Drawable>?, animate: Boolean) {
        if (this.status == RequestStatus.CLEARED) {
            return
        }
        // A null resource is stored but leaves the status unchanged. The request stays RUNNING, so
        // begin will not restart it.
        this.resource = resource
        if (resource == null) {
            return
        }
        this.status = RequestStatus.COMPLETE
        // animate true marks a cache hit, which is shown without a fade. A fresh result passes
        // memoryCacheEnabled on as the target's animate flag.
        if (animate) {
            this.target.onResourceReady(resource, false)
        } else {
            this.target.onResourceReady(resource, this.options.memoryCacheEnabled)
        }
    }
}
