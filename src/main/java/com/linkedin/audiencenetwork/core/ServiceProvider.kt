package com.linkedin.audiencenetwork.core

import android.content.Context
import androidx.annotation.Keep
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/**
 * Contains methods for initializing any shared sdk service.
 *
 * To access all services within the shared sdk, one must initialize the ServiceProvider and then
 * call getService() with the desired service class as the type parameter.
 *
 * Note: We advice that you wait until shared-sdk initialization has become true before any usage to
 * ensure reliability of the services.
 */
interface ServiceProvider<T : Service> {

  /** Checks whether SDK is initialized*/
  val isInitialized: Boolean

  /**
   * Initializes shared sdk with all the necessary dependencies.
   *
   * @param appContext An application context to be used by the Service.
   * @param clientVersion The version of the SDK from which the initialization is taking place.
   * @param clientApiKey The API Key of the SDK from which the initialization is taking place.
   * @param customNetworkServiceImpl An instance of a class that implements [NetworkService].
   * @param defaultCoroutineContext The [kotlin.coroutines.CoroutineContext] for general tasks.
   * @param mainCoroutineContext The [kotlin.coroutines.CoroutineContext] for UI tasks.
   * @param ioCoroutineContext The [kotlin.coroutines.CoroutineContext] for Networking and I/O tasks.
   * @param logcatLoggingLevel The [LogcatLoggingLevel] for the minimum severity to log in Logcat.
   * @param handleSdkCrashesGracefully
   *  By default, any unhandled exception in shared sdk will crash the client app
   *  allowing for timely bug reporting from the client side.
   *  Set the flag to true to catch all unhandled exceptions in shared sdk.
   */
  fun initialize(
    appContext: Context,
    clientVersion: String,
    clientApiKey: String,
    customNetworkServiceImpl: NetworkService? = null,
    defaultCoroutineContext: CoroutineContext = Dispatchers.Default,
    mainCoroutineContext: CoroutineContext = Dispatchers.Main,
    ioCoroutineContext: CoroutineContext = Dispatchers.IO,
    logcatLoggingLevel: LogcatLoggingLevel = LogcatLoggingLevel.DISABLED,
    handleSdkCrashesGracefully: Boolean = true,
    prefixTag: String,
    complete: (Boolean) -> Unit
  )

  /**
   * Initializes shared sdk with only the client details.
   *
   * @param appContext An application context to be used by the Service.
   * @param clientVersion The version of the SDK from which the initialization is taking place.
   * @param clientApiKey The API Key of the SDK from which the initialization is taking place.
   * @param complete lambda to be invoked when the initialization is complete.
   */
  fun initialize(
    appContext: Context,
    clientVersion: String,
    clientApiKey: String,
    complete: (Boolean) -> Unit
  )

  /**
   * Exposes the implementation of the [T].
   *
   * @return The implementation of [T].
   */
  val service: T

  /**
   * Cleanly shuts down the shared SDK.
   *
   * @property appContext An application context to be used by the ServiceProvider.
   * @property complete lambda to be invoked when the shutdown is complete.
   */
  @Keep
  fun shutdown(appContext: Context, complete: (Boolean) -> Unit)
}
