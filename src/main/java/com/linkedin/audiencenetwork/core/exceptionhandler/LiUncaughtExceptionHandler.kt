package com.linkedin.audiencenetwork.core.exceptionhandler

/**
 * Contract for filtering uncaught exceptions and reporting non-fatal ones. The message is passed
 * as a lambda, and both message and throwable may be omitted.
 */
interface LiUncaughtExceptionHandler {
    /**
     * Decides whether an uncaught exception should be handled
     *
     * @param thread    Thread, from which exception was thrown
     * @param exception Exception to be handled
     */
    fun shouldHandle(thread: Thread, exception: Throwable): Boolean

    /**
     * Reports non-fatal exception and throws it in Debug
     *
     * @param classTag Tag of class where method was called from
     * @param exceptionMsg Exception message
     */
    fun reportNonFatalAndThrowInDebug(
        classTag: String,
        exceptionMsg: (() -> String)? = null,
        throwable: Throwable? = null,
    )

    /**
     * Runs [block]; an exception from it goes to [reportNonFatalAndThrowInDebug] instead of the
     * caller.
     */
    fun runSwallowing(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            reportNonFatalAndThrowInDebug("LiUncaughtExceptionHandler", { "runSwallowing caught an exception" }, e)
        }
    }
}
