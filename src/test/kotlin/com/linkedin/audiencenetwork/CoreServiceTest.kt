/*
 * Drives a running CoreService against Robolectric shadows. The bidder token is checked by
 * decoding its Base64 back to the client JSON, network callbacks are checked through the
 * ConnectivityManager shadow, and app component callbacks through onTrimMemory. The SDK is started
 * in a field initializer, and JUnit builds a new instance for each test, so every test gets its
 * own graph, which tearDown stops.
 */
package com.linkedin.audiencenetwork

import android.content.ComponentCallbacks2
import android.content.Context
import android.net.ConnectivityManager
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class CoreServiceTest {
    private val graph = startSdk()
    private val coreService = CoreServiceProvider.service

    @After
    fun tearDown() = stopSdk()

    @Test
    fun `the bidder token is the client's JSON in Base64`() {
        val token = runBlocking { coreService.fetchBidderToken() }.token
        val json = String(Base64.getDecoder().decode(token))
        assertEquals(graph.lanSdkDataProvider().getLanSdkClientInJSONFormat(), json)
        // The decoded JSON carries the API key and SDK version the test SDK was started with,
        // along with the app's package name and client version.
        assertTrue("\"clientApiKey\":\"test-api-key\"" in json && "\"sdkVersion\":\"0.0.6\"" in json)
        assertTrue("\"applicationId\":\"${app.packageName}\"" in json && "\"clientVersion\":\"1.2.3\"" in json)
    }

    @Test
    fun `network callbacks are registered, removed, and dropped at shutdown`() {
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val removed = object : ConnectivityManager.NetworkCallback() {}
        val kept = object : ConnectivityManager.NetworkCallback() {}
        coreService.addNetworkCallback(removed)
        coreService.addNetworkCallback(kept)
        // Both callbacks are registered with the system ConnectivityManager itself, as the shadow
        // shows, not just kept in an internal list.
        assertEquals(setOf(removed, kept), connectivity.networkCallbacks)
        coreService.removeNetworkCallback(removed)
        assertEquals(setOf(kept), connectivity.networkCallbacks)
        coreService.shutdown()
        // Shutdown unregisters every callback still registered, here the one that was kept.
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun `an app component callback runs when the app goes to the background only`() {
        val runs = AtomicInteger()
        coreService.addAppComponentCallback { runs.incrementAndGet() }
        // TRIM_MEMORY_RUNNING_LOW is not a background signal, so the callback must not run; the
        // sleep gives any asynchronous dispatch time to show up.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        Thread.sleep(300)
        assertEquals(0, runs.get())
        // TRIM_MEMORY_UI_HIDDEN means the UI went to the background; the callback then runs
        // asynchronously, so the test waits for it.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        waitUntil { runs.get() == 1 }
        coreService.shutdown()
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        Thread.sleep(300)
        // A second UI_HIDDEN after shutdown does not raise the count, so shutdown removed the
        // component callback.
        assertFalse("unregistered at shutdown", runs.get() > 1)
    }
}
