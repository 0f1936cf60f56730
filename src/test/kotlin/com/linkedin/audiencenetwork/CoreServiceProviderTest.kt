/*
 * Tests CoreServiceProvider's lifecycle. Reading the service before initialize throws, initialize
 * starts the core and network services, a second initialize keeps the first graph, and shutdown
 * stops the services and reports through its callback. The provider holds its component in shared
 * static state, so tearDown runs stopSdk after every test to keep one test's graph out of the
 * next.
 */
package com.linkedin.audiencenetwork

import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.ServiceProviderUtils.initializeForShutdown
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.internal.exceptionhandler.LiUncaughtExceptionHandlerImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreServiceProviderTest {
    /**
     * Records, in call order, the Boolean that each initialize or shutdown callback delivers.
     */
    private val results = mutableListOf<Boolean>()

    @After
    fun tearDown() = stopSdk()

    @Test
    fun `initialize starts the services, service works, shutdown stops them`() {
        // Before initialize there is no service to hand out, so reading it throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { CoreServiceProvider.service }
        val graph = startSdk()
        assertTrue(graph.networkService().isInitialized && CoreServiceProvider.service.isInitialized)
        assertTrue(runBlocking { CoreServiceProvider.service.fetchBidderToken() }.token.isNotEmpty())

        CoreServiceProvider.shutdown(app) { results += it }
        // Shutting down a running SDK calls back exactly once, with true.
        assertEquals(listOf(true), results)
        assertFalse(CoreServiceProvider.isInitialized)
        assertFalse(graph.networkService().isInitialized || graph.coreService().isInitialized)
    }

    @Test
    fun `a second initialize keeps the first graph, and shutdown without a graph completes false`() {
        val graph = startSdk()
        // The repeated initialize still calls back, but it does not replace the component.
        CoreServiceProvider.initialize(app, "9", "other") { results += it }
        assertSame(graph, CoreServiceProvider.component)

        CoreServiceProvider.shutdown(app) { results += it }
        CoreServiceProvider.shutdown(app) { results += it }
        // The first true comes from the second initialize, the next true from the first shutdown,
        // and false from a shutdown with no graph left.
        assertEquals(listOf(true, true, false), results)
    }

    @Test
    fun `initializeForShutdown builds the graph and starts nothing, or only clears the flag`() {
        // initializeForShutdown returns true and builds a component but starts neither service,
        // and the app's shutdown flag stays false.
        assertTrue(runBlocking { CoreServiceProvider.initializeForShutdown(app, Dispatchers.Default) })
        val graph = CoreServiceProvider.component!!
        assertFalse("nothing started", graph.coreService().isInitialized || graph.networkService().isInitialized)
        assertFalse(ServiceUtils.isInitializedForShutdown(app))

        // With the flag set beforehand, a second call reuses the existing component and only
        // clears the flag.
        ServiceUtils.initializeForShutdown(app, true)
        assertTrue(runBlocking { CoreServiceProvider.initializeForShutdown(app, Dispatchers.Default) })
        assertSame("no second graph", graph, CoreServiceProvider.component)
        assertFalse(ServiceUtils.isInitializedForShutdown(app))
    }

    @Test
    fun `handleSdkCrashesGracefully installs the SDK's handler over the previous one`() {
        val previous = Thread.UncaughtExceptionHandler { _, _ -> }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        try {
            startSdk(handleSdkCrashesGracefully = true)
            // After a start with handleSdkCrashesGracefully, the JVM default handler has been
            // replaced by the SDK's own handler.
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() is LiUncaughtExceptionHandlerImpl)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }
}
