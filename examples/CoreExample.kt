/*
 * Runs the core end to end under Robolectric against a BackEndStub. It points every generated URL
 * at the stub's base URL, initializes CoreServiceProvider, and prints a bidder token. It then
 * reports a telemetry event, sends a tracking event, runs a GreetingWorker through the work
 * scheduler, and finally shuts the provider down. The steps depend on order: the graph only exists
 * after initialization succeeds, and every service after that is reached through it.
 */
package examples

import android.content.Context
import android.os.Looper
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.ServiceProviderUtils.initializeProvider
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.tracking.EventInfo
import com.linkedin.audiencenetwork.core.tracking.TrackingEvent
import com.linkedin.audiencenetwork.core.tracking.TrackingEventWrapper
import com.linkedin.audiencenetwork.core.work.CustomizedWorker
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.scheduleWork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackEndStub

@Serializable
data class PageViewed(val page: String) : TrackingEvent

/**
 * LiWorkerFactory builds this class by reflection through its (Context, WorkerParameters)
 * constructor, so that signature must stay as it is.
 */
class GreetingWorker(appContext: Context, workerParams: WorkerParameters) : CustomizedWorker<Unit>(appContext, workerParams) {
    override suspend fun doWork(): ListenableWorker.Result {
        // This prints null when the input data has no "greeting" key.
        println("worker ran with input: ${workerParams.inputData.getString("greeting")}")
        return ListenableWorker.Result.success()
    }
}

/** Starts the core against the back-end stand-in, uses each of its services, and shuts it down. */
@RunWith(RobolectricTestRunner::class)
class CoreExample {
    @Test
    fun run() = BackEndStub().use { backEnd ->
        val app = RuntimeEnvironment.getApplication()
        // HttpRequestGenerator reads this property on every generate call, so it has to be set
        // before initialization sends anything.
        System.setProperty(HttpRequestGenerator.BASE_URL_PROPERTY, backEnd.baseUrl)
        // runBlocking waits for initializeProvider to report whether the graph was built and its
        // services started.
        val started = runBlocking {
            CoreServiceProvider.initializeProvider(
                app, "1.0.0", "example-key", null, Dispatchers.Default, Dispatchers.Unconfined,
                Dispatchers.IO, LogcatLoggingLevel.INFO, true, "Example"
            )
        }
        println("initialized: $started")
        // service throws IllegalStateException when no graph is held. The token is the client JSON
        // encoded in Base64.
        println("bidder token: ${runBlocking { CoreServiceProvider.service.fetchBidderToken() }.token}")

        // The !! fails here if initialization did not keep a graph.
        val graph = CoreServiceProvider.component!!
        // forceSend sends this event's severity buffer at once instead of waiting for it to fill.
        graph.telemetryService().reportEvent(
            TelemetryEvent(TelemetryEventType.NETWORK_REQUEST_RETRY_LIMIT_REACHED, TelemetryEventSeverity.CRITICAL, System.currentTimeMillis(), "example"),
            forceSend = true
        )
        // The ?. prints null when next() returns null.
        println("telemetry reached the back end: ${backEnd.next()?.body}")

        val event = TrackingEventWrapper(PageViewed("home"), PageViewed.serializer(), EventInfo(eventName = "viewed", topicName = "pages"))
        // send reports failure as a ResultWrapper value, so the printed text shows either Failure
        // with its reason or SuccessWithoutData.
        println("tracking result: ${runBlocking { graph.trackingService().send(event) }}")
        println("tracking body: ${backEnd.next()?.body}")

        // The request names the delegating worker class, and GreetingWorker goes in as
        // scheduleWork's type argument.
        val request = OneTimeWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java).build()
        app.scheduleWork<GreetingWorker>(
            request, ExistingWorkPolicy.REPLACE, graph.logcatLogger(), graph.liUncaughtExceptionHandler(),
            Data.Builder().putString("greeting", "hello")
        )
        val workManager = WorkManager.getInstance(app)
        // get() blocks on the future. Idling the main looper lets Robolectric run posted work, and
        // the loop ends once the state is SUCCEEDED, FAILED or CANCELLED.
        while (workManager.getWorkInfoById(request.id).get()?.state?.isFinished != true) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("work: ${workManager.getWorkInfoById(request.id).get()?.state}")

        // shutdown completes with false when no graph is held.
        CoreServiceProvider.shutdown(app) { println("shut down: $it") }
    }
}
