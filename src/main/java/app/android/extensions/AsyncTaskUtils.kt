/*
 * Starts an AsyncTask on a chosen executor. The default is the shared thread pool, so tasks run in
 * parallel rather than one after another. A failure to start, such as a second execute on the same
 * task, is printed instead of thrown.
 */
package app.android.extensions

import android.os.AsyncTask
import java.util.concurrent.Executor

fun <Params,  Progress,  Result>AsyncTask<Params, Progress, Result>.executeSafe(exec: Executor = AsyncTask.THREAD_POOL_EXECUTOR, vararg params: Params) {
    try {
        this.executeOnExecutor(exec, *params)
    } catch (t: Throwable) {
        t.printStackTrace()
    }
}

object AsyncTaskUtils {
    fun <Params, Progress, Result> executeSafe(task: AsyncTask<Params, Progress, Result>, vararg params: Params) =
        task.executeSafe(AsyncTask.THREAD_POOL_EXECUTOR, *params)
}
