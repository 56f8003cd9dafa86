/*
 * Enumerates storage locations, with an ALL value beside the specific ones.
 */
package app.imageloader

enum class StorageLocation {
    DATA,
    SDCARD,
    STORE,
    ALL
}
