/*
 * Shows apps grouped under section headers, each row with a lock switch, and supports filtering
 * them by label. setGroups flattens the groups into header and app rows, then rebuildGroups copies
 * them back into groups, the unfiltered snapshot. filter rebuilds the rows from that snapshot. The
 * snapshot and the rows share the same AppInfo objects, so changing locked on one shows in the
 * other.
 */
package com.elnonor.applock.ydin.mode

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elnonor.applock.R
import com.elnonor.applock.kernel.data.AppInfo
import com.elnonor.applock.kernel.data.LockItem
import com.elnonor.applock.kernel.data.LockManager
import com.elnonor.applock.kernel.data.SceneData
import com.elnonor.applock.kernel.permission.UsageAccessChecker
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.vekotin.SaView
import java.util.Locale

class ModeNewAdapter(
    layoutResId: Int, sectionHeadResId: Int, data: MutableList<LockItem> ?
) : BaseSectionQuickAdapter<LockItem, BaseViewHolder>(sectionHeadResId, data) {

    init {
        setNormalLayout(layoutResId)
    }

    private var groups = ArrayList<SceneData>()

    /**
     * Each header row starts a new SceneData whose id comes from the header's count field. Each
     * following app row joins the newest group, so data must begin with a header row.
     */
    private fun rebuildGroups() {
        groups.clear()
        for (i in data) {
            if (i.isHeader) {
                groups.add(SceneData().also {
                    it.id = i.count
                    it.name = i.name
                })
            } else if (i.appInfo != null) {
                groups[groups.size - 1].apps.add(i.appInfo!!)
            }
        }
    }

    fun setKeywords(keywords: MutableList<String>) {

    }

    /**
     * Two groups with 2 and 1 apps give five rows: header, app, app (last), header, app (last).
     */
    fun setGroups(appGroups: MutableList<SceneData>) {
        val list = mutableListOf<LockItem>()
        for (i in appGroups) {
            list.add(LockItem(true, i.id, i.name, false, null))
            i.apps.forEachIndexed { index, appInfo ->
                list.add(LockItem(false, i.id, i.name, index == i.apps.size - 1, i.apps[index]))
            }
        }
        setNewData(list)
        // This must run after setNewData, because it reads the new rows from data.
        rebuildGroups()
    }

    /**
     * Returns the group whose header is at or before adapter data index i. Each header resets the
     * group being built, and the loop returns once it reaches a header past i. For rows
     * H0,A1,A2,H3,A4 and i = 2, it returns H0's group with A1 and A2. For i = 4 it returns H3's
     * group.
     */
    fun getGroupAt(i: Int): SceneData? {
        try {
            val group = SceneData()
            for (j in 0 until data.size) {
                if (data[j].isHeader) {
                    if (j > i) return group
                    group.name = data[j].name
                    group.id = data[j].count
                    group.apps.clear()
                } else {
                    // An app row without appInfo throws here, so the catch below returns null.
                    group.apps.add(data[j].appInfo ?: throw NullPointerException())
                }
            }
            return group
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
    }

    /**
     * Stops at the first locked app it finds.
     */
    fun hasEnabledApp(): Boolean {
        for (group in getGroups()) {
            for (info in group.apps) {
                if (info.locked) {
                    return true
                }
            }
        }
        return false
    }

    fun getGroups(): MutableList<SceneData> {
        val list = mutableListOf<SceneData>()
        for (i in data) {
            if (i.isHeader) {
                list.add(SceneData().also {
                    it.id = i.count
                    it.name = i.name
                })
            } else if (i.appInfo != null) {
                list[list.size - 1].apps.add(i.appInfo!!)
            }
        }
        // With no rows, this falls back to the stored snapshot. Otherwise it rebuilds the groups
        // from the visible rows, which may be filtered.
        return if (data.isEmpty()) groups else list
    }

    override fun convert(helper: BaseViewHolder, item: LockItem) {
        val imgThumb = helper.getView<ImageView>(R.id.imgThumb)
        AppLockHelper.bindAppIcon(imgThumb, item.appInfo!!)

        helper.setText(R.id.tvAppName, item.appInfo!!.label)

        // The row's enabled flag is read as the last-in-group mark, and it hides the separator
        // under the last app of a group.
        val isLast = item.enabled
        helper.getView<View>(R.id.fl_support_line).visibility = if (isLast) View.INVISIBLE else View.VISIBLE

        val sa_view = helper.getView<SaView>(R.id.lockSwitch)
        sa_view.setChecked(item.appInfo!!.locked, false)
    }

    override fun convertHeader(helper: BaseViewHolder, item: LockItem) {
        helper.setText(R.id.tvTitle, item.name)
    }

    /**
     * Returns false as soon as any app is unlocked. The one exception is the
     * com.elnonor.notification app while usage access is not granted, which is skipped. The break
     * only leaves the inner loop, but allSelected stays false.
     */
    fun allPermissionsGranted(ctx: Context): Boolean {
        val usageGranted = UsageAccessChecker.hasUsageAccess(ctx)
        var allSelected = true
        for (group in getGroups()) {
            for (app in group.apps) {
                val usageApp = app.packageName == "com.elnonor.notification"
                if (app.locked || (usageApp && !usageGranted)) {
                    continue
                }
                allSelected = false
                break
            }
        }
        return allSelected
    }

    fun filter(keyword: String) {
        // An empty keyword restores every group from the snapshot, undoing an earlier filter.
        if (keyword.isEmpty()) {
            data.clear()
            for (info in groups) {
                data.add(LockItem(true, info.id, info.name, false, null))
                info.apps.forEachIndexed { index, appInfo ->
                    data.add(LockItem(false, info.id, info.name, index == info.apps.size - 1, info.apps[index]))
                }
            }
            notifyDataSetChanged()
            return
        }

        data.clear()
        for (info in groups) {
            val group = info.copy()
            for (appInfo in info.apps) {
                // Only the label is upper-cased; the keyword is used as passed. A label "Camera"
                // becomes "CAMERA" and so matches "CAM".
                if (appInfo.label.uppercase(Locale.getDefault()).contains(keyword)) {
                    group.apps.add(appInfo)
                }
            }
            // A group with no matching app gets no header row.
            if (group.apps.isNotEmpty()) {
                data.add(LockItem(true, info.id, info.name, false, null))
                group.apps.forEachIndexed { index, appInfo ->
                    data.add(LockItem(false, info.id, info.name, index == group.apps.size - 1, group.apps[index]))
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Reads each app's locked state back from LockManager, for example after auto-lock has seeded
     * its default list; the caller redraws.
     */
    fun refreshAutoLockState() {
        for (group in groups) {
            for (appInfo in group.apps) {
                // The rows hold these same AppInfo objects, so they show the new state on their
                // next bind.
                appInfo.locked = LockManager.instance.isPkgLocked(appInfo.packageName)
            }
        }
    }

    /**
     * Swaps in the new AppInfo both in the snapshot and in the first matching app row.
     */
    fun updateApp(updatedApp: AppInfo) {
        var entryIndex = -1
        for (j in data.indices) {
            val el = data[j]
            if (!el.isHeader && el.appInfo != null && el.appInfo!!.packageName == updatedApp.packageName) {
                entryIndex = j
                break
            }
        }
        for (group in groups) {
            val k = group.apps.indexOfFirst { it.packageName == updatedApp.packageName }
            if (k >= 0) group.apps[k] = updatedApp
        }
        if (entryIndex >= 0) {
            data[entryIndex].appInfo = updatedApp
            // Adapter positions come after any header views, so the data index is shifted by their
            // count.
            notifyItemChanged(entryIndex + headerLayoutCount)
        } else {
            // If the app has no row, for example because the filter hides it, the whole list is
            // redrawn.
            notifyDataSetChanged()
        }
    }
}
