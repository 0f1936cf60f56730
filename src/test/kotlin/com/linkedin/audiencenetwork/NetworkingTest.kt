/*
 * Runs VolleyNetworkService against a real HTTP server on the loopback address. It checks response
 * parsing by the requested class, failure reporting, the data-model cache, VolleyRetryPolicy and
 * HttpRequestGenerator. A local TelemetryService records reported events instead of sending them,
 * so retry-limit reports can be counted. call() is the only path to the network: it executes a
 * request with a JSON body, queues each listener outcome, waits for the first and checks that no
 * second one follows, while the server's hit counter shows whether anything was sent or retried.
 */
package com.linkedin.audiencenetwork

import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Timestamp
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.networking.internal.VolleyNetworkService
import com.linkedin.audiencenetwork.networking.internal.VolleyRetryPolicy
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.builtins.serializer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class NetworkingTest {
    /**
     * A copy-on-write list is used because reportEvent can be called from network threads while
     * the test thread reads the list.
     */
    private val reported = CopyOnWriteArrayList<TelemetryEvent>()
    private val telemetry = object : TelemetryService {
        override fun reportEvent(event: TelemetryEvent, forceSend: Boolean) { reported += event }
        override fun forceSendEvents() {}
        override fun shutdown() {}
    }
    /**
     * The started graph supplies the logger, exception handler and auth interceptor that the
     * network service works with.
     */
    private val graph = startSdk()
    private val handler: LiUncaughtExceptionHandler = graph.liUncaughtExceptionHandler()
    /**
     * This counter is raised once for each request that reaches the server, whatever its path.
     */
    private val hits = AtomicInteger()

    /** Answers POST /echo with the body it got and an X-Echo header, and 404 elsewhere. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            hits.incrementAndGet()
            val body = exchange.requestBody.readBytes()
            val status = if (exchange.requestURI.path == "/echo") 200 else 404
            exchange.responseHeaders.add("X-Echo", "yes")
            // A length of -1 tells HttpServer that the response has no body, which is what an
            // empty echo needs; otherwise the exact byte count is declared.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * The collaborators are attached before initialize is called, and tearDown shuts this service
     * down separately from the SDK.
     */
    private val network = VolleyNetworkService().apply {
        attach(graph.logcatLogger(), handler, Gson(), Dispatchers.IO, telemetry)
        initialize {}
    }

    @After
    fun tearDown() {
        network.shutdown()
        server.stop(0)
        stopSdk()
    }

    /**
     * A success sets only the response, and a failure sets the reason and status, so a null status
     * means the request succeeded.
     */
    private class Outcome<T>(val response: HttpResponse<T>?, val reason: String?, val status: Int?)

    private fun <T> call(
        path: String, body: String, type: Class<T>, port: Int = server.address.port,
        interceptors: List<HttpInterceptor> = emptyList(), configure: HttpRequest.() -> Unit = {}
    ): Outcome<T> {
        // The listener is called on another thread, so this queue hands each outcome over to the
        // test thread.
        val outcomes = LinkedBlockingQueue<Outcome<T>>()
        val request = HttpRequest("http://127.0.0.1:$port$path").apply {
            this.body = HttpRequestBody("application/json") { body }
            configure()
        }
        network.execute(request, object : HttpResponseListener<T> {
            override fun onSuccess(response: HttpResponse<T>) { outcomes += Outcome(response, null, null) }
            override fun onFailure(reason: String, httpStatusCode: Int) { outcomes += Outcome(null, reason, httpStatusCode) }
        }, type, interceptors)
        // The test waits up to 20 seconds for the first outcome, then 300 ms more to make sure the
        // listener is not called a second time.
        return outcomes.poll(20, TimeUnit.SECONDS)!!.also {
            assertNull("one callback only", outcomes.poll(300, TimeUnit.MILLISECONDS))
        }
    }

    @Test
    fun `responses are parsed by the class asked for`() {
        val text = call("/echo", "plain text", String::class.java).response!!
        // Asked for as String, the echoed body comes back unchanged with status 200.
        assertEquals(200 to "plain text", text.statusCode to text.body)
        assertEquals("yes", text.headers!!["X-Echo"])
        assertEquals(7, call("/echo", """{"a":7}""", JSONObject::class.java).response!!.body.getInt("a"))
        // An empty body asked for as JSONObject gives a null body, not a failure.
        assertNull(call("/echo", "", JSONObject::class.java).response!!.body)
        val timestamp = Timestamp(1234, "UTC")
        // A Timestamp serialized with Gson and echoed back is parsed into an equal Timestamp.
        assertEquals(timestamp, call("/echo", Gson().toJson(timestamp), Timestamp::class.java).response!!.body)
        assertArrayEquals("bytes".toByteArray(), call("/echo", "bytes", ByteArray::class.java).response!!.body)
    }

    @Test
    fun `failures reach onFailure, with the status when one came back`() {
        // Even with shouldRetryRequest set, the 404 reaches the server only once.
        val notFound = call("/missing", "x", String::class.java) { shouldRetryRequest = true }
        assertEquals(404, notFound.status)
        assertEquals("a 404 is not retried", 1, hits.get())

        // A socket is bound to port 0 and closed at once, which leaves a port with nothing
        // listening, so the connection is refused and no status comes back.
        val port = ServerSocket(0).use { it.localPort }
        assertEquals(HttpResponseListener.NO_STATUS_CODE, call("/echo", "x", String::class.java, port).status)

        val refusal = object : HttpInterceptor {
            override fun intercept(request: HttpRequest) = HttpInterceptResult(false, "not allowed")
        }
        // The auth interceptor runs first, then the refusing one stops the request, and its reason
        // string is what onFailure receives.
        val stopped = call("/echo", "x", String::class.java, interceptors = listOf(graph.authHttpInterceptor(), refusal))
        assertEquals("not allowed", stopped.reason)
        // The count is still 1 from the 404, so neither the refused request nor the one to the
        // unreachable port got here.
        assertEquals("nothing was sent", 1, hits.get())
    }

    @Test
    fun `the cache gives back what was put until its ttl passes or it is removed`() {
        network.putDataModelInCache("kept", Timestamp.serializer(), Timestamp(5, "UTC"))
        // A ttl of 1 followed by a 10 ms sleep is enough to expire this entry before it is read.
        network.putDataModelInCache("brief", String.serializer(), "gone soon", ttl = 1)
        Thread.sleep(10)
        assertEquals(Timestamp(5, "UTC"), network.getCachedDataModel("kept", Timestamp.serializer()))
        assertNull(network.getCachedDataModel("brief", String.serializer()))
        // removeDataFromCache reports whether an entry was present: true the first time, false
        // once it is gone.
        assertTrue(network.removeDataFromCache("kept"))
        assertEquals(false, network.removeDataFromCache("kept"))
        assertNull(network.getCachedDataModel("kept", Timestamp.serializer()))
    }

    @Test
    fun `the retry policy retries server errors up to its limit, then reports it`() {
        // A 1 ms initial timeout keeps this policy from waiting long on any attempt.
        val policy = VolleyRetryPolicy(initialTimeoutMs = 1, telemetryService = telemetry)
        val unavailable = VolleyError(NetworkResponse(503, ByteArray(0), false, 0, emptyList()))
        // Four retries of a 503 are allowed; the fifth throws and reports the limit once.
        repeat(4) { policy.retry(unavailable) }
        assertThrows(VolleyError::class.java) { policy.retry(unavailable) }
        assertEquals(listOf(TelemetryEventType.NETWORK_REQUEST_RETRY_LIMIT_REACHED), reported.map { it.type })

        val fresh = VolleyRetryPolicy(telemetryService = telemetry)
        // A 404 client error and an error with no response both throw on the first retry, without
        // counting a retry or reporting anything.
        assertThrows(VolleyError::class.java) { fresh.retry(VolleyError(NetworkResponse(404, ByteArray(0), false, 0, emptyList()))) }
        assertThrows(VolleyError::class.java) { fresh.retry(VolleyError()) }
        assertEquals(0, fresh.currentRetryCount)
        // The only report is still the one from the exhausted 503 policy.
        assertEquals(1, reported.size)
    }

    @Test
    fun `the generator builds URL, query string and body, and the base URL setting replaces the host`() {
        stopSdk()
        val request = HttpRequestGenerator.generate(
            HttpRequest.Method.POST, "/path", mapOf("H" to "v"), "application/json",
            mapOf("action" to "submit now"), mapOf("obj" to """{"a":1}""", "list" to "[1,2]"), handler
        )
        // The space in the query value is form-encoded as +, and the URL uses https and
        // DEFAULT_HOST when no base URL is set.
        assertEquals("https://${HttpRequestGenerator.DEFAULT_HOST}/path?action=submit+now", request.url)
        assertEquals(mapOf("H" to "v"), request.headers)
        // Body values that hold JSON text are embedded as JSON objects and arrays, not as quoted
        // strings.
        assertEquals("""{"obj":{"a":1},"list":[1,2]}""", request.body!!.contentBlock())

        // With BASE_URL_PROPERTY set, the given base replaces both scheme and host, even though a
        // host "events.example" is passed.
        System.setProperty(HttpRequestGenerator.BASE_URL_PROPERTY, "http://127.0.0.1:9")
        val tracking = HttpRequestGenerator.generate(HttpRequest.Method.POST, "/event", null, handler, "events.example")
        assertEquals("http://127.0.0.1:9/event", tracking.url)
    }
}
