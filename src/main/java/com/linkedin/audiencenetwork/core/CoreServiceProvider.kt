package com.linkedin.audiencenetwork.core

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.internal.bindings.DaggerCoreComponent
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.networking.internal.VolleyNetworkService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/**
 * The [ServiceProvider] of [CoreService]: the one place that builds the core's graph and starts
 * its services.
 */
object CoreServiceProvider : ServiceProvider<CoreService> {
    private const val PREFIX_TAG = "LanSdk"

    /** The graph, held from a successful build until [shutdown]. */
    @Volatile
    internal var component: CoreComponent? = null
        private set

    override val isInitialized: Boolean
        get() = component != null

    override val service: CoreService
        get() = checkNotNull(component) { "CoreServiceProvider is not initialized" }.coreService()

    override fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        complete: (Boolean) -> Unit
    ) = initialize(appContext, clientVersion, clientApiKey, prefixTag = PREFIX_TAG, complete = complete)

    /**
     * Builds the graph and starts its services, unless a graph is held already. While the app is
     * initialized only for shutdown, it builds the graph and starts nothing.
     */
    @Synchronized
    override fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService?,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext,
        logcatLoggingLevel: LogcatLoggingLevel,
        handleSdkCrashesGracefully: Boolean,
        prefixTag: String,
        complete: (Boolean) -> Unit
    ) {
        if (component != null) {
            return complete(true)
        }
        val networkService = customNetworkServiceImpl ?: VolleyNetworkService()
        val graph = try {
            DaggerCoreComponent.factory().create(
                appContext, clientVersion, clientApiKey, networkService, defaultCoroutineContext,
                mainCoroutineContext, ioCoroutineContext, logcatLoggingLevel, handleSdkCrashesGracefully,
                Gson(), prefixTag
            ).also { component = it }
        } catch (e: Exception) {
            return complete(false)
        }
        if (ServiceUtils.isInitializedForShutdown(appContext)) {
            return complete(true)
        }
        try {
            graph.workManager()
            val exceptionHandler = graph.liUncaughtExceptionHandler()
            (networkService as? VolleyNetworkService)?.attach(
                graph.logcatLogger(), exceptionHandler, graph.gson(), ioCoroutineContext, graph.telemetryService()
            )
            if (handleSdkCrashesGracefully) {
                Thread.setDefaultUncaughtExceptionHandler(exceptionHandler as Thread.UncaughtExceptionHandler)
            }
        } catch (e: Exception) {
            component = null
            return complete(false)
        }
        // Service.initialize is @MainThread.
        CoroutineScope(mainCoroutineContext).launch {
            val started = try {
                networkService.start() && graph.coreService().start()
            } catch (e: Exception) {
                false
            }
            // A graph whose services did not start is not kept, so that a later initialize tries again.
            if (!started) synchronized(this@CoreServiceProvider) { if (component === graph) component = null }
            complete(started)
        }
    }

    /** Shuts down the graph's services and drops the graph; without a graph completes false. */
    @Synchronized
    override fun shutdown(appContext: Context, complete: (Boolean) -> Unit) {
        val graph = component ?: return complete(false)
        component = null
        graph.telemetryService().shutdown()
        graph.networkService().shutdown()
        graph.coreService().shutdown()
        complete(true)
    }

    private suspend fun Service.start(): Boolean = suspendCancellableCoroutine { continuation ->
        initialize { if (continuation.isActive) continuation.resume(it) }
    }
}
