/*
 * Enumerates the cleanup choices, including NONE for taking no action.
 */
package app.imageloader

enum class CleanupAction {
    NONE,
    DELETE,
    REVERT,
    HIDE
}
