package com.linkedin.audiencenetwork.networking.internal

import com.android.volley.ExecutorDelivery
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

/**
 * The default [NetworkService]: sends requests through a Volley [RequestQueue] and keeps an
 * in-memory cache of data models. The graph is built with it, so the start hands it the graph's
 * services through [attach] before [initialize].
 */
internal class VolleyNetworkService : NetworkService {

    private lateinit var logger: Logger
    private lateinit var liUncaughtExceptionHandler: LiUncaughtExceptionHandler
    private lateinit var gson: Gson
    private lateinit var ioCoroutineContext: CoroutineContext
    private lateinit var telemetryService: TelemetryService

    @Volatile
    private var requestQueue: RequestQueue? = null

    /** Each value as JSON, with the time in ms after which it is gone (null: never). */
    private val cache = ConcurrentHashMap<String, Pair<String, Long?>>()

    override val isInitialized: Boolean
        get() = requestQueue != null

    fun attach(
        logger: Logger,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        gson: Gson,
        ioCoroutineContext: CoroutineContext,
        telemetryService: TelemetryService,
    ) {
        this.logger = logger
        this.liUncaughtExceptionHandler = liUncaughtExceptionHandler
        this.gson = gson
        this.ioCoroutineContext = ioCoroutineContext
        this.telemetryService = telemetryService
    }

    override fun initialize(complete: (Boolean) -> Unit) {
        if (requestQueue == null) {
            // VolleyHttpRequest moves its callbacks to the IO context itself, so Volley hands
            // results over on its own thread instead of posting them to the main looper first.
            requestQueue = RequestQueue(NoCache(), BasicNetwork(HurlStack()), THREAD_POOL_SIZE, ExecutorDelivery(Runnable::run))
                .also { it.start() }
        }
        complete(true)
    }

    override fun shutdown() {
        requestQueue?.stop()
        requestQueue = null
    }

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor?,
    ) = execute(request, listener, responseClass, listOfNotNull(httpInterceptor))

    /** The first interceptor that does not let the request proceed ends the call in onFailure. */
    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>,
    ) {
        for (interceptor in httpInterceptors) {
            val result = interceptor.intercept(request)
            if (!result.proceed) {
                return listener.onFailure(result.reason ?: "Stopped by ${interceptor::class.java.simpleName}")
            }
        }
        val queue = requestQueue ?: return listener.onFailure("The network service is not initialized")
        logger.debug(TAG, { "execute() called; request: $request" })
        queue.add(
            VolleyHttpRequest(request, listener, responseClass, liUncaughtExceptionHandler, logger, gson, ioCoroutineContext, telemetryService)
        )
    }

    override fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<T>): T? {
        val (json, expiresAt) = cache[key] ?: return null
        if (expiresAt != null && System.currentTimeMillis() > expiresAt) {
            cache.remove(key)
            return null
        }
        return Json.decodeFromString(deserializer, json)
    }

    override fun <T> putDataModelInCache(key: String, serializer: SerializationStrategy<T>, value: T, ttl: Long?) {
        cache[key] = Json.encodeToString(serializer, value) to ttl?.let { System.currentTimeMillis() + it }
    }

    override fun removeDataFromCache(key: String): Boolean = cache.remove(key) != null

    private companion object {
        const val TAG = "VolleyNetworkService"
        const val THREAD_POOL_SIZE = 4
    }
}
