package image.request

import app.imageloader.Identifiable

/**
 * Implemented by the request a target holds; the builder reuses or clears it.
 */
interface Request {
    /**
     * If it is the same request, do not redo it.
     */
    fun isRequestFor(loadable: Identifiable): Boolean

    /**
     * Called when target is assigned to view.
     */
    fun begin()

    fun clear()
}
