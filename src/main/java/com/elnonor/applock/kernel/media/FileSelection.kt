package com.elnonor.applock.kernel.media

/**
 * Holds a path and a size in bytes; both default to empty and zero.
 */
class FileSelection {
    var path : String = ""
    var size: Long = 0
}
