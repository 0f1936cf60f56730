/*
 * Builds the core module's object graph with Dagger. The Factory takes values the caller supplies,
 * such as the context, client strings, network service, coroutine contexts, logging level, Gson,
 * crash-handling flag and tag prefix. The component's getters hand out what other code needs.
 * MainModule maps each service interface to its implementation class, and its companion builds the
 * rest: locks, the module's logger and key-value store, the authenticated HTTP interceptor, system
 * services and WorkManager. Among the providers here, only the Mutex and ReentrantLock carry
 * @Singleton, so only those two are shared for the component's lifetime; the others run again on
 * every request.
 */
package com.linkedin.audiencenetwork.core.internal.bindings

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

import android.content.Context
import android.net.ConnectivityManager
import android.os.PowerManager
import android.util.Log

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.SemaphorePermits
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.CapabilitiesHelperImpl
import com.linkedin.audiencenetwork.core.internal.ClockImpl
import com.linkedin.audiencenetwork.core.internal.CoreServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.AuthHttpInterceptor
import com.linkedin.audiencenetwork.core.internal.auth.AuthenticationServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.LanSdkDataProviderImpl
import com.linkedin.audiencenetwork.core.internal.exceptionhandler.LiUncaughtExceptionHandlerImpl
import com.linkedin.audiencenetwork.core.internal.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.internal.persistence.KeyValueStoreImpl
import com.linkedin.audiencenetwork.core.internal.telemetry.TelemetryServiceImpl
import com.linkedin.audiencenetwork.core.internal.tracking.TrackingServiceImpl
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpInterceptorType
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.core.tracking.TrackingService

import androidx.work.Configuration
import androidx.work.WorkManager

import dagger.Binds
import dagger.BindsInstance
import dagger.Component
import dagger.Lazy
import dagger.Module
import dagger.Provides

import java.util.Calendar
import java.util.concurrent.locks.ReentrantLock

import javax.inject.Singleton

import kotlin.coroutines.CoroutineContext

@Component(modules = [CoreComponent.MainModule::class])
@Singleton
internal interface CoreComponent {

    /**
     * Returns the one component-wide Mutex, which is also the lock handed to the core
     * KeyValueStore.
     */
    fun mutex(): Mutex

    @SemaphorePermits(1)
    fun semaphore(): Semaphore

    fun reentrantLock(): ReentrantLock

    /**
     * MODULE_NAME is a compile-time constant, so it can serve as the qualifier value that picks
     * the core logger binding.
     */
    @ModuleType(MODULE_NAME)
    fun logcatLogger(): Logger

    fun logcatLoggingLevel(): LogcatLoggingLevel

    @ModuleType(MODULE_NAME)
    fun keyValueStore(): KeyValueStore

    fun authenticationService(): AuthenticationService

    /**
     * The qualifier string must equal the one on provideAuthHttpInterceptor, or Dagger finds no
     * binding for this getter.
     */
    @HttpInterceptorType("AUTHENTICATED")
    fun authHttpInterceptor(): HttpInterceptor

    fun networkService(): NetworkService

    fun clock(): Clock

    @SdkProperty("CLIENT_API_KEY")
    fun clientApiKey(): String

    /**
     * Not passed to the Factory; it comes from provideClientApplicationId.
     */
    @SdkProperty("CLIENT_APPLICATION_ID")
    fun clientApplicationId(): String

    @SdkProperty("CLIENT_VERSION")
    fun clientVersion(): String

    fun coreService(): CoreService

    fun appContext(): Context

    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT")
    fun defaultCoroutineContext(): CoroutineContext

    @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
    fun mainCoroutineContext(): CoroutineContext

    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    fun ioCoroutineContext(): CoroutineContext

    @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY")
    fun handleSdkCrashesGracefully(): Boolean

    fun liUncaughtExceptionHandler(): LiUncaughtExceptionHandler

    @SdkProperty("LAN_SDK_VERSION")
    fun lanSdkVersion(): String

    @SdkProperty("LAN_SDK_PREFIX_TAG")
    fun prefixTag(): String

    fun gson(): Gson

    fun lanSdkDataProvider(): LanSdkDataProvider

    fun powerManager(): PowerManager

    fun connectivityManager(): ConnectivityManager

    fun calendar(): Calendar

    fun telemetryService(): TelemetryService

    /**
     * Nullable because provideWorkManager returns null when neither finding nor initializing
     * WorkManager succeeds; callers must handle that case.
     */
    fun workManager(): WorkManager?

    fun trackingService(): TrackingService

    fun capabilitiesHelper(): CapabilitiesHelper

    @Component.Factory
    interface Factory {
        fun create(
            @BindsInstance appContext: Context,
            @BindsInstance @SdkProperty("CLIENT_VERSION") clientVersion: String,
            @BindsInstance @SdkProperty("CLIENT_API_KEY") clientApiKey: String,
            @BindsInstance networkServiceImpl: NetworkService,
            @BindsInstance @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") defaultCoroutineContext: CoroutineContext,
            @BindsInstance @CoroutineContextType("MAIN_COROUTINE_CONTEXT") mainCoroutineContext: CoroutineContext,
            @BindsInstance @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
            @BindsInstance logcatLoggingLevel: LogcatLoggingLevel,
            @BindsInstance @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY") handleSdkCrashesGracefully: Boolean,
            @BindsInstance gson: Gson,
            @BindsInstance @SdkProperty("LAN_SDK_PREFIX_TAG") prefixTag: String
        ): CoreComponent
    }

    @Module
    interface MainModule {

        @Binds
        fun bindAuthenticationService(authenticationServiceImpl: AuthenticationServiceImpl): AuthenticationService

        @Binds
        fun bindCapabilitiesHelper(capabilitiesHelperImpl: CapabilitiesHelperImpl): CapabilitiesHelper

        @Binds
        fun bindClock(clockImpl: ClockImpl): Clock

        @Binds
        fun bindCoreService(coreServiceImpl: CoreServiceImpl): CoreService

        @Binds
        fun bindLanSdkDataProvider(lanSdkDataProviderImpl: LanSdkDataProviderImpl): LanSdkDataProvider

        @Binds
        fun bindLiUncaughtExceptionHandler(liUncaughtExceptionHandlerImpl: LiUncaughtExceptionHandlerImpl): LiUncaughtExceptionHandler

        @Binds
        fun bindTelemetryService(telemetryServiceImpl: TelemetryServiceImpl): TelemetryService

        @Binds
        fun bindTrackingService(trackingServiceImpl: TrackingServiceImpl): TrackingService

        companion object {

            @Provides
            @Singleton
            fun provideMutex(): Mutex = Mutex()

            /**
             * Unscoped, so two consumers injecting this each get an independent semaphore with one
             * permit; they do not block each other.
             */
            @Provides
            @SemaphorePermits(1)
            fun provideSemaphore(): Semaphore = Semaphore(permits = 1)

            @Provides
            @Singleton
            fun provideReentrantLock() = ReentrantLock()

            /**
             * Unscoped, so each injection point gets a new LogcatLogger. All of them share the
             * same context, IO context, prefix tag and level.
             */
            @Provides
            @ModuleType(MODULE_NAME)
            fun provideCoreLogcatLogger(
                appContext: Context,
                logcatLoggingLevel: LogcatLoggingLevel,
                @SdkProperty("LAN_SDK_PREFIX_TAG") prefixTag: String,
                @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext
            ): Logger {
                // MODULE_NAME is passed as the logger's module name, alongside the caller's prefix
                // tag.
                return LogcatLogger(
                    appContext,
                    ioCoroutineContext,
                    prefixTag,
                    MODULE_NAME,
                    logcatLoggingLevel
                )
            }

            /**
             * The store depends on the core logger and the uncaught-exception handler. It also
             * receives the component-wide Mutex, so every core store built here locks on the same
             * object.
             */
            @Provides
            @ModuleType(MODULE_NAME)
            fun provideCoreKeyValueStoreImpl(
                appContext: Context,
                @ModuleType(MODULE_NAME) logger: Logger,
                @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
                liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
                mutex: Mutex,
                gson: Gson
            ): KeyValueStore {
                return KeyValueStoreImpl(
                    appContext,
                    MODULE_NAME,
                    logger,
                    ioCoroutineContext,
                    liUncaughtExceptionHandler,
                    mutex,
                    gson
                )
            }

            /**
             * Takes Lazy<AuthenticationService>, so the authentication service is not built when
             * the interceptor is. It is built on the first get() that AuthHttpInterceptor makes.
             */
            @Provides
            @HttpInterceptorType("AUTHENTICATED")
            fun provideAuthHttpInterceptor(
                @ModuleType(MODULE_NAME) logger: Logger,
                authenticationService: Lazy<AuthenticationService>,
                @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext
            ): HttpInterceptor {
                return AuthHttpInterceptor(
                    logger,
                    authenticationService,
                    ioCoroutineContext
                )
            }

            /**
             * Uses the host app's package name as the client application id, so it needs no value
             * from the Factory.
             */
            @Provides
            @SdkProperty("CLIENT_APPLICATION_ID")
            fun provideClientApplicationId(appContext: Context): String = appContext.packageName

            /**
             * A fixed version string that the code returns as written.
             */
            @Provides
            @SdkProperty("LAN_SDK_VERSION")
            fun provideLanSdkVersion(): String = "0.0.6"

            /**
             * Looks up the system service on the application context for each request; the cast
             * assumes the platform returns a PowerManager.
             */
            @Provides
            fun providePowerManager(appContext: Context): PowerManager {
                return appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            }

            @Provides
            fun provideConnectivityManager(appContext: Context): ConnectivityManager {
                return appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            }

            /**
             * Calendar.getInstance() makes a new calendar set to the current time in the default
             * time zone and locale on every request.
             */
            @Provides
            fun provideCalendar(): Calendar = Calendar.getInstance()

            // Uses the host app's WorkManager if it exists, otherwise initializes one itself
            @Provides
            fun provideWorkManager(
                appContext: Context,
                @ModuleType(MODULE_NAME) logger: Logger,
                logcatLoggingLevel: LogcatLoggingLevel
            ): WorkManager? {
                // WorkManager.getInstance throws IllegalStateException when WorkManager has not
                // been initialized yet; that case falls through to manual initialization below.
                return try {
                    WorkManager.getInstance(appContext).also {
                        logger.debug(
                            MODULE_NAME,
                            { "WorkManager instance is auto initialized" }
                        )
                    }
                } catch (e: IllegalStateException) {
                    // Any Exception from building the configuration, initializing or fetching the
                    // instance is caught by the inner handler, which logs it and returns null.
                    try {
                        Configuration.Builder()
                            .apply {
                                // Maps the SDK's level to WorkManager's minimum log level. For
                                // example, DEBUG gives Log.VERBOSE, and INFO or any other level
                                // gives Log.INFO.
                                when (logcatLoggingLevel) {
                                    LogcatLoggingLevel.DEBUG -> setMinimumLoggingLevel(Log.VERBOSE)
                                    else -> setMinimumLoggingLevel(Log.INFO)
                                }
                            }
                            .build().also {
                                WorkManager.initialize(appContext, it)
                            }
                        // initialize must run before this second getInstance. Because WorkManager
                        // is then set up process-wide, a later call to this unscoped provider
                        // succeeds at the first getInstance and takes the auto-initialized branch.
                        WorkManager.getInstance(appContext).also {
                            logger.debug(
                                MODULE_NAME,
                                { "WorkManager instance is manually initialized by the SDK" }
                            )
                        }
                    } catch (e: Exception) {
                        // Logs the failure with the exception and does not rethrow it, so building
                        // the component does not fail because of WorkManager.
                        logger.error(
                            MODULE_NAME,
                            { "Failed to initialize WorkManager" },
                            e
                        )
                        null
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Used both as the qualifier value for core bindings and as the module name given to the
         * logger, the store and log calls.
         */
        const val MODULE_NAME = "CORE_MODULE"
    }
}
