// Stand-in for the back end that receives the SDK's telemetry and tracking events: a JDK HttpServer
// on 127.0.0.1. Tests and the example start it and point the SDK at it with the base-URL setting
// of HttpRequestGenerator.
package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Accepts POST /lanSdkTelemetryEvents and POST /event, keeps each request it receives, and answers
 * 200 with {"receivedEvents": N}: the number of events in the body. Any other path gets 404, a body
 * that is no JSON object 400.
 */
class BackEndStub : AutoCloseable {
    class Received(val path: String, val query: String?, val headers: Headers, val body: String)

    private val received = LinkedBlockingQueue<Received>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val (status, answer) = if (exchange.requestMethod != "POST" || path !in PATHS) {
                404 to """{"error":"no such resource"}"""
            } else {
                val events = runCatching { Json.parseToJsonElement(body).jsonObject["events"] }
                events.fold(
                    onSuccess = {
                        received.add(Received(path, exchange.requestURI.rawQuery, exchange.requestHeaders, body))
                        200 to """{"receivedEvents":${(it as? JsonArray)?.size ?: 1}}"""
                    },
                    onFailure = { 400 to """{"error":"the body is no JSON object"}""" }
                )
            }
            val bytes = answer.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** The next request received, waiting up to [timeoutMs]; null when none came. */
    fun next(timeoutMs: Long = 10_000): Received? = received.poll(timeoutMs, TimeUnit.MILLISECONDS)

    override fun close() = server.stop(0)

    private companion object {
        val PATHS = setOf("/lanSdkTelemetryEvents", "/event")
    }
}
