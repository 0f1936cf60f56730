/*
 * Packs five untyped references and an integer selector into a Runnable, so one class can carry
 * several unrelated jobs to a thread. Type 0 turns a task or a chunk task into JSON and passes it
 * to a message channel along with a result listener. Type 1 drives a registered download: it
 * starts the record, polls it once a second and posts status maps to the main looper. It then
 * merges the playlist's segments when the download completes, and at the end removes the task from
 * the shared registry map. The other types only cast their parameters and forward them to static
 * helpers.
 */
package downloader.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.lifecycle.q_2
import channel.MessageChannel
import com.applovin.impl.J_2
import com.applovin.impl.d1_2
import com.applovin.impl.m2_2
import com.applovin.impl.mediation.MediationServiceImpl
import com.applovin.impl.mediation.ads.a_2
import com.applovin.impl.mediation.h_2
import com.applovin.impl.z2_2
import com.applovin.sdk.AppLovinAd
import engine.DownloadManager
import entry.DownloadRecord
import json.JsonCodec
import registry.TaskRegistry
import result.ResultCallback
import serial.SerializerLookup
import status.StatusNotifier
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.util.ArrayList

/**
 * A [Runnable] whose work is chosen by [runnableType]:
 *   - `0`: serializes a task (or a chunk task) and sends it through a message channel.
 *   - `1`: runs a download for a registered task, reports its progress and merges the `.ts` segments.
 *   - `2`, `3` and any other value: hand the parameters on to AppLovin helpers.
 *
 * The meaning of [param1] to [param5] depends on [runnableType].
 */
class TaskRunnable(
    val param1: Any?,
    val param2: Any?,
    val param3: Any?,
    val param4: Any?,
    val param5: Any?,
    val runnableType: Int,
) : Runnable {

    /**
     * Creates a download runnable (type `1`).
     *
     * @param registry registry holding the running tasks.
     * @param id id of the task in the registry.
     * @param url source handed to the download record.
     * @param headers headers handed to the download manager.
     * @param destination path of the merged output file.
     */
    constructor(
        registry: TaskRegistry,
        id: String,
        url: String,
        headers: Map<String, String>,
        destination: String,
    ) : this(
        registry,
        url,
        id,
        headers,
        destination,
        1,
    )

    /**
     * Executes the task based on the specified `runnableType`.
     */
    override fun run() {
        when (runnableType) {
            // The DownloadTask in param1 takes precedence. The chunk task in param2, which may
            // itself be null, is only read when param1 is null.
            0 -> {
                // call status callback for task
                val task = param1 as DownloadTask?
                val method = param3 as String
                val jsonData = if (task != null) {
                    JsonCodec.instance.encode(
                        DownloadTask.serializer(),
                        task
                    )
                } else {
                    JsonCodec.instance.encode(
                        SerializerLookup.nullable(ChunkTask.serializer()),
                        param2 as ChunkTask?
                    )
                }
                // For a chunk task the logged id reads null, because only the DownloadTask is
                // consulted here. The ResultListener of kind 1 wraps param5 so that the channel's
                // reply reaches that callback.
                Log.i("Callbacks", "Invoking $method for taskId ${task?.taskId}")
                (param4 as MessageChannel).call(
                    method,
                    jsonData, ResultListener(
                        param5 as ResultCallback,
                        1
                    )
                )
            }

            // The registry's tasks map is shared with other code. Removing the id from it
            // elsewhere is what stops a running download further down.
            1 -> {
                // handle tasks downloads
                val registry = param1 as TaskRegistry
                val tasks = registry.tasks
                // The secondary constructor stores url in param2 and id in param3, the reverse of
                // its own parameter order, so these reads match it.
                val id = param3 as String
                val url = param2 as String
                val headers = param4 as Map<String, String>
                val destination = param5 as String
                // Declared outside the try so the catch block can release a record that was
                // created before the failure.
                var record: DownloadRecord? = null
                try {
                    // If the task is absent when the thread starts, all work is skipped, but the
                    // finally block still removes the id and posts the ended notification.
                    if (tasks.containsKey(id)) {
                        // init download record
                        record = DownloadRecord(
                            url
                        )
                        // start download manager
                        DownloadManager.instance().start(record, headers)
                        // progress updates...
                        var downloading = true
                        while (downloading) {
                            // Each round blocks this thread for a second, so progress is reported
                            // about once per second. An interrupt here throws InterruptedException
                            // into the catch below.
                            Thread.sleep(1000)
                            // a state of 5 or more ends the download after this round
                            if (record.state >= 5) {
                                // The round still posts one more progress update before the loop
                                // ends, so listeners see the state that ended it.
                                downloading = false
                            }
                            // download status update
                            if (registry.listener != null) {
                                // Posted only when the registry has a listener. The map, including
                                // the task count, is built on this thread at the moment of
                                // posting.
                                Handler(Looper.getMainLooper()).post(
                                    StatusNotifier(
                                        hashMapOf(
                                            "id" to id,
                                            "progress" to record.progress(),
                                            "title" to record.title,
                                            "speed" to record.speed(),
                                            "status" to "downloading",
                                            "dest" to destination,
                                            "task" to tasks.size.toString()
                                        ),
                                        registry,
                                        0
                                    )
                                )
                            }
                            // check if the task was removed from the registry
                            if (!tasks.containsKey(id)) {
                                // stop the download
                                DownloadManager.instance().stop(record)
                                // status update "stopped"
                                Handler(Looper.getMainLooper()).post(
                                    StatusNotifier(
                                        hashMapOf(
                                            "id" to id,
                                            "progress" to record.progress(),
                                            "title" to record.title,
                                            "speed" to record.speed(),
                                            "status" to "stopped",
                                            "dest" to destination,
                                            "task" to tasks.size.toString()
                                        ),
                                        registry,
                                        1
                                    )
                                )
                                // One more second passes after the stop before the loop exits and
                                // the record's state decides the final status.
                                Thread.sleep(1000)
                                downloading = false
                            }
                        }
                        // Any state other than 5 or 7 is reported as failed. For example, a record
                        // stopped above whose state ends as 6 gives "failed".
                        var status = "failed"
                        if (record.state == 5) {
                            status = "complete"
                            val destinationFile = File(destination)
                            if (destinationFile.parentFile != null) {
                                // Missing parent folders are created first, because
                                // FileOutputStream cannot open a file in a directory that does not
                                // exist and would throw.
                                if (!destinationFile.parentFile!!.exists()) destinationFile.parentFile!!.mkdirs()
                            }
                            // merge the .ts segments into the destination file
                            if (!destinationFile.exists() || destinationFile.length() == 0L) {
                                // Merging only runs when the destination is missing or empty, so
                                // an existing non-empty file is kept as it is. readAllLines
                                // decodes the playlist as UTF-8, and any read error jumps to the
                                // catch.
                                val lines: List<String> =
                                    Files.readAllLines(
                                        Paths.get(
                                            record
                                                .playlistPath
                                        )
                                    )
                                val parts = ArrayList<String>()
                                for (line in lines) {
                                    // Only lines ending in .ts count as segments, and they are
                                    // kept in playlist order. Tags and other lines are dropped.
                                    if (line.endsWith(".ts")) {
                                        parts.add(line)
                                    }
                                }
                                FileOutputStream(destinationFile).use { out ->
                                    val file = File(record.playlistPath)
                                    // Segments are resolved against the absolute, normalized
                                    // folder of the playlist, so a relative name like a/1.ts lands
                                    // under it.
                                    val base =
                                        file.parentFile!!.toPath().toAbsolutePath().normalize()
                                    for (segment in parts) {
                                        val path =
                                            base.resolve(segment).normalize()
                                        // segments must stay inside the playlist folder
                                        if (!path.startsWith(base)) {
                                            // A name that climbs out of the folder is skipped.
                                            // With base /d/p, ../x.ts normalizes to /d/x.ts, which
                                            // does not start with /d/p.
                                            continue
                                        }
                                        val input = path.toFile()
                                        // Segments that do not exist are skipped without notice,
                                        // so the output can hold fewer segments than the playlist
                                        // lists.
                                        if (input.exists()) {
                                            FileInputStream(input).use { it.copyTo(out) }
                                        }
                                    }
                                }
                            }
                        } else if (record.state == 7) {
                            // A state of 7 is reported as canceled and merges nothing. The record
                            // is released and the final status is posted with progress fixed at
                            // 100% for every outcome.
                            status = "canceled"
                        }
                        // release the record
                        DownloadManager.instance().release(record)
                        // update status ...
                        Handler(Looper.getMainLooper()).post(
                            StatusNotifier(
                                hashMapOf(
                                    "id" to id,
                                    "progress" to "100%",
                                    "title" to record.title,
                                    "speed" to record.speed(),
                                    "status" to status,
                                    "dest" to destination,
                                    "task" to tasks.size.toString()
                                ),
                                registry,
                                2
                            )
                        )
                    }
                } catch (e: Exception) {
                    // print error
                    e.printStackTrace()
                    // keep the interrupt for the thread's owner
                    if (e is InterruptedException) Thread.currentThread().interrupt()
                    // a record that the download or the merge left behind is released here
                    record?.let { DownloadManager.instance().release(it) }
                } finally {
                    // remove the task from the registry
                    tasks.remove(id)
                    // report that the task has ended
                    Handler(Looper.getMainLooper()).post(
                        StatusNotifier(
                            hashMapOf(
                                "id" to "",
                                "dest" to destination,
                                "task" to tasks.size.toString()
                            ),
                            registry,
                            3
                        )
                    )
                }
            }

            // Each parameter is cast to the type the static helper expects. A mismatched argument
            // throws ClassCastException before the helper is called.
            2 -> {
                d1_2.b(
                    param1 as d1_2,
                    param2 as View,
                    param3 as FrameLayout,
                    param4 as ViewTreeObserver,
                    param5 as J_2
                )
            }

            // The same forwarding pattern with a different helper and different argument types.
            // Nothing happens here besides the casts.
            3 -> {
                m2_2.d(
                    param1 as m2_2,
                    param2 as q_2,
                    param3 as AppLovinAd,
                    param4 as ViewGroup,
                    param5 as Activity
                )
            }

            else -> {
                // Every runnableType other than 0 to 3 reaches this branch, so its casts decide
                // whether an unexpected type runs or fails.
                MediationServiceImpl.h(
                    param1 as MediationServiceImpl,
                    param2 as z2_2,
                    param3 as h_2,
                    param4 as Activity,
                    param5 as a_2.a_3
                )
            }
        }
    }
}
