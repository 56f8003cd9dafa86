package com.elnonor.applock.kernel.data

import java.util.Comparator

/**
 * Orders locked apps first, then mail/message apps (galleries last among them),
 * then by label ignoring case.
 */
class ItemComparator : Comparator<AppInfo> {
    companion object {
        val Instance = ItemComparator()
    }

    override fun compare(a: AppInfo, b: AppInfo): Int {
        if (a.locked && !b.locked) return -1
        if (!a.locked && b.locked) return 1
        var mailA = AppLister.isMailPackage(a.packageName)
        var mailB = AppLister.isMailPackage(b.packageName)
        return if (mailA == mailB) {
            // With both apps in the mail group, a gallery app on the left goes after the other
            // app. When both are galleries they are ordered by label.
            val galleryA = mailA && AppLister.isGalleryPackage(a.packageName)
            val galleryB = mailB && AppLister.isGalleryPackage(b.packageName)
            if (galleryA && !galleryB) 1
            else if (galleryB && !galleryA) -1
            else a.label.compareTo(b.label, ignoreCase = true)
        } else if (!mailB) -1
        else 1
    }
}
