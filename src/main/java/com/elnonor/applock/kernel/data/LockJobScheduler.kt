/*
 * Keeps a background check going: reset runs AppLockHelper.showLockIfNeeded and then, even if that
 * throws, schedules a persisted JobScheduler job for LcService.
 */
package com.elnonor.applock.kernel.data

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.elnonor.applock.service.LcService
import com.elnonor.applock.util.AppLockHelper

object LockJobScheduler {


    fun reset(ctx: Context) {
        try {
            AppLockHelper.showLockIfNeeded(ctx)
        } catch (e: Exception) {
        } finally {
            scheduleJob(ctx)
        }
    }


    /**
     * Schedules job id 101 to run after six minutes, with 360,000 ms as both the minimum latency
     * and the deadline, and keeps it across reboots. Scheduling again with the same id replaces
     * the pending job; below Lollipop nothing happens.
     */
    fun scheduleJob(ctx: Context) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                val scheduler: JobScheduler =
                    ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
                val component = ComponentName(ctx.packageName, LcService::class.java.name)
                val jobInfo: JobInfo = JobInfo.Builder(101, component)
                    .setMinimumLatency(360_000L)
                    .setOverrideDeadline(360_000L)
                    .setPersisted(true)
                    .build()
                scheduler.schedule(jobInfo)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
