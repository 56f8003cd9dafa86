/*
 * Receives a width and height once the measured size is available.
 */
package app.imageloader

interface SizeReadyCallback {
    fun onSizeReady(width: Int, height: Int)
}
