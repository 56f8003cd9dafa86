/*
 * Loads an R at a given size into a ResourceCallback; cancellable.
 */
package image.request

interface Fetcher<R> {
    fun load(width: Int, height: Int, callback: ResourceCallback<R>)
    fun cancel()
}
