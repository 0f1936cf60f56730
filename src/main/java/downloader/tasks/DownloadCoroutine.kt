package downloader.tasks

import android.util.Log
import com.dralera.background_downloader.ParallelDownloadTaskWorker
import flow.ValueCollector
import kotlin.jvm.internal.y_2
import marker.NullMarker
import store.DownloadRequest
import store.DownloadResponse
import store.FailedResponse

/**
 * A suspendable block whose work is chosen by [downloadCoroutineType]:
 *  - `0`: calls the worker's `q()`, then logs that the chunk task could not be enqueued
 *    and marks the worker's task as failed. [param1] is the worker, [param2] the chunk context.
 *  - `1`: emits the held value to the collector in [param1] (null when it is the null marker)
 *    and clears the holder in [param2].
 *  - any other value: reads the response of the request in [param1]; on error a
 *    [FailedResponse] is built instead. Returns the response paired with `true`.
 */
internal val downloadCoroutine: suspend (
    downloadCoroutineType: Int,
    param1: Any?,
    param2: Any?,
) -> Any? = { downloadCoroutineType: Int, param1: Any?, param2: Any? ->
    when (downloadCoroutineType) {
        0 -> {
            val task = (param2 as ChunkContext).task
            val taskWorker = param1 as ParallelDownloadTaskWorker
            // q() runs before the failure is recorded.
            taskWorker.q()

            // enqueueing failed: fail this task
            Log.i("TaskWorker", "Failed to enqueue chunk task with id ${task.taskId}")
            // The error is stored before E becomes failed, so it is already set when that status
            // is seen.
            taskWorker.p = TaskError(
                type = ErrorType.general,
                description = "Failed to enqueue chunk task with id ${task.taskId}"
            )
            taskWorker.E.setValue(TaskStatus.failed)
            Unit
        }
        1 -> {
            val holder = param2 as y_2
            val collector = param1 as ValueCollector
            // The null marker stands for a held null, and the collector receives a real null for
            // it.
            val value = if (holder.a === NullMarker.VALUE) {
                null
            } else {
                holder.a
            }
            collector.emit(value)
            // The holder is cleared only after emit returns, so a throwing emit leaves the value
            // in place.
            holder.a = null
            Unit
        }
        else -> {
            val request = param1 as DownloadRequest
            val response: DownloadResponse = try {
                DownloadRequest.read(request, true)
            } catch (throwable: Throwable) {
                FailedResponse(
                    throwable,
                    request.counter().current()
                )
            }
            // The flag is always true, whether the read succeeded or failed.
            Pair(
                response,
                true
            )
        }
    }
}
