package com.linkedin.audiencenetwork.core.work

import android.content.Context
import android.util.Log
import androidx.work.WorkManager
import androidx.work.WorkerParameters

/** Builds the [CustomizedWorker] that a [LinkedInAudienceNetworkWorker] delegates to. */
object LiWorkerFactory {
    private const val TAG = "LiWorkerFactory"

    /**
     * @return the worker of class [workerClassName], or null when the name is empty, unknown, not a
     * [CustomizedWorker] or has no (Context, WorkerParameters) constructor.
     */
    fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParams: WorkerParameters
    ): CustomizedWorker<*>? =
        try {
            Class.forName(workerClassName)
                .asSubclass(CustomizedWorker::class.java)
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(appContext, workerParams)
        } catch (e: Exception) {
            Log.e(TAG, "Cannot create a CustomizedWorker named '$workerClassName'", e)
            null
        }
}

/** Whether WorkManager has been initialized, by the host app or by the SDK. */
val Context.isWorkmanagerAvailable: Boolean
    get() = WorkManager.isInitialized()
