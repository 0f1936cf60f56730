/*
 * Tests how LinkedInAudienceNetworkWorker's companion schedules and cancels work that runs a
 * delegate worker class. Each test gets a fresh SDK from startSdk, which also clears WorkManager,
 * and stops it in tearDown. Results are read back from WorkManager by the unique work name derived
 * from RecordingWorker, and waitUntil runs the main looper while it polls a work state.
 */
package com.linkedin.audiencenetwork

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.linkedin.audiencenetwork.core.work.CustomizedWorker
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.cancelWork
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.getInputDataFor
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.getUniqueWorkName
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.scheduleWork
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/**
 * The delegate under test: it appends the "extra" input string, or null when absent, to a list
 * shared by all instances, so tests clear the list before scheduling.
 */
class RecordingWorker(appContext: Context, workerParams: WorkerParameters) : CustomizedWorker<Unit>(appContext, workerParams) {
    override suspend fun doWork(): ListenableWorker.Result {
        extras += workerParams.inputData.getString("extra")
        return ListenableWorker.Result.success()
    }

    companion object {
        /**
         * Written from the worker's thread and read from the test thread.
         */
        val extras = java.util.concurrent.CopyOnWriteArrayList<String?>()
    }
}

class OtherWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    override fun doWork() = Result.success()
}

@RunWith(RobolectricTestRunner::class)
class WorkTest {
    /**
     * JUnit builds a new instance for each test, so startSdk runs once per test and pairs with
     * stopSdk in tearDown.
     */
    private val graph = startSdk()
    private val workManager = WorkManager.getInstance(app)
    private val name = getUniqueWorkName(RecordingWorker::class)

    @After
    fun tearDown() = stopSdk()

    /**
     * Empty when nothing was enqueued under RecordingWorker's unique name.
     */
    private fun infos() = workManager.getWorkInfosForUniqueWork(name).get()

    /**
     * Every request made here carries "from the caller" as the extra, so a recorded value proves
     * the caller's input reached the delegate.
     */
    private fun schedule(request: OneTimeWorkRequest) = app.scheduleWork<RecordingWorker>(
        request, ExistingWorkPolicy.REPLACE, graph.logcatLogger(), graph.liUncaughtExceptionHandler(),
        Data.Builder().putString("extra", "from the caller")
    )

    private fun stateOf(request: OneTimeWorkRequest) = workManager.getWorkInfoById(request.id).get()!!.state

    @Test
    fun `a scheduled delegate runs with the caller's input`() {
        RecordingWorker.extras.clear()
        // The request names the wrapper class; RecordingWorker, the delegate, comes from the type
        // argument of scheduleWork.
        val request = OneTimeWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java).build()
        schedule(request)
        waitUntil { stateOf(request) == WorkInfo.State.SUCCEEDED }
        assertEquals(listOf("from the caller"), RecordingWorker.extras)
    }

    @Test
    fun `a request for another worker class is not enqueued`() {
        schedule(OneTimeWorkRequest.Builder(OtherWorker::class.java).build())
        assertTrue(infos().isEmpty())
    }

    @Test
    fun `no delegate for an empty, unknown or foreign class name gives failure`() {
        // Covers an empty name, a class that does not exist, and one that exists but is no worker;
        // these are enqueued directly, bypassing scheduleWork.
        val requests = listOf("", "no.such.Worker", String::class.java.name).map {
            OneTimeWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java).setInputData(getInputDataFor(it, null)).build()
        }
        workManager.enqueue(requests)
        requests.forEach { request -> waitUntil { stateOf(request) == WorkInfo.State.FAILED } }
    }

    @Test
    fun `a periodic schedule enqueues under the same name, and cancelWork cancels it`() {
        // The one-hour initial delay keeps the work from running, so it is still ENQUEUED when
        // checked.
        val periodic = PeriodicWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java, 15, TimeUnit.MINUTES)
            .setInitialDelay(1, TimeUnit.HOURS).build()
        app.scheduleWork<RecordingWorker>(periodic, ExistingPeriodicWorkPolicy.UPDATE, graph.logcatLogger(), graph.liUncaughtExceptionHandler())
        assertEquals(listOf(periodic.id to WorkInfo.State.ENQUEUED), infos().map { it.id to it.state })
        app.cancelWork<RecordingWorker>(graph.logcatLogger())
        // single() also asserts that only one work item exists under the name after cancelling.
        waitUntil { infos().single().state == WorkInfo.State.CANCELLED }
    }
}
