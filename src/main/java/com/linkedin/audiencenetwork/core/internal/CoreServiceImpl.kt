/*
 * Implements CoreService over the app context and ConnectivityManager. initialize only raises the
 * initialized flag, and fetchBidderToken encodes the client JSON on the IO context. The add
 * methods register callbacks with the platform and also record them, so that shutdown can
 * unregister every recorded callback and then clear its list.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context
import android.net.ConnectivityManager
import com.linkedin.audiencenetwork.core.BidderToken
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlinx.coroutines.withContext
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext

/**
 * The graph's [CoreService]. It keeps the callbacks that it registers, so that [shutdown] can
 * unregister them.
 */
@Singleton
internal class CoreServiceImpl @Inject constructor(
    private val appContext: Context,
    @ModuleType(CoreComponent.MODULE_NAME) private val logger: Logger,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val lanSdkDataProvider: LanSdkDataProvider,
    private val connectivityManager: ConnectivityManager,
) : CoreService {

    /**
     * Copy-on-write lists let shutdown iterate a snapshot while another thread adds or removes a
     * callback.
     */
    private val networkCallbacks = CopyOnWriteArrayList<ConnectivityManager.NetworkCallback>()
    private val appComponentCallbacks = CopyOnWriteArrayList<AppComponentCallback>()

    /**
     * The flag is volatile so that a read on any thread sees the latest initialize or shutdown.
     */
    @Volatile
    override var isInitialized: Boolean = false
        private set

    /**
     * The method completes synchronously and always with true, so a caller waiting on complete
     * resumes at once.
     */
    override fun initialize(complete: (Boolean) -> Unit) {
        logger.debug(TAG, { "initialize() called" })
        isInitialized = true
        complete(true)
    }

    override fun shutdown() {
        logger.debug(TAG, { "shutdown() called" })
        // Each callback is unregistered before its list is cleared, so anything added earlier is
        // no longer tracked after shutdown.
        appComponentCallbacks.forEach { appContext.unregisterComponentCallbacks(it) }
        appComponentCallbacks.clear()
        networkCallbacks.forEach { connectivityManager.unregisterNetworkCallback(it) }
        networkCallbacks.clear()
        isInitialized = false
    }

    /** The token is the client's data, as JSON text, in Base64 without line breaks. */
    override suspend fun fetchBidderToken(): BidderToken = withContext(ioCoroutineContext) {
        val clientJson = lanSdkDataProvider.getLanSdkClientInJSONFormat()
        // For example, the 7-byte text {"a":1} becomes eyJhIjoxfQ==, padded with = to a multiple
        // of four characters.
        BidderToken(Base64.getEncoder().encodeToString(clientJson.toByteArray(Charsets.UTF_8)))
    }

    /**
     * The callback is registered first, so if registration throws it is never recorded.
     */
    override fun addNetworkCallback(callback: ConnectivityManager.NetworkCallback) {
        connectivityManager.registerDefaultNetworkCallback(callback)
        networkCallbacks.add(callback)
    }

    /** Only a callback that [addNetworkCallback] registered is unregistered. */
    override fun removeNetworkCallback(callback: ConnectivityManager.NetworkCallback) {
        if (networkCallbacks.remove(callback)) {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }

    /** The callback runs when the app goes to the background. */
    override fun addAppComponentCallback(callback: () -> Unit) {
        // The wrapper is what gets kept, because unregisterComponentCallbacks needs the same
        // object that was registered.
        val componentCallback = AppComponentCallback(callback, logger, defaultCoroutineContext)
        appContext.registerComponentCallbacks(componentCallback)
        appComponentCallbacks.add(componentCallback)
    }

    private companion object {
        const val TAG = "CoreServiceImpl"
    }
}
