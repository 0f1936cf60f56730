package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.CoroutineContext

/** A module's key-value store; [KeyValueStore] declares no operation yet. */
internal class KeyValueStoreImpl(
    appContext: Context,
    moduleName: String,
    logger: Logger,
    ioCoroutineContext: CoroutineContext,
    liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    mutex: Mutex,
    gson: Gson,
) : KeyValueStore
