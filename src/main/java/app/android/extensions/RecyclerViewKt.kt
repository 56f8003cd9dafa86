/*
 * Helpers for RecyclerView that swap in or mute the item animator, stop scrolling without
 * throwing, rebuild a grid when its span count changes, and reach a view holder's context.
 */
package app.android.extensions

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import org.nortatec.special.base.sipuli.view.vr.MyDefaultItemAnimator

/** set my item animator */
internal fun RecyclerView.applyMyItemAnimator() {
    itemAnimator = MyDefaultItemAnimator()
}

/** 关闭动画 */
internal fun RecyclerView.closeItemAnimator() {
    // A null animator is left alone; zero durations, plus turning off change animations on a
    // SimpleItemAnimator, make item updates appear at once.
    itemAnimator?.apply {
        addDuration = 0
        changeDuration = 0
        moveDuration = 0
        removeDuration = 0
        if (this is SimpleItemAnimator) {
            supportsChangeAnimations = false
        }
    }
}

/** 不会抛出异常的停止滚动 */
internal fun RecyclerView.stopScrollSafe() {
    runCatching {
        stopScroll()
    }
}

/**
 * 更新 span count
 */
internal fun RecyclerView.updateSpanCount(spanCount: Int) {
    try {
        // Only a GridLayoutManager is handled, and an unchanged count returns early so no rebuild
        // happens; any exception during the rebuild is swallowed.
        val mgr = layoutManager as? GridLayoutManager ?: return
        if (spanCount == mgr.spanCount) {
            return
        }

        // 移除所有的视图
        removeAllViews()
        // 清空回收池
        recycledViewPool.clear()
        // 更新 span count
        mgr.spanCount = spanCount
        // 刷新适配器
        adapter?.notifyDataSetChanged()
    } catch (e: Exception) {
    }
}

internal val RecyclerView.ViewHolder.context: Context
    get() = itemView.context
