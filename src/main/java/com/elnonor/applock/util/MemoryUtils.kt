/*
 * Derives a memory threshold from the device's used memory, and converts byte counts to megabytes.
 */
package com.elnonor.applock.util

import android.content.Context

import app.android.common.utils.MemoryInfoProvider
import app.android.extensions.getTotalMem

object MemoryUtils {
    /**
     * 内存阈值：总内存与可用内存之差乘以一个随机比例；取不到总内存时为50MB
     */
    fun getMemoryThreshold(ctx: Context): Long {
        // The 50 MB default is returned when memory info is null or total memory is not positive.
        var thresholdMem = (50 * 1024 * 1024).toLong()
        val info = MemoryInfoProvider.getMemoryInfo(ctx)
        if (info != null) {
            val totalMem =
                info.getTotalMem()
            if (totalMem <= 0) {
                return thresholdMem
            }
            // The random value is scaled by 0.1. For example, 2 gives 0.2, so 4 GB total with 1 GB
            // available yields 0.6 GB.
            val randomIndex = RandomUtil.randomInRange(1, 3) * 0.1f
            thresholdMem = Math.abs(totalMem - info.availMem).times(
                randomIndex
            ).toLong()
        }
        return thresholdMem
    }

    /**
     * 转为MB
     */
    fun toMegabytes(i: Long): Long {
        // Integer division truncates: 1,572,864 bytes (1.5 MB) gives 1.
        return i / 1024 / 1024
    }
}
