package com.elnonor.applock.kernel.media

/**
 * Holds a path and a size in bytes, plus the timestamp (an audio duration in ms) and name (its
 * artist) that AudioStore.extractMetadata fills; all default to empty and zero.
 */
class FileSelection {
    var path : String = ""
    var size: Long = 0
    var timestamp: Long = 0
    var name: String = ""
}
