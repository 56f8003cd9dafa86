/*
 * Distinguishes the kinds of media, keeping GIF apart from still images.
 */
package app.imageloader

enum class MediaType {
    IMAGE,
    VIDEO,
    GIF
}
