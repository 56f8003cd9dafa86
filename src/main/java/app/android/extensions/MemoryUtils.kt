/*
 * Total device memory comes from MemoryInfo.totalMem from API 16 on. Older levels use the value
 * from MemoryReader.readTotalMemory.
 */
package app.android.extensions

import android.app.ActivityManager
import android.os.Build

import app.memory.MemoryReader

fun ActivityManager.MemoryInfo.getTotalMem(): Long {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) this.totalMem else MemoryReader.readTotalMemory()
}
