package com.linkedin.audiencenetwork.core.work

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.reflect.KClass

/**
 * The [LinkedInAudienceNetworkWorker] class extends the `WorkManager`s [CoroutineWorker] class and provides a customized version
 * with additional functionalities required by the SDK.
 *
 * WorkManager is a library used for managing deferrable, asynchronous tasks which are expected to run even if the app exits or the device restarts.
 * The [CoroutineWorker] class enables the performing of tasks using coroutines.
 *
 * @property appContext The context of the application.
 * @property workerParams The parameters needed to configure the worker.
 *
 * @see LiWorkerFactory for creating the relevant worker.
 */
class LinkedInAudienceNetworkWorker(
    private val appContext: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * A missing ARGUMENT_CLASS_NAME yields an empty string, not null, so the factory always
     * receives a name. It is normally the value written by getInputDataFor when the work was
     * scheduled.
     */
    private val workerClassName = workerParams.inputData.getString(ARGUMENT_CLASS_NAME) ?: ""

    /**
     * Performs the asynchronous work defined by the [LinkedInAudienceNetworkWorker].
     *
     * First, it creates the relevant worker and then, it performs the work by calling the [doWork] method in the dispatchers' IO coroutine scope.
     *
     * Finally, regardless of success or failure, the result is returned.
     *
     * @return The result of the work, or Result.failure() if no worker could be created.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // The worker is rebuilt from its class name on every run, inside the IO dispatcher, so the
        // delegate's doWork also runs on IO.
        val worker = LiWorkerFactory.createWorker(appContext, workerClassName, workerParams)
        // A null from the factory becomes Result.failure().
        worker?.doWork() ?: Result.failure()
    }

    companion object {

        private const val ARGUMENT_CLASS_NAME = "ARGUMENT_CLASS_NAME"

        const val TAG = "LinkedInAudienceNetworkWorker"

        /**
         * Schedules a one-time Android Worker specified by the [LinkedInAudienceNetworkWorker] to enqueue work.
         *
         * This method will attempt to enqueue work only if the [WorkManager] is available.
         *
         * @param workRequest Details the information regarding where and when to enqueue a OneTimeWorkRequest for the work.
         * @param workPolicy The policy specifying how to deal with the work in case there is already a unique work with the same name.
         * @param logger Logs any given messages from the [scheduleWork] method with the corresponding log level and a tag.
         * @param exceptionHandler Handles any exceptions thrown within the method
         * @param dataBuilder an optional argument that can be used if the [CustomizedWorker] requires to have input data passed in
         * @see getUniqueWorkName
         */
        @SuppressLint("RestrictedApi")
        inline fun <reified worker : CustomizedWorker<*>> Context.scheduleWork(
            workRequest: OneTimeWorkRequest,
            workPolicy: ExistingWorkPolicy,
            logger: Logger,
            exceptionHandler: LiUncaughtExceptionHandler,
            dataBuilder: Data.Builder? = null
        ) = exceptionHandler.runSwallowing {
            // The JVM binary name of the reified type is used both as the unique work name and as
            // the class name the factory rebuilds from. For example, a nested class Inner inside
            // Outer in package a.b gives "a.b.Outer$Inner". At most one unique chain exists per
            // worker class, and workPolicy decides what happens when one is already enqueued.
            val uniqueWorkName = getUniqueWorkName(worker::class)

            logger.debug(TAG, {
                "scheduleOneTimeWork($uniqueWorkName) called > workRequest: $workRequest, workPolicy: $workPolicy"
            })

            // When WorkManager is unavailable, nothing is enqueued and only an error is logged.
            if (isWorkmanagerAvailable) {
                // Only requests that target this worker can be delegated to the customized worker
                if (workRequest.workSpec.workerClassName != LinkedInAudienceNetworkWorker::class.java.name) {
                    logger.warn(TAG, {
                        "Cannot schedule work for '$uniqueWorkName' > '$workRequest' must be of type '" +
                            "${LinkedInAudienceNetworkWorker::class.qualifiedName}'"
                    })
                    // This leaves only the runSwallowing lambda, so nothing is enqueued for a
                    // request built for another worker class.
                    return@runSwallowing
                }
                // This replaces any input already set on the request, so extra values must come
                // through dataBuilder. The class-name key is written last, so it overrides a value
                // under the same key in dataBuilder. The input must be set before enqueueing, or
                // the run cannot find its delegate.
                workRequest.workSpec.input = getInputDataFor(uniqueWorkName, dataBuilder)
                WorkManager.getInstance(this).enqueueUniqueWork(uniqueWorkName, workPolicy, workRequest)

                logger.debug(TAG, {
                    "scheduleOneTimeWork($uniqueWorkName) > enqueued the work request..."
                })
            } else {
                logger.error(TAG, {
                    "Cannot schedule work for '$uniqueWorkName' > 'WorkManager' is not available"
                })
            }
        }

        /**
         * Schedules a periodic Android Worker specified by the [LinkedInAudienceNetworkWorker] to enqueue work.
         *
         * This method will attempt to enqueue work only if the [WorkManager] is available.
         *
         * @param workRequest Details the information regarding where and when to enqueue a PeriodicWorkRequest for the work.
         * @param workPolicy The policy specifying how to deal with the work in case there is already a unique work with the same name.
         * @param logger Logs any given messages from the [scheduleWork] method with the corresponding log level and a tag.
         * @param exceptionHandler Handles any exceptions thrown within the method
         * @param dataBuilder an optional argument that can be used if the [CustomizedWorker] requires to have input data passed in
         * @see getUniqueWorkName
         */
        @SuppressLint("RestrictedApi")
        inline fun <reified worker : CustomizedWorker<*>> Context.scheduleWork(
            workRequest: PeriodicWorkRequest,
            workPolicy: ExistingPeriodicWorkPolicy,
            logger: Logger,
            exceptionHandler: LiUncaughtExceptionHandler,
            dataBuilder: Data.Builder? = null
        ) = exceptionHandler.runSwallowing {
            // Same naming as the one-time overload, so a one-time and a periodic schedule for one
            // worker class share a single unique name.
            val uniqueWorkName = getUniqueWorkName(worker::class)

            logger.debug(TAG, {
                "schedulePeriodicWork($uniqueWorkName) called > workRequest: $workRequest, workPolicy: $workPolicy"
            })

            if (isWorkmanagerAvailable) {
                // Only requests that target this worker can be delegated to the customized worker
                if (workRequest.workSpec.workerClassName != LinkedInAudienceNetworkWorker::class.java.name) {
                    logger.warn(TAG, {
                        "Cannot schedule work for '$uniqueWorkName' > '$workRequest' must be of type '" +
                            "${LinkedInAudienceNetworkWorker::class.qualifiedName}'"
                    })
                    return@runSwallowing
                }
                // Replaces the request's input, as in the one-time overload. The class-name key
                // overrides any same key in dataBuilder.
                workRequest.workSpec.input = getInputDataFor(uniqueWorkName, dataBuilder)
                WorkManager.getInstance(this).enqueueUniquePeriodicWork(uniqueWorkName, workPolicy, workRequest)

                logger.debug(TAG, {
                    "schedulePeriodicWork($uniqueWorkName) > enqueued the work request..."
                })
            } else {
                logger.error(TAG, {
                    "Cannot schedule work for '$uniqueWorkName' > 'WorkManager' is not available"
                })
            }
        }

        /**
         * Cancels the work identified by an unique name.
         *
         * This method attempts to cancel the work only if the [WorkManager] is available.
         *
         * @param logger Logs any given messages from the [cancelWork] method with the corresponding log level and a tag.
         * @see getUniqueWorkName
         */
        inline fun <reified worker : CustomizedWorker<*>> Context.cancelWork(
            logger: Logger
        ) {
            // The name must match the one used by scheduleWork. Unlike scheduleWork, this is not
            // wrapped in runSwallowing, so exceptions reach the caller.
            val uniqueWorkName = getUniqueWorkName(worker::class)

            logger.debug(TAG, { "cancelWork($uniqueWorkName) called" })

            if (isWorkmanagerAvailable) {
                // Cancels whatever is enqueued under this worker's name, whether it was scheduled
                // as one-time or periodic work.
                WorkManager.getInstance(this).cancelUniqueWork(uniqueWorkName)
            } else {
                logger.error(TAG, {
                    "Cannot cancel work for '$uniqueWorkName' > 'WorkManager' is not available"
                })
            }
        }

        /**
         * Creates the input data that is necessary for creating a relevant CustomizedWorker.
         *
         * @param uniqueWorkerName The unique name of the CustomizedWorker to create.
         * @param dataBuilder An optional builder holding additional input values; a new one is used when absent.
         * @return The input arguments needed for creating a relevant CustomizedWorker.
         * @see getUniqueWorkName
         */
        fun getInputDataFor(uniqueWorkerName: String, dataBuilder: Data.Builder?): Data =
            (dataBuilder ?: Data.Builder())
                .putString(ARGUMENT_CLASS_NAME, uniqueWorkerName)
                .build()

        /**
         * Returns a unique name for the specified worker.
         *
         * This name is typically provided to the [WorkManager] when enqueuing work.
         *
         * @param worker Is a class type which inherits from CustomizedWorker.
         * @return A unique name for the specified worker
         * @see getInputDataFor
         */
        fun getUniqueWorkName(worker: KClass<out CustomizedWorker<*>>): String = worker.java.name
    }
}
