/*
 * JobService that hands each started job to a Handler built on the thread that creates the
 * service. The handler resets LockJobScheduler when job 101 runs, and then calls jobFinished
 * without asking for a reschedule. onStopJob drops every queued message and asks the system to
 * reschedule. onStartCommand returns START_STICKY.
 */
package com.elnonor.applock.service

import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Message
import com.elnonor.applock.kernel.data.LockJobScheduler

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LcService : JobService() {

    private val handler: Handler = Handler(Handler.Callback { msg ->
        try {
            // A non-JobParameters obj fails the cast, and the catch below handles it, so
            // jobFinished is skipped for that message.
            val jobParams = msg.obj as JobParameters

            // Reset job.
            val jobId = jobParams.jobId
            // Only job id 101 triggers a reset, while other ids are just finished.
            if (jobId == 101) {
                LockJobScheduler.reset(this@LcService)
            }

            // jobFinished is called here on every version that has JobService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                jobFinished(jobParams, false)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // Returning true marks the message as handled by this callback.
        true
    })

    override fun onStartJob(jobParameters: JobParameters): Boolean {
        // The work is posted instead of run inline, so onStartJob returns at once.
        val msg = Message.obtain(handler, 0)
        msg.obj = jobParameters
        handler.sendMessage(msg)

        // True tells the system the job keeps running until jobFinished is called.
        return true
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean {
        // This clears every pending message, so a stopped job's queued message never runs or calls
        // jobFinished.
        handler.removeCallbacksAndMessages(null)

        // Reschedule the job.
        return true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }
}
