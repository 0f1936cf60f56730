/*
 * Turns ServiceProvider's callback-based initialize into suspending calls that return the
 * completion flag. initializeForShutdown calls ServiceUtils.initializeForShutdown with true before
 * initializing and with false afterwards, and skips initializing when the provider already is.
 * Completion callbacks resume only from a new coroutine in the given default context, and only
 * while the continuation is still active.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.CoroutineContext

object ServiceProviderUtils {
  /**
   * Allows the caller to initialize [ServiceProvider] for shutdown.
   *
   * Useful when the caller wants to call [ServiceProvider.shutdown]
   * without calling [ServiceProvider.initialize].
   */
  suspend fun <T : Service> ServiceProvider<T>.initializeForShutdown(appContext: Context,
    defaultCoroutineContext: CoroutineContext
  ) : Boolean = suspendCancellableCoroutine { continuation ->
    if (isInitialized) {
      // Already initialized, so only the false flag is set and the result is true without calling
      // initialize.
      ServiceUtils.initializeForShutdown(appContext, false)
      if (continuation.isActive) {
        continuation.resume(true, null)
      }
    } else {
      ServiceUtils.initializeForShutdown(appContext, true)
      // Uses the four-argument overload with fixed version and key strings; its completion flag
      // becomes the result.
      initialize(
        appContext = appContext,
        clientVersion = "fakeClientVersion",
        clientApiKey ="fakeClientApiKey") { initialized ->
        // we want to move to the default coroutine context so as to not block the mainThread
        CoroutineScope(defaultCoroutineContext).launch {
          // The flag goes back to false before resuming, whether initialization succeeded or
          // failed.
          ServiceUtils.initializeForShutdown(appContext, false)
          if (continuation.isActive) {
            continuation.resume(initialized, null)
          }
        }
      }
    }
  }

  /**
   * Forwards every argument to the full initialize overload and suspends until its completion
   * callback reports success or failure.
   */
  suspend fun <T : Service> ServiceProvider<T>.initializeProvider(
    appContext: Context,
    clientVersion: String,
    clientApiKey: String,
    customNetworkServiceImpl: NetworkService?,
    defaultCoroutineContext: CoroutineContext,
    mainCoroutineContext: CoroutineContext,
    ioCoroutineContext: CoroutineContext,
    logcatLoggingLevel: LogcatLoggingLevel,
    handleSdkCrashesGracefully: Boolean,
    prefixTag: String
  ): Boolean = suspendCancellableCoroutine { continuation ->
    initialize(
      appContext = appContext,
      clientVersion = clientVersion,
      clientApiKey = clientApiKey,
      customNetworkServiceImpl = customNetworkServiceImpl,
      defaultCoroutineContext = defaultCoroutineContext,
      mainCoroutineContext = mainCoroutineContext,
      ioCoroutineContext = ioCoroutineContext,
      logcatLoggingLevel = logcatLoggingLevel,
      handleSdkCrashesGracefully = handleSdkCrashesGracefully,
      prefixTag = prefixTag
    ) { success ->
      // we want to move to the default coroutine context so as to not block the mainThread
      CoroutineScope(defaultCoroutineContext).launch {
        // A caller cancelled while initialization was pending is not resumed; the null handler
        // adds no cleanup for a late cancellation.
        if (continuation.isActive) {
          continuation.resume(success, null)
        }
      }
    }
  }
}
