/*
 * Defines a load target that holds its current request, supplies its size through callbacks and
 * reacts to load start, completion and clearing.
 */
package app.imageloader

import android.graphics.drawable.Drawable
import image.request.Request

interface Target<R> {
    var request: Request?
    fun getSize(callback: SizeReadyCallback)
    fun removeSize(callback: SizeReadyCallback)
    fun onLoadStarted(placeholder: Drawable?)
    fun onResourceReady(resource: R, animate: Boolean)
    fun onLoadCleared(placeholder: Drawable?)
}
