/*
 * Checks that the graph built by DaggerCoreComponent returns the network service it was given and
 * keeps a single core service and a single telemetry service across calls. It also checks that the
 * graph builds its other services and starts WorkManager itself. WorkManager is reset first, so
 * the test sees the graph's own setup and not state left by an earlier test.
 */
package com.linkedin.audiencenetwork

import androidx.work.WorkManager
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.internal.bindings.DaggerCoreComponent
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.networking.internal.VolleyNetworkService
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CoreComponentTest {
    @Test
    fun `the graph builds its services and sets up WorkManager`() {
        // Without this reset, a WorkManager left running by another test would pass isInitialized
        // and hide whether the graph started it.
        resetWorkManager()
        val networkService = VolleyNetworkService()
        val graph = DaggerCoreComponent.factory().create(
            app, "1.2.3", "key", networkService, Dispatchers.Default, Dispatchers.Unconfined,
            Dispatchers.IO, LogcatLoggingLevel.DEBUG, true, Gson(), "Test"
        )
        assertSame(networkService, graph.networkService())
        // The accessor is called twice and the results compared by identity, so the binding must
        // be scoped; an unscoped Dagger binding would build a new object on each call.
        assertSame("one CoreService in the graph", graph.coreService(), graph.coreService())
        assertSame("one TelemetryService in the graph", graph.telemetryService(), graph.telemetryService())
        listOf(
            graph.trackingService(), graph.clock().getCurrentTimestamp(), graph.capabilitiesHelper(),
            graph.lanSdkDataProvider().getLanSdkClientInJSONFormat(), graph.liUncaughtExceptionHandler()
        ).forEach(::assertNotNull)

        val initializedBySdk = graph.workManager()
        assertNotNull(initializedBySdk)
        assertTrue(WorkManager.isInitialized())
        assertSame(initializedBySdk, graph.workManager())
        // The graph was given "Test" as its last argument, and its core log lines appear under
        // that prefix joined to "-CORE_MODULE".
        val logs = ShadowLog.getLogsForTag("Test-CORE_MODULE").map { it.msg }
        // The "manually initialized" line must be logged before the "auto initialized" line, so
        // the manual WorkManager setup ran first.
        assertTrue(logs.indexOfFirst { "manually initialized" in it } < logs.indexOfFirst { "auto initialized" in it })
    }
}
