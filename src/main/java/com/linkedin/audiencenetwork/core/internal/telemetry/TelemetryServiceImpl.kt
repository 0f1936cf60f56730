/*
 * Buffers telemetry events as JSON objects in one queue per severity and posts a queue to the
 * telemetry endpoint once it reaches its threshold (15 INFO, 10 WARNING, 5 CRITICAL), or whenever
 * the caller forces a send. reportEvent logs, serializes and appends the event under that queue's
 * lock, then checks the size and may call sendEvents. sendEvents snapshots the queue on the IO
 * context, posts it, and removes only the snapshotted objects on success. forceSendEvents, which
 * also runs from the app component callback, and shutdown act on all three queues at once.
 */
package com.linkedin.audiencenetwork.core.internal.telemetry

import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import org.json.JSONObject

import kotlin.coroutines.CoroutineContext

/**
 * Singleton scope means every reporter in the injecting component shares these three queues, which
 * is why each one is guarded by its own lock.
 */
@Singleton
internal class TelemetryServiceImpl @Inject constructor(
    @ModuleType(CoreComponent.MODULE_NAME)
    private val logger: Logger,
    coreService: CoreService,
    private val networkService: NetworkService,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    private val lanSdkDataProvider: Provider<LanSdkDataProvider>,
) : TelemetryService {
    /**
     * These are initial capacities matching the dispatch thresholds, not hard limits. A queue can
     * grow past them while sends keep failing. Each queue is changed and copied only while holding
     * its own lock, since callers report on their own threads and sends run on the IO context.
     */
    private val infoEventsBufferQueue = ArrayDeque<JsonObject>(15)
    private val warningEventsBufferQueue = ArrayDeque<JsonObject>(10)
    private val criticalEventsBufferQueue = ArrayDeque<JsonObject>(5)

    init {
        // Flush all buffered events whenever the app component callback fires
        coreService.addAppComponentCallback {
            // This only launches the sends and returns before any request completes.
            forceSendEvents()
        }
    }

    /**
     * Dispatch order is INFO, WARNING, CRITICAL. Each non-empty queue gets its own coroutine, so
     * the three POSTs can finish in any order. The logged sizes are read before the snapshot, so
     * they may differ from what is actually sent.
     */
    override fun forceSendEvents() {
        logger.debug("TelemetryServiceImpl", { "forceSendEvents() called" })
        logger.debug("TelemetryServiceImpl", { "Dispatching ${infoEventsBufferQueue.size} INFO events to the server" })
        sendEvents(infoEventsBufferQueue)
        logger.debug("TelemetryServiceImpl", { "Dispatching ${warningEventsBufferQueue.size} WARNING events to the server" })
        sendEvents(warningEventsBufferQueue)
        logger.debug("TelemetryServiceImpl", { "Dispatching ${criticalEventsBufferQueue.size} CRITICAL events to the server" })
        sendEvents(criticalEventsBufferQueue)
    }

    /**
     * The event is logged before it is encoded and buffered. For example, with 14 INFO events
     * buffered, the 15th makes the size 15 and triggers a dispatch. With forceSend, a single
     * CRITICAL event is dispatched at size 1. After a failed send the queue stays at or above its
     * threshold, so each later report of that severity dispatches again with all older events
     * included.
     */
    override fun reportEvent(event: TelemetryEvent, forceSend: Boolean) {
        logEvent(event, forceSend)
        val eventJsonObject: JsonObject = Json.encodeToJsonElement(TelemetryEvent.serializer(), event).jsonObject

        // A severity other than these three is logged nowhere, buffered nowhere and never sent.
        when (event.severity) {
            TelemetryEventSeverity.INFO -> {
                synchronized(infoEventsBufferQueue) { infoEventsBufferQueue.addLast(eventJsonObject) }
                if (infoEventsBufferQueue.size >= 15 || forceSend) {
                    logger.debug("TelemetryServiceImpl", { "Dispatching ${infoEventsBufferQueue.size} INFO events to the server" })
                    sendEvents(infoEventsBufferQueue)
                }
            }

            TelemetryEventSeverity.WARNING -> {
                synchronized(warningEventsBufferQueue) { warningEventsBufferQueue.addLast(eventJsonObject) }
                if (warningEventsBufferQueue.size >= 10 || forceSend) {
                    logger.debug("TelemetryServiceImpl", { "Dispatching ${warningEventsBufferQueue.size} WARNING events to the server" })
                    sendEvents(warningEventsBufferQueue)
                }
            }

            TelemetryEventSeverity.CRITICAL -> {
                synchronized(criticalEventsBufferQueue) { criticalEventsBufferQueue.addLast(eventJsonObject) }
                if (criticalEventsBufferQueue.size >= 5 || forceSend) {
                    logger.debug("TelemetryServiceImpl", { "Dispatching ${criticalEventsBufferQueue.size} CRITICAL events to the server" })
                    sendEvents(criticalEventsBufferQueue)
                }
            }

            else -> {}
        }
    }

    /**
     * Clearing happens later on the IO context, and the buffered events are dropped rather than
     * sent. A send already in flight still posts its snapshot, and its onSuccess then finds
     * nothing left to remove.
     */
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug("TelemetryServiceImpl", { "shutdown() called" })
            synchronized(infoEventsBufferQueue) { infoEventsBufferQueue.clear() }
            synchronized(warningEventsBufferQueue) { warningEventsBufferQueue.clear() }
            synchronized(criticalEventsBufferQueue) { criticalEventsBufferQueue.clear() }
        }
    }

    /**
     * Maps INFO, WARNING and CRITICAL to info, warn and error logging respectively.
     */
    private fun logEvent(event: TelemetryEvent, forceSend: Boolean) {
        when (event.severity) {
            TelemetryEventSeverity.INFO -> {
                logger.info("TelemetryServiceImpl", { "reportEvent(forceSend: $forceSend) called for $event" })
            }

            TelemetryEventSeverity.WARNING -> {
                logger.warn("TelemetryServiceImpl", { "reportEvent(forceSend: $forceSend) called for $event" })
            }

            TelemetryEventSeverity.CRITICAL -> {
                logger.error("TelemetryServiceImpl", { "reportEvent(forceSend: $forceSend) called for $event" })
            }

            else -> {}
        }
    }

    /**
     * Each severity's queue goes out as its own POST. The events sent leave the queue only in
     * onSuccess, so after a failed send they stay buffered and are included again in the next
     * dispatch of that severity, and events reported while the POST is in flight stay for a later one.
     */
    private fun sendEvents(eventsBufferQueue: ArrayDeque<JsonObject>) {
        // This early return lets forceSendEvents skip launching a coroutine and posting an empty
        // event list for a queue with nothing buffered.
        if (eventsBufferQueue.isEmpty()) {
            return
        }
        // Both the request and the later removal run on the IO context, off the caller's thread.
        CoroutineScope(ioCoroutineContext).launch {
            // Copying under the lock gives the request a fixed list while reporters keep appending
            // to the live queue.
            val sentEvents = synchronized(eventsBufferQueue) { eventsBufferQueue.toList() }
            // The lanSdkClient value is fetched from the provider at send time. "events" is the
            // list's string form, where each JsonObject renders as JSON text inside brackets.
            networkService.execute(
                HttpRequestGenerator.generate(
                    method = HttpRequest.Method.POST,
                    url = "/lanSdkTelemetryEvents",
                    headers = mapOf(
                        "X-RestLi-Method" to "action",
                    ),
                    contentType = "application/json",
                    params = mapOf(
                        "action" to "submit",
                    ),
                    payloadJSON = mapOf(
                        "lanSdkClient" to lanSdkDataProvider.get().getLanSdkClientInJSONFormat(),
                        "events" to sentEvents.toString(),
                    ),
                    liUncaughtExceptionHandler = liUncaughtExceptionHandler
                ), object : HttpResponseListener<JSONObject> {
                    override fun onSuccess(response: HttpResponse<JSONObject>) {
                        logger.debug("TelemetryServiceImpl", { "onSuccess(response: $response)" })
                        // Removal compares by identity, not equality. For example, if the queue is
                        // [A, B], the snapshot is [A, B], and C (equal to A) is appended during
                        // the request, then success leaves [C].
                        synchronized(eventsBufferQueue) { eventsBufferQueue.removeAll { event -> sentEvents.any { it === event } } }
                    }

                    // Nothing is removed here, so the unsent events are retried with the next
                    // dispatch of this severity.
                    override fun onFailure(reason: String, httpStatusCode: Int) {
                        logger.warn("TelemetryServiceImpl", { "Failed to send events to the server; reason: $reason, httpStatusCode: $httpStatusCode" })
                    }
                }, JSONObject::class.java
            )
        }
    }
}
