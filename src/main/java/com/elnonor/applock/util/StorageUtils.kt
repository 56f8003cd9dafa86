/*
 * Decides whether a destination can hold a file while keeping a reserve that comes from system
 * settings. getStorageThreshold reads a percentage (default 10) and a byte cap (default 500 MB),
 * from Settings.Global on API 17 and later and from Settings.Secure before that. canCopyTo and
 * hasFreeSpace add that reserve to the file size and compare the sum against the parent
 * directory's free space. Both create missing parent directories as a side effect.
 */
package com.elnonor.applock.util

import android.content.Context
import android.os.Build
import android.text.TextUtils

import app.device.DisplayUtils
import com.elnonor.applock.AsuraApp

import java.io.File

/**
 * 存储设备相关工具
 */
object StorageUtils {
    /**
     * 获得存储设备的阈值
     */
    fun getStorageThreshold(ctx: Context, path: File): Long {
        val cr = ctx.contentResolver
        val sdkVersion = Build.VERSION.SDK_INT
        val percentage: Long
        val maxFlag: Long
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            percentage = android.provider.Settings.Global.getInt(
                cr, "sys_storage_threshold_percentage", 10
            ).toLong()
            maxFlag = android.provider.Settings.Global.getLong(
                cr, "sys_storage_threshold_max_bytes", 500 * 1024 * 1024
            )
        } else {
            percentage = android.provider.Settings.Secure.getInt(
                cr, "sys_storage_threshold_percentage", 10
            ).toLong()
            maxFlag = android.provider.Settings.Secure.getLong(
                cr, "sys_storage_threshold_max_bytes", 500 * 1024 * 1024
            )
        }
        // The reserve is the smaller of the percentage share and the cap. For example, 10% of a 64
        // GB volume is 6.4 GB, so the 500 MB cap applies.
        return Math.min(path.totalSpace * percentage / 100, maxFlag)
    }

    /**
     * 检查是否有足够的空间容纳文件
     */
    fun hasFreeSpace(ctx: Context, l: Long, destFile: File): Boolean {
        try {
            if (!destFile.parentFile.exists()) {//parent 目录不存在
                destFile.parentFile.mkdirs()
            }
            // Free space must cover the file plus the reserve. Any exception, such as a null
            // parent, makes the method return true.
            if (destFile.parentFile.freeSpace < l + getStorageThreshold(ctx, destFile.parentFile)) {
                return false
            }
            return true
        } catch (e: Exception) {
        }

        return true
    }

    /**
     * 是否能在指定目录创建一个文件
     */
    fun canCopyTo(ctx: Context, fromPath: File, destPath: File): Boolean {
        var destPath = destPath
        try {
            var canWrite = true
            if (destPath.parentFile != null && !destPath.parentFile.exists()) {
                canWrite = destPath.parentFile?.mkdirs() ?: false
            }
            // If the parent cannot be created, the checks move to a file with the same name in the
            // app's files directory.
            if (!canWrite) {
                try {
                    destPath = File(AsuraApp.getContext().filesDir, destPath.name)
                } catch (ex: Exception) {
                }

            }
        } catch (e: Exception) {
        }

        try {
            val totalSpace = destPath.parentFile?.freeSpace ?: 0

            if (destPath.parentFile == null) {
                return false
            }
            // hasFreeSpace repeats this comparison on the same directory, so both must pass. An
            // exception here skips straight to hasFreeSpace.
            if (totalSpace < fromPath.length() + getStorageThreshold(ctx, destPath.parentFile)) {
                return false
            }
        } catch (e: Exception) {
        }

        return hasFreeSpace(ctx, fromPath.length(), destPath)
    }

    /**
     * 是否为应用目录
     */
    fun isAppDataPath(file: String): Boolean {
        // This is a plain prefix test, and an empty string returns false.
        return !TextUtils.isEmpty(file) && file.startsWith("/data/data/")
    }
}
