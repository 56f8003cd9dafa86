/*
 * Binds requests to an ImageView. The request is kept in the view's tag under a fixed id,
 * measuring is delegated to a RequestTracker built on first use, and results are either set
 * directly or cross-faded in. onLoadStarted registers the attach listener if one is set and shows
 * the placeholder; onLoadCleared stops measuring, shows the placeholder and removes the listener.
 * isAttached keeps the listener from being added or removed twice.
 */
package app.image.load

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.view.View
import android.widget.ImageView
import androidx.annotation.IdRes
import com.elnonor.applock.R
import app.imageloader.RequestTracker
import app.imageloader.SizeReadyCallback
import app.imageloader.Target
import image.request.Request
import image.request.Resource

class ImageViewTarget(private val imageView: ImageView) : Target<Resource<Drawable>> {
    private val sizeDeterminer by lazy { RequestTracker(this.imageView) }
    private var attachListener: View.OnAttachStateChangeListener? = null
    private var isAttached: Boolean = false
    private var isCleared = false

    private val tag: Any?
        get() = this.imageView.getTag(tagId)

    private fun setTag(obj: Any?) {
        this.imageView.setTag(tagId, obj)
    }

    private fun addAttachListener() {
        val listener = this.attachListener
        if (listener != null && !this.isAttached) {
            this.imageView.addOnAttachStateChangeListener(listener)
            this.isAttached = true
        }
    }

    private fun removeAttachListener() {
        val listener = this.attachListener
        if (listener != null && this.isAttached) {
            this.imageView.removeOnAttachStateChangeListener(listener)
            this.isAttached = false
        }
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        if (this.isCleared) {
            return
        }
        this.sizeDeterminer.clear()
        this.imageView.setImageDrawable(placeholder)
        removeAttachListener()
    }

    override fun onLoadStarted(placeholder: Drawable?) {
        addAttachListener()
        this.imageView.setImageDrawable(placeholder)
    }

    override fun getSize(cb: SizeReadyCallback) {
        this.sizeDeterminer.getSize(cb)
    }

    override fun removeSize(cb: SizeReadyCallback) {
        this.sizeDeterminer.removeSize(cb)
    }

    override fun onResourceReady(resource: Resource<Drawable>, animate: Boolean) {
        // Without animation, the new drawable replaces the current one at once.
        if (!animate) {
            this.imageView.setImageDrawable(resource.get())
            return
        }
        // Cross-fade from the current drawable (or transparent) to the new one
        val drawable = resource.get()
        val drawable2 = this.imageView.drawable
        // With no current drawable, the fade starts from ColorDrawable(0), which is fully
        // transparent.
        val fromDrawable = drawable2 ?: ColorDrawable(0)

        val transitionDrawable = TransitionDrawable(arrayOf(fromDrawable, drawable))
        // Cross-fading hides the old layer while the new one appears, over 300 ms.
        transitionDrawable.setCrossFadeEnabled(true)
        transitionDrawable.startTransition(300)
        this.imageView.setImageDrawable(transitionDrawable)
    }

    /**
     * Kept in the view's tag so the request travels with the view. Reading returns null when the
     * tag holds anything other than a Request.
     */
    override var request: Request?
        set(request) {
            setTag(request)
        }
        get() {
        val tag = this.tag
        return if (tag is Request) {
            tag
        } else null
    }

    companion object {
        /**
         * A resource id is used as the tag key, so it does not clash with the view's plain tag.
         */
        @IdRes
        private val tagId: Int = R.id.tag_purple_img_view
    }
}
