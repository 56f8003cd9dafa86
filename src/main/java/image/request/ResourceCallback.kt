/*
 * Receives a loaded resource, possibly null, and whether it came from cache.
 */
package image.request

interface ResourceCallback<R> {
    fun onResourceReady(resource: Resource<R>?, isFromCache: Boolean)
}
