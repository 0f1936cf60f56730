package com.linkedin.audiencenetwork.networking.internal

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser

import com.google.gson.Gson
import com.google.gson.internal.Primitives
import com.google.gson.reflect.TypeToken

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService

import java.io.ByteArrayInputStream
import java.nio.charset.Charset

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * This class defines a wrapper around a 3rd party networking client: at the moment Volley
 */
class VolleyHttpRequest<T>(
    private val request: HttpRequest,
    val listener: HttpResponseListener<T>,
    private val responseClass: Class<T>,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler?,
    private val logger: Logger?,
    private val gson: Gson,
    @CoroutineContextType(
        "IO_COROUTINE_CONTEXT"
    )
    private val ioCoroutineContext: CoroutineContext,
    telemetryService: TelemetryService
) :
    Request<HttpResponse<T>>(
        request.method.ordinal,
        request.url,
        Response.ErrorListener { }
    ) {
    init {
        // Without the flag the request keeps Volley's default retry policy; with it, connection
        // and server errors become retryable and VolleyRetryPolicy decides per status code.
        if (request.shouldRetryRequest) {
            // Default retry strategy will perform retry with exponential backoff, number of retries is determined by maxNumRetries parameter
            retryPolicy = VolleyRetryPolicy(telemetryService = telemetryService)
            setShouldRetryConnectionErrors(true)
            setShouldRetryServerErrors(true)
        }
    }

    /**
     * Delivering a non-sticky parsed response result to the response listener.
     *
     * @param response the parsed http response that returned by request.
     */
    public override fun deliverResponse(response: HttpResponse<T>) {
        // The listener runs on the IO coroutine context instead of Volley's delivery thread, in a
        // fresh scope that is not cancelled along with the request.
        CoroutineScope(ioCoroutineContext).launch { listener.onSuccess(response) }
    }

    /**
     * In the event of a failure, deliver error that includes status code
     * The error from the parameter is mapped to an error message
     *
     * @param error error for a particular request
     */
    override fun deliverError(error: VolleyError?) {
        // Failures take the same IO hop as successes. A null error produces no callback at all.
        CoroutineScope(ioCoroutineContext).launch {
            if (error != null) {
                val statusCode = error.networkResponse?.statusCode
                // The listener receives the whole stack trace as its message, not a short
                // description.
                val stackTrace = error.stackTraceToString()
                // Errors without a network response, such as timeouts or connection failures, go
                // to the overload without a status code.
                if (statusCode != null) {
                    listener.onFailure(stackTrace, statusCode)
                } else {
                    listener.onFailure(stackTrace)
                }
            }
        }
    }

    /**
     * Returns body to be sent with the request
     *
     * @return Request body
     */
    override fun getBody(): ByteArray =
        request.body?.contentBlock?.invoke()?.toByteArray(Charset.defaultCharset()) ?: ByteArray(0)

    /**
     * Returns the content type of this request's body
     *
     * @return Content type
     */
    override fun getBodyContentType(): String = request.body?.contentType ?: "application/x-www-form-urlencoded; charset=$paramsEncoding"

    /**
     * Returns a list of headers associated with this request
     *
     * @return List of headers
     */
    override fun getHeaders(): Map<String, String> = request.headers

    /**
     * Parses the raw network response and returns an appropriate response type.  This
     * method will be called from a worker thread.
     *
     * @response response Response from the network
     * @return The parsed response, or an error response in the case of an error
     */
    public override fun parseNetworkResponse(response: NetworkResponse?): Response<HttpResponse<T>?> {
        var result: Response<HttpResponse<T>?>? = null
        try {
            // A null response skips this block and falls through to a ParseError.
            response?.run {
                logger?.debug(TAG, { "parseNetworkResponse() called; response: $data" })
                val parsedData = parseNetworkResponse(this, responseClass)
                val networkResponse = HttpResponse(statusCode, headers, parsedData as T)
                // The cache entry is derived from the response headers.
                result = Response.success(networkResponse, HttpHeaderParser.parseCacheHeaders(this))
            }
            result ?: run {
                val error = ParseError(response)
                result = Response.error(error)
            }
        } catch (e: Exception) {
            // Any parsing exception becomes a ParseError, so Volley reports it through
            // deliverError rather than crashing the worker thread.
            liUncaughtExceptionHandler?.reportNonFatalAndThrowInDebug(TAG, throwable = e)
            val error = ParseError(e)
            result = Response.error(error)
        }
        // Every path above assigns result.
        return result!!
    }

    /**
     * Handles all the parsing of a response, given the response and it's expected type
     *
     * @param response NetworkResponse from the server
     * @param responseClass Expected class of the response body
     * @return Instance of the expected type of the response
     */
    @Throws(JSONException::class)
    private fun parseNetworkResponse(
        response: NetworkResponse,
        responseClass: Class<T>
    ): T? {
        // Branch order matters: String, then JSONObject, then DataModel, then ByteArray. Any other
        // class receives a ByteArrayInputStream. Because of erasure, the unchecked cast to T can
        // fail later, where the value is used.
        return when {
            responseClass.isInstance(String) || String::class.java.isAssignableFrom(responseClass) -> {
                logger?.debug(TAG, { "Parsing response as String" })
                String(response.data, Charsets.UTF_8)
            }
            responseClass.isInstance(JSONObject()) -> {
                logger?.debug(TAG, { "Parsing response as JSONObject" })
                val jsonString = String(response.data, Charsets.UTF_8)
                // An empty body yields null instead of a JSONException.
                if (jsonString.isNotEmpty()) {
                    JSONObject(jsonString)
                } else {
                    null
                }
            }
            DataModel::class.java.isAssignableFrom(responseClass) -> {
                logger?.debug(TAG, { "Parsing response as ${responseClass.simpleName} data model" })
                val jsonString = String(response.data, Charsets.UTF_8)
                // The cast goes through the boxed form of responseClass, so primitive class tokens
                // are checked against their wrapper type.
                gson.fromJson(jsonString, TypeToken.get(responseClass)).run(Primitives.wrap(responseClass)::cast)
            }
            ByteArray::class.java.isAssignableFrom(responseClass) -> {
                logger?.debug(TAG, { "Parsing response as ByteArray" })
                response.data
            }
            else -> {
                logger?.debug(TAG, { "Parsing response as ByteArrayInputStream" })
                ByteArrayInputStream(response.data)
            }
        } as T
    }

    companion object {
        private const val TAG = "VolleyHttpRequest"
    }
}
