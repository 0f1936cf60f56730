package com.linkedin.audiencenetwork.core.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * The base of a caller's background work. [LinkedInAudienceNetworkWorker] builds the subclass by
 * its (Context, WorkerParameters) constructor through [LiWorkerFactory] and runs its [doWork].
 */
abstract class CustomizedWorker<T>(
    protected val appContext: Context,
    protected val workerParams: WorkerParameters
) {
    abstract suspend fun doWork(): ListenableWorker.Result
}
