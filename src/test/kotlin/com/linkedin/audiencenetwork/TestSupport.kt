package com.linkedin.audiencenetwork

import android.app.Application
import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.ServiceProviderUtils.initializeProvider
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application
    get() = RuntimeEnvironment.getApplication()

/** Waits for [condition], running what is posted to the main looper meanwhile. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** WorkManager is a static of the process; each test starts without one, as a new app does. */
fun resetWorkManager() {
    listOf("sDefaultInstance", "sDelegatedInstance").forEach { name ->
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}

/** Starts the SDK as an app does, with the back end at [baseUrl], and returns its graph. */
internal fun startSdk(baseUrl: String? = null, handleSdkCrashesGracefully: Boolean = false): CoreComponent {
    if (baseUrl == null) System.clearProperty(HttpRequestGenerator.BASE_URL_PROPERTY)
    else System.setProperty(HttpRequestGenerator.BASE_URL_PROPERTY, baseUrl)
    resetWorkManager()
    val started = runBlocking {
        CoreServiceProvider.initializeProvider(
            app, "1.2.3", "test-api-key", null, Dispatchers.Default, Dispatchers.Unconfined,
            Dispatchers.IO, LogcatLoggingLevel.DEBUG, handleSdkCrashesGracefully, "Test"
        )
    }
    assertTrue(started)
    return CoreServiceProvider.component!!
}

fun stopSdk() {
    CoreServiceProvider.shutdown(app) {}
    System.clearProperty(HttpRequestGenerator.BASE_URL_PROPERTY)
}
