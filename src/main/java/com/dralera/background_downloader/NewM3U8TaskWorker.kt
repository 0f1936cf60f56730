/*
 * Runs the inherited work body as a coroutine-based worker whose doWork result is whatever
 * doWorkBody returns, executed on the IO dispatcher.
 */
package com.dralera.background_downloader

import android.content.Context
import androidx.work.WorkerParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class NewM3U8TaskWorker(context: Context, params: WorkerParameters) : TaskWorker(context, params) {
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    /**
     * Switches to the IO dispatcher so the body runs off the caller's thread.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        doWorkBody()
    }
}
