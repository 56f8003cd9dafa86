/*
 * Remembers the last two pushed packages and when the latest push happened. isRepeatedLaunch uses
 * this to tell whether a package is launched again right after one that
 * AppLister.isPackageInstallerPackage accepts.
 */
package com.elnonor.applock.kernel.data

class UnlockQueue {

    private val queueLazy: Lazy<ArrayList<String>> = lazy { arrayListOf() }
    private val queue: ArrayList<String> get() = queueLazy.value

    private var lastLaunchTime: Long = 0L

    // Keeps only the two most recent packages
    fun push(pkg: String) {
        queue.add(pkg)
        if (queue.size > 2) queue.removeAt(0)
        lastLaunchTime = System.currentTimeMillis()
    }

    fun getLatest(): String {
        return if (queue.isEmpty()) "" else queue[queue.size - 1]
    }

    fun getPrevious(): String {
        return if (queue.size < 2) "" else queue[queue.size - 2]
    }

    fun isRepeatedLaunch(pkg: String): Boolean {
        val elapsed = System.currentTimeMillis() - lastLaunchTime
        // Only pushes within the last 3000 ms count. For example, push("a"), then push an
        // installer package, then call isRepeatedLaunch("a") a second later, and the result is
        // true.
        if (elapsed > 3000) return false

        val latest = getLatest()
        val previous = getPrevious()
        return latest.isNotEmpty()
                && previous.isNotEmpty()
                && pkg == previous
                && AppLister.isPackageInstallerPackage(latest)
    }

    fun clear() {
        queue.clear()
    }
}
