/*
 * Declares the logging contract: each level takes a class tag, an optional message lambda that is
 * evaluated only when called, and an optional throwable, and the contract also exposes the
 * configured logcat level.
 */
package com.linkedin.audiencenetwork.core.logging

interface Logger {
    val logcatLoggingLevel: LogcatLoggingLevel

    fun debug(
        classTag: String,
        msg: (() -> Any?)? = null,
        throwable: Throwable? = null
    )

    fun info(
        classTag: String,
        msg: (() -> Any?)? = null,
        throwable: Throwable? = null
    )

    fun warn(
        classTag: String,
        msg: (() -> Any?)? = null,
        throwable: Throwable? = null
    )

    fun error(
        classTag: String,
        msg: (() -> Any?)? = null,
        throwable: Throwable? = null
    )
}
