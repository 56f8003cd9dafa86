/*
 * AsyncTask whose work and completion handler are supplied as lambdas after construction. Set them
 * before execute: doInBackground reads backgroundTask on the worker thread, and onPostExecute
 * reads postExecuteCallback on the main thread. A throw from either lambda is printed and
 * absorbed, and a background failure becomes a null result that is still passed to the
 * post-execute callback. With no background task set, the result is null.
 */
package app.android.extensions

import android.os.AsyncTask

open class SafeAsyncTask<Params, Progress, Result> : AsyncTask<Params, Progress, Result?>() {
    private var backgroundTask: ((task: SafeAsyncTask<Params, Progress, Result>) -> Result?)? = null
    private var postExecuteCallback: ((result: Result?) -> Unit)? = null
    private var preExecuteCallback: (() -> Unit)? = null

    fun setBackgroundTask(task: ((task: SafeAsyncTask<Params, Progress, Result>) -> Result?)?) {
        backgroundTask = task
    }

    fun setPostExecuteCallback(callback: ((result: Result?) -> Unit)?) {
        postExecuteCallback = callback
    }


    override fun doInBackground(vararg params: Params): Result? {
        return try {
            // The params given to execute are not passed on. The lambda receives the task itself,
            // for example so it can check isCancelled.
            backgroundTask?.invoke(this)
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }

    /**
     * AsyncTask skips this method for a cancelled task and calls onCancelled instead, so the
     * callback does not run in that case.
     */
    override fun onPostExecute(result: Result?) {
        super.onPostExecute(result)
        try {
            postExecuteCallback?.invoke(result)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        try {
            preExecuteCallback?.invoke()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
