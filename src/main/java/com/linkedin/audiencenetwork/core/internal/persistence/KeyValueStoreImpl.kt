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
    private val appContext: Context,
    private val moduleName: String,
    private val logger: Logger,
    private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val mutex: Mutex,
    private val gson: Gson,
) : KeyValueStore
