/*
 * Runs a supplied callback on a background coroutine when the app's UI is hidden, using Android's
 * memory-trim signal to detect that the application went to the background. Configuration changes,
 * low-memory events and every other trim level are ignored. Only TRIM_MEMORY_UI_HIDDEN logs and
 * launches the callback on a scope built from the injected default context.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.ComponentCallbacks2
import android.content.res.Configuration

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.logging.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

internal class AppComponentCallback(
    private val callback: () -> Unit,
    private val logger: Logger,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext
) : ComponentCallbacks2 {

    /**
     * The SupervisorJob means a failing callback run does not cancel the scope, so later
     * background transitions can still launch.
     */
    private val defaultContextScope = CoroutineScope(SupervisorJob() + defaultCoroutineContext)

    override fun onConfigurationChanged(newConfig: Configuration) {
        // This is a no-op.
    }

    override fun onLowMemory() {
        // This is a no-op.
    }

    override fun onTrimMemory(level: Int) {
        when (level) {
            ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> {
                logger.debug(AppComponentCallback::class.java.simpleName, {
                    "Application went to background."
                })
                defaultContextScope.launch {
                    callback()
                }
            }
        }
    }
}
