/*
 * Tests how the telemetry service buffers events by severity and when it sends them to a stub back
 * end, and how the tracking service posts events and turns error statuses into failures. The SDK
 * is started against the stub's base URL. Several tests redirect sending by changing
 * HttpRequestGenerator.BASE_URL_PROPERTY to a closed port, a slow server or a missing path, then
 * set it back. report() produces events with timestamps 1, 2, … and messages m0, m1, …, and
 * nextEvents() takes the events array from the next request the stub received.
 */
package com.linkedin.audiencenetwork

import android.content.ComponentCallbacks2
import com.linkedin.audiencenetwork.core.data.ResultWrapper
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.tracking.EventInfo
import com.linkedin.audiencenetwork.core.tracking.TrackingEvent
import com.linkedin.audiencenetwork.core.tracking.TrackingEventWrapper
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackEndStub
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@Serializable
data class AdShown(val placement: String) : TrackingEvent

@RunWith(RobolectricTestRunner::class)
class TelemetryTrackingTest {
    private val backEnd = BackEndStub()
    private val graph = startSdk(backEnd.baseUrl)
    private val telemetry = graph.telemetryService()

    @After
    fun tearDown() {
        stopSdk()
        backEnd.close()
    }

    private fun report(severity: TelemetryEventSeverity, times: Int, forceSend: Boolean = false, message: (Int) -> String = { "m$it" }) =
        repeat(times) {
            // Every event has the same type, and its timestamp is 1 plus its index, so the first
            // event of a batch has timestamp 1.
            telemetry.reportEvent(TelemetryEvent(TelemetryEventType.NETWORK_REQUEST_RETRY_LIMIT_REACHED, severity, 1L + it, message(it)), forceSend)
        }

    /** The events of the next request that reached the back end. */
    private fun nextEvents(): List<JsonObject> =
        Json.parseToJsonElement(backEnd.next()!!.body).jsonObject["events"]!!.jsonArray.map { it.jsonObject }

    @Test
    fun `a full buffer reaches the back end as one request`() {
        // Fifteen INFO events are sent right away as one request holding all 15.
        report(TelemetryEventSeverity.INFO, 15)
        val request = backEnd.next()!!
        // The batch goes to /lanSdkTelemetryEvents with action=submit and an X-RestLi-Method of
        // "action", which is the Rest-li form of an action call.
        assertEquals("/lanSdkTelemetryEvents" to "action=submit", request.path to request.query)
        assertEquals("action", request.headers.getFirst("X-RestLi-Method"))
        val body = Json.parseToJsonElement(request.body).jsonObject
        // Each batch carries the client description as lanSdkClient next to its events.
        assertEquals(Json.parseToJsonElement(graph.lanSdkDataProvider().getLanSdkClientInJSONFormat()), body["lanSdkClient"])
        val events = body["events"]!!.jsonArray
        assertEquals(15, events.size)
        assertEquals("INFO", events[0].jsonObject["severity"]!!.jsonPrimitive.content)
        assertEquals(1, events[0].jsonObject["timestampInMillis"]!!.jsonPrimitive.int)
    }

    @Test
    fun `each severity is sent at its own threshold, or at once with forceSend`() {
        // Nine WARNING and four CRITICAL events stay below the counts that trigger a send, so
        // nothing arrives within 500 ms.
        report(TelemetryEventSeverity.WARNING, 9)
        report(TelemetryEventSeverity.CRITICAL, 4)
        assertNull(backEnd.next(500))
        // The tenth WARNING sends all 10 buffered WARNING events, and later the fifth CRITICAL
        // sends 5.
        report(TelemetryEventSeverity.WARNING, 1)
        assertEquals(10, nextEvents().size)
        report(TelemetryEventSeverity.CRITICAL, 1)
        assertEquals(5, nextEvents().size)
        // forceSend sends even a single INFO event at once, and it goes out alone because the
        // other buffers were emptied after their successful sends.
        report(TelemetryEventSeverity.INFO, 1, forceSend = true)
        assertEquals("the buffers were emptied after each 200", 1, nextEvents().size)
        assertNull(backEnd.next(500))
    }

    @Test
    fun `events of a failed send go with the next one`() {
        // The base URL is pointed at a port with nothing listening, so this forced send fails.
        System.setProperty(HttpRequestGenerator.BASE_URL_PROPERTY, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        report(TelemetryEventSeverity.CRITICAL, 1, forceSend = true)
        Thread.sleep(1000)
        System.setProperty(HttpRequestGenerator.BASE_URL_PROPERTY, backEnd.baseUrl)
        report(TelemetryEventSeverity.CRITICAL, 1, forceSend = true)
        // The m0 from the failed send was kept and goes out ahead of the new m0.
        assertEquals(listOf("m0", "m0"), nextEvents().map { it["message"]!!.jsonPrimitive.content })
    }

    @Test
    fun `events reported while a send is in flight go with the next one`() {
        val arrived = CountDownLatch(1)
        val answer = CountDownLatch(1)
        // This server holds its answer until the answer latch is released, so a send can be kept
        // in flight.
        val slowBackEnd = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                arrived.countDown()
                answer.await(10, TimeUnit.SECONDS)
                exchange.sendResponseHeaders(200, 2)
                exchange.responseBody.use { it.write("{}".toByteArray()) }
            }
            start()
        }
        System.setProperty(HttpRequestGenerator.BASE_URL_PROPERTY, "http://127.0.0.1:${slowBackEnd.address.port}")
        report(TelemetryEventSeverity.CRITICAL, 1, forceSend = true)
        assertTrue(arrived.await(10, TimeUnit.SECONDS))
        // "late" is reported while the first send is still waiting, and it does not join that
        // batch.
        report(TelemetryEventSeverity.CRITICAL, 1) { "late" }
        answer.countDown()
        // The sleep lets the first send finish before the slow server is stopped.
        Thread.sleep(1000)
        slowBackEnd.stop(0)
        System.setProperty(HttpRequestGenerator.BASE_URL_PROPERTY, backEnd.baseUrl)
        report(TelemetryEventSeverity.CRITICAL, 1, forceSend = true)
        // "late" goes out with the next forced send, ahead of that send's own m0.
        assertEquals(listOf("late", "m0"), nextEvents().map { it["message"]!!.jsonPrimitive.content })
    }

    @Test
    fun `events reported from several threads at once all reach the back end, and no send crashes`() {
        val crashes = CopyOnWriteArrayList<Throwable>()
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // Four threads each report 100 INFO events named t0-0 to t3-99, which gives 400
            // distinct messages.
            List(4) { t ->
                thread { report(TelemetryEventSeverity.INFO, 100) { "t$t-$it" } }
            }.forEach { it.join() }
            // After the full batches of 15, forceSendEvents flushes whatever is still buffered.
            telemetry.forceSendEvents()
            val messages = mutableSetOf<String>()
            // Batches are read until all 400 distinct messages have arrived, so no event was lost
            // across threads.
            while (messages.size < 400) messages += nextEvents().map { it["message"]!!.jsonPrimitive.content }
            // The recording handler caught nothing, so no send threw on a background thread.
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        }
    }

    @Test
    fun `going to the background sends each buffered severity`() {
        report(TelemetryEventSeverity.INFO, 2)
        report(TelemetryEventSeverity.WARNING, 1)
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        // The INFO and WARNING buffers go out as two separate requests in either order, which is
        // why the sizes are compared as a set.
        assertEquals(setOf(2, 1), setOf(nextEvents().size, nextEvents().size))
    }

    @Test
    fun `a tracking event is posted, and an error status becomes a Failure`() {
        val event = TrackingEventWrapper(AdShown("banner"), AdShown.serializer(), EventInfo(eventName = "shown", topicName = "ads"))
        // When the back end accepts the event, send returns SuccessWithoutData.
        assertEquals(ResultWrapper.SuccessWithoutData, runBlocking { graph.trackingService().send(event) })
        val request = Json.parseToJsonElement(backEnd.next()!!.body).jsonObject
        assertEquals("banner", request["eventBody"]!!.jsonObject["placement"]!!.jsonPrimitive.content)
        assertEquals("ads", request["eventInfo"]!!.jsonObject["topicName"]!!.jsonPrimitive.content)

        // Under the /missing base the back end answers 404, and send turns that into a Failure
        // that carries the status in additionalMessage.
        System.setProperty(HttpRequestGenerator.BASE_URL_PROPERTY, backEnd.baseUrl + "/missing")
        val failure = runBlocking { graph.trackingService().send(event) } as ResultWrapper.Failure
        assertEquals("HTTP Status Code: 404", failure.additionalMessage)
        assertTrue(failure.reason.isNotEmpty())
    }
}
