package com.linkedin.audiencenetwork.core.internal.logging

import android.content.Context
import android.util.Log
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlin.coroutines.CoroutineContext

/**
 * Logs to logcat under "<prefixTag>-<moduleName>" the messages at [logcatLoggingLevel] or more
 * severe; the message lambda of a filtered level is not run.
 */
internal class LogcatLogger(
    appContext: Context,
    ioCoroutineContext: CoroutineContext,
    prefixTag: String,
    moduleName: String,
    override val logcatLoggingLevel: LogcatLoggingLevel,
) : Logger {

    private val tag = "$prefixTag-$moduleName"

    override fun debug(classTag: String, msg: (() -> Any?)?, throwable: Throwable?) =
        log(LogcatLoggingLevel.DEBUG, classTag, msg, throwable, Log::d)

    override fun info(classTag: String, msg: (() -> Any?)?, throwable: Throwable?) =
        log(LogcatLoggingLevel.INFO, classTag, msg, throwable, Log::i)

    override fun warn(classTag: String, msg: (() -> Any?)?, throwable: Throwable?) =
        log(LogcatLoggingLevel.WARN, classTag, msg, throwable, Log::w)

    override fun error(classTag: String, msg: (() -> Any?)?, throwable: Throwable?) =
        log(LogcatLoggingLevel.ERROR, classTag, msg, throwable, Log::e)

    private fun log(
        level: LogcatLoggingLevel,
        classTag: String,
        msg: (() -> Any?)?,
        throwable: Throwable?,
        write: (String, String, Throwable?) -> Int,
    ) {
        // The levels are declared from most to least severe, and DISABLED comes last.
        if (logcatLoggingLevel == LogcatLoggingLevel.DISABLED || level > logcatLoggingLevel) {
            return
        }
        write(tag, "[$classTag] ${msg?.invoke() ?: ""}", throwable)
    }
}
