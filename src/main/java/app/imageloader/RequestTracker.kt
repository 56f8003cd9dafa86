package app.imageloader


import android.view.ViewTreeObserver
import android.widget.ImageView

/**
 * Waits until the ImageView has a size and hands it to the callbacks that asked for it. A view
 * already laid out answers at once; otherwise the callbacks wait for the next pre-draw pass.
 */
class RequestTracker(private val view: ImageView) {
    private val callbacks = ArrayList<SizeReadyCallback>()
    private var layoutListener: ViewTreeObserver.OnPreDrawListener? = null

    private fun currentWidth() = view.width - view.paddingLeft - view.paddingRight

    private fun currentHeight() = view.height - view.paddingTop - view.paddingBottom

    fun getSize(cb: SizeReadyCallback) {
        val width = currentWidth()
        val height = currentHeight()
        if (width > 0 && height > 0) {
            cb.onSizeReady(width, height)
            return
        }
        if (!callbacks.contains(cb)) callbacks.add(cb)
        if (layoutListener == null) {
            val listener = ViewTreeObserver.OnPreDrawListener {
                checkCurrentDimens()
                true
            }
            layoutListener = listener
            view.viewTreeObserver.addOnPreDrawListener(listener)
        }
    }

    fun removeSize(cb: SizeReadyCallback) {
        callbacks.remove(cb)
    }

    private fun checkCurrentDimens() {
        if (callbacks.isEmpty()) return
        val width = currentWidth()
        val height = currentHeight()
        if (width <= 0 || height <= 0) return
        for (cb in ArrayList(callbacks)) {
            cb.onSizeReady(width, height)
        }
        clear()
    }

    fun clear() {
        val observer = view.viewTreeObserver
        if (observer.isAlive) observer.removeOnPreDrawListener(layoutListener)
        layoutListener = null
        callbacks.clear()
    }
}
