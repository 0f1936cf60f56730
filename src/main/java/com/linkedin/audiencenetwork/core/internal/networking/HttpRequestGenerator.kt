package com.linkedin.audiencenetwork.core.internal.networking

import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.RestliEncoder
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Builds the SDK's requests to the back end. */
internal object HttpRequestGenerator {
    private const val TAG = "HttpRequestGenerator"

    /** The host of the telemetry back end. */
    const val DEFAULT_HOST = "telemetry.example"

    /**
     * The system property that, when set to a base URL such as http://127.0.0.1:8080, takes the
     * place of the scheme and host of every generated URL.
     */
    const val BASE_URL_PROPERTY = "lansdk.baseUrl"

    /**
     * Builds a request whose body is a JSON object of [contentType] holding each [payloadJSON]
     * value, itself JSON text, as JSON under its key.
     */
    fun generate(
        method: HttpRequest.Method,
        url: String,
        headers: Map<String, String>,
        contentType: String,
        params: Map<String, String>,
        payloadJSON: Map<String, String>,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        host: String = DEFAULT_HOST,
    ): HttpRequest =
        generate(
            httpMethod = method,
            path = url,
            body = HttpRequestBody(contentType) {
                JsonObject(payloadJSON.mapValues { Json.parseToJsonElement(it.value) }).toString()
            },
            liUncaughtExceptionHandler = liUncaughtExceptionHandler,
            host = host,
            params = params,
        ).apply { this.headers = headers }

    /**
     * Builds a request to https://[host][path] with [params] as its query string and [body]. What
     * goes wrong while the body is made is reported to [liUncaughtExceptionHandler], and the
     * request goes with an empty body then.
     */
    fun generate(
        httpMethod: HttpRequest.Method,
        path: String,
        body: HttpRequestBody?,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        host: String,
        params: Map<String, String> = emptyMap(),
    ): HttpRequest {
        val query = params.entries.joinToString(separator = "&", prefix = if (params.isEmpty()) "" else "?") {
            "${it.key}=${RestliEncoder.getEncodedValue(JsonPrimitive(it.value))}"
        }
        return HttpRequest((System.getProperty(BASE_URL_PROPERTY) ?: "https://$host") + path + query).apply {
            method = httpMethod
            this.body = body?.let {
                HttpRequestBody(it.contentType) {
                    try {
                        it.contentBlock()
                    } catch (e: Exception) {
                        liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(TAG, { "Cannot build the body of $path" }, e)
                        ""
                    }
                }
            }
        }
    }
}
