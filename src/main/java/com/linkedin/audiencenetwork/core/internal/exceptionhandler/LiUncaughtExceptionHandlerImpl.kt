/*
 * Handles uncaught exceptions on the SDK's behalf. It swallows and logs an exception only when
 * graceful handling is on and the exception's cause chain holds a frame from the SDK package. Any
 * other exception goes to the handler that was the default when this object was constructed.
 * reportNonFatalAndThrowInDebug always logs, and it rethrows only in debuggable apps.
 */
package com.linkedin.audiencenetwork.core.internal.exceptionhandler

import android.content.Context
import android.content.pm.ApplicationInfo
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.logging.Logger
import javax.inject.Inject

/**
 * Handles the SDK's own uncaught exceptions when handleSdkCrashesGracefully is set. Installed as
 * the default uncaught-exception handler, it hands every other exception to the handler that was
 * the default when it was made.
 */
internal class LiUncaughtExceptionHandlerImpl @Inject constructor(
    private val appContext: Context,
    @ModuleType(CoreComponent.MODULE_NAME) private val logger: Logger,
    @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY") private val handleSdkCrashesGracefully: Boolean,
) : LiUncaughtExceptionHandler, Thread.UncaughtExceptionHandler {

    /**
     * This is captured at construction, before CoreServiceProvider installs this object as the
     * default, so it holds the earlier handler rather than this one.
     */
    private val previousHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * Walks the exception and each of its causes. For example, an app exception whose cause was
     * thrown in an SDK class is handled.
     */
    override fun shouldHandle(thread: Thread, exception: Throwable): Boolean =
        handleSdkCrashesGracefully &&
            generateSequence(exception) { it.cause }.any { throwable ->
                throwable.stackTrace.any { it.className.startsWith(SDK_PACKAGE) }
            }

    override fun reportNonFatalAndThrowInDebug(
        classTag: String,
        exceptionMsg: (() -> String)?,
        throwable: Throwable?,
    ) {
        logger.error(classTag, exceptionMsg, throwable)
        // Only a debuggable app throws: either the given throwable, or an IllegalStateException
        // carrying the message, whose text is null when no message lambda was given.
        if (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            throw throwable ?: IllegalStateException(exceptionMsg?.invoke())
        }
    }

    override fun uncaughtException(thread: Thread, exception: Throwable) {
        if (shouldHandle(thread, exception)) {
            // The exception is not rethrown; it is only logged.
            logger.error(TAG, { "Swallowed an uncaught exception of the SDK on ${thread.name}" }, exception)
        } else {
            previousHandler?.uncaughtException(thread, exception)
        }
    }

    private companion object {
        const val TAG = "LiUncaughtExceptionHandler"
        /**
         * The trailing dot stops a package whose name merely begins with the same letters from
         * matching.
         */
        const val SDK_PACKAGE = "com.linkedin.audiencenetwork."
    }
}
