/*
 * Persists a single boolean flag in a private SharedPreferences file that records whether
 * initialization should prepare for shutdown. The flag reads as false until it is first written.
 * Writes go through apply, so they reach disk asynchronously.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context
import android.content.SharedPreferences

object ServiceUtils {
    private const val INIT_FOR_SHUTDOWN_SHARED_PREFERENCES = "init_for_shutdown_shared_preferences"
    private const val INITIALIZATION_FOR_SHUTDOWN = "initialization_for_shutdown"

    private fun getStorageStateSharedPreferences(appContext: Context): SharedPreferences =
        appContext.getSharedPreferences(
            INIT_FOR_SHUTDOWN_SHARED_PREFERENCES,
            Context.MODE_PRIVATE
        )

    /**
     * Writes only when the stored value differs, which skips a redundant edit; passing false on a
     * fresh install writes nothing because the default already reads false.
     */
    fun initializeForShutdown(appContext: Context, shouldInitializeForShutdown: Boolean) {
        if (isInitializedForShutdown(appContext) != shouldInitializeForShutdown) {
            getStorageStateSharedPreferences(appContext).edit()
                .putBoolean(INITIALIZATION_FOR_SHUTDOWN, shouldInitializeForShutdown).apply()
        }
    }

    fun isInitializedForShutdown(appContext: Context) =
        getStorageStateSharedPreferences(appContext).getBoolean(INITIALIZATION_FOR_SHUTDOWN, false)
}
