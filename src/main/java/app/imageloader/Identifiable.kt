/*
 * Declares one read-only string id that implementers must expose.
 */
package app.imageloader

interface Identifiable {
    val id: String
}
