package app.memory

import java.io.File

/** Reads the device's memory figures from /proc/meminfo. */
object MemoryReader {
    /** MemTotal in bytes, 0 when it cannot be read. */
    fun readTotalMemory(): Long {
        return try {
            val line = File("/proc/meminfo").readLines().firstOrNull { it.startsWith("MemTotal:") } ?: return 0L
            line.split(Regex("\\s+"))[1].toLong() * 1024L
        } catch (e: Exception) {
            0L
        }
    }
}
