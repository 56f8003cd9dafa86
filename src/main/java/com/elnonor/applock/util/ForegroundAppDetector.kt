/*
 * Finds which app is in the foreground, using one of three system sources chosen by API level and
 * a caller flag. On Lollipop and later, the source is either the last ten seconds of usage events
 * or the running process list; before Lollipop it is the running task list. detectForegroundApp
 * hands package and class to a callback, while getForegroundPackage returns only the package.
 * Failures in the lookups end as empty strings or a null component, so callers must read "" as
 * unknown. Nothing is cached: each call queries the system services again.
 */
package com.elnonor.applock.util

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.usage.UsageEvents
import android.content.ComponentName
import android.content.Context
import android.os.Build
import app.android.extensions.ContextUtils

object ForegroundAppDetector {
    /**
     * The process-list path has no class name, so the callback's second argument is "" there; a
     * null task result before Lollipop is reported as ("", "").
     */
    fun detectForegroundApp(ctx: Context, useUsageStats: Boolean, cb: (String, String) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (useUsageStats) {
                val cn = getTopComponentFromUsageStats(ctx)
                cb(cn.packageName, cn.className)
            } else {
                cb(getTopAppFromProcesses(ctx), "")
            }
        } else {
            val cn = getTopActivityFromTasks(ctx)
            if (cn != null) {
                cb(cn.packageName, cn.className)
            } else {
                cb("", "")
            }
        }
    }

    /**
     * Asks for i+1 tasks and reads index i, returning the package of the first task with a running
     * activity; once fewer than i+1 tasks come back, the index throws and the method returns "".
     */
    @SuppressLint("NewApi")
    fun getTopAppFromTasks(ctx: Context): String {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        var i = 0
        if (am != null) {
            while (true) {
                val n: ActivityManager.RunningTaskInfo? = try {
                    val apps = am.getRunningTasks(i + 1)
                    apps[i]
                } catch (e: Exception) {
                    return ""
                }
                if (n != null && n.numRunning > 0) {
                    return n.topActivity?.packageName ?: ""
                }
                i++
            }
        }
        return ""
    }

    /**
     * Keeps overwriting with each MOVE_TO_FOREGROUND event in the window (now minus 10,000 ms up
     * to now), so the newest one wins. With no such event the result is ""; an exception returns
     * whatever was found before it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun getTopAppFromUsageStats(ctx: Context): String {
        var topActivity = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val usm = ContextUtils.getUsageStatsManager(ctx)
                if (usm != null) {
                    val time = System.currentTimeMillis()
                    val usageEvents = usm.queryEvents(time - 1000 * 10, time)
                    val event = UsageEvents.Event()
                    while (usageEvents.hasNextEvent()) {
                        usageEvents.getNextEvent(event)
                        if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            topActivity = event.packageName
                        }
                    }
                    return topActivity
                } else {
                    return ""
                }
            } catch (e: Exception) {
                return topActivity
            }

        } else {
            return topActivity
        }
    }

    /**
     * Same ten-second scan as getTopAppFromUsageStats but keeps package and class together; a
     * missing manager, no matching event or an early exception with nothing found all give
     * ComponentName("", "").
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun getTopComponentFromUsageStats(ctx: Context): ComponentName {
        var tmp: ComponentName? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val usm = ContextUtils.getUsageStatsManager(ctx)
                if (usm != null) {
                    val time = System.currentTimeMillis()
                    val usageEvents = usm.queryEvents(time - 1000 * 10, time)
                    val event = UsageEvents.Event()
                    while (usageEvents.hasNextEvent()) {
                        usageEvents.getNextEvent(event)
                        if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            tmp = ComponentName(event.packageName, event.className)
                        }
                    }
                } else {
                    return ComponentName("", "")
                }
            } catch (e: Exception) {
                return tmp ?: ComponentName("", "")
            }

        }
        return tmp ?: ComponentName("", "")
    }

    /**
     * Package-only form of detectForegroundApp; the usage-events path here takes no class, and any
     * exception leaves "".
     */
    fun getForegroundPackage(ctx: Context, useUsageStats: Boolean): String {
        var pkgName = ""
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pkgName = if (useUsageStats) {
                    getTopAppFromUsageStats(ctx)
                } else {
                    getTopAppFromProcesses(ctx)
                }
            } else {
                pkgName = getTopAppFromTasks(ctx)
            }
        } catch (e: Exception) {

        }
        return pkgName
    }

    /**
     * Same task walk as getTopAppFromTasks, but returns the whole top activity component, or null
     * when no task qualifies or the lookup throws.
     */
    @SuppressLint("NewApi")
    fun getTopActivityFromTasks(ctx: Context): ComponentName? {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        var i = 0
        if (am != null) {
            while (true) {
                val n: ActivityManager.RunningTaskInfo? = try {
                    val apps = am.getRunningTasks(i + 1)
                    apps[i]
                } catch (e: Exception) {
                    return null
                }
                if (n != null && n.numRunning > 0) {
                    return n.topActivity
                }
                i++
            }
        }
        return null
    }

    /**
     * The loop has no bound check: it ends by returning a match, or when pos passes the end of the
     * list (or the list is null) and the resulting exception is turned into "".
     */
    private fun getTopAppFromProcesses(context: Context): String {
        val mActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // 返回第一个前台且只含一个包名的进程的包名
        if (mActivityManager != null) {
            var temp: MutableList<ActivityManager.RunningAppProcessInfo>? = null
            try {
                temp = mActivityManager.runningAppProcesses
                var pos = 0
                while (true) {
                    if (temp == null) throw NullPointerException()
                    if (temp!![pos].importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        temp!![pos].pkgList.size == 1) {
                        return temp!![pos].pkgList.get(0)
                    }
                    pos++
                }
            } catch (e: Exception) {
                return ""
            } finally {
                // Runs on every exit, including after a match; the returned package string is
                // taken before the list is cleared.
                temp?.clear()
            }
        }
        return ""
    }
}
