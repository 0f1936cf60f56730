/*
 * Tests each core helper on its own, outside the graph: the logcat level filter, the uncaught
 * exception handler, the permission check, Timestamp arithmetic, the Rest-li encoder and
 * HttpRequest's curl form. The private helpers build a logger that writes under the tag "P-M" and
 * a handler wired to an ERROR-level logger. logged() reads back what reached Robolectric's
 * ShadowLog under that tag, so the assertions compare exact message lists in the order they were
 * written.
 */
package com.linkedin.audiencenetwork

import android.Manifest
import android.content.pm.ApplicationInfo
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.Timestamp
import com.linkedin.audiencenetwork.core.internal.CapabilitiesHelperImpl
import com.linkedin.audiencenetwork.core.internal.ClockImpl
import com.linkedin.audiencenetwork.core.internal.RestliEncoder
import com.linkedin.audiencenetwork.core.internal.exceptionhandler.LiUncaughtExceptionHandlerImpl
import com.linkedin.audiencenetwork.core.internal.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CoreHelpersTest {
    /**
     * ShadowLog shows the two names joined by a dash, "P-M", which is the tag logged() reads.
     */
    private fun logger(level: LogcatLoggingLevel) = LogcatLogger(app, Dispatchers.IO, "P", "M", level)

    private fun handler(handleSdkCrashesGracefully: Boolean = true) =
        LiUncaughtExceptionHandlerImpl(app, logger(LogcatLoggingLevel.ERROR), handleSdkCrashesGracefully)

    private fun logged() = ShadowLog.getLogsForTag("P-M").map { it.msg }

    @Test
    fun `the logger writes the configured level and the more severe ones only`() {
        val info = logger(LogcatLoggingLevel.INFO)
        // The message is passed as a lambda, and this one throws, which proves a DEBUG message
        // below INFO is never built, not merely never written.
        info.debug("C", { throw AssertionError("a filtered message is not built") })
        info.info("C", { "i" })
        info.warn("C", { "w" })
        info.error("C", { "e" })
        // Each line is prefixed with its category in brackets, and only INFO and the more severe
        // levels got through.
        assertEquals(listOf("[C] i", "[C] w", "[C] e"), logged())
        logger(LogcatLoggingLevel.DISABLED).error("C", { "nothing" })
        // DISABLED drops even an error, so the count stays at the three lines from above.
        assertEquals(3, logged().size)
    }

    @Test
    fun `SDK exceptions are handled, others go to the previous handler`() {
        // Reading the service before any initialize throws, which gives a throwable whose stack
        // comes from SDK code.
        val fromSdk = runCatching { CoreServiceProvider.service }.exceptionOrNull()!!
        // The stack trace is replaced with a single app frame, so nothing in this exception points
        // into the SDK.
        val foreign = RuntimeException("app").apply { stackTrace = arrayOf(StackTraceElement("app.Main", "run", "Main.kt", 1)) }
        // The wrapper carries the foreign stack but has the SDK throwable as its cause, so the
        // handler only accepts it by looking through causes.
        val wrapping = RuntimeException("wrapper", fromSdk).apply { stackTrace = foreign.stackTrace }
        val thread = Thread.currentThread()
        val previous = mutableListOf<Throwable>()
        // This recorder is installed before the handler is built, and it collects whatever the
        // handler passes on as the previous default handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> previous += e }
        try {
            val handler = handler()
            assertTrue(handler.shouldHandle(thread, fromSdk) && handler.shouldHandle(thread, wrapping))
            assertFalse(handler.shouldHandle(thread, foreign))
            // With graceful handling turned off, even an SDK throwable is not claimed.
            assertFalse(handler(handleSdkCrashesGracefully = false).shouldHandle(thread, fromSdk))
            handler.uncaughtException(thread, fromSdk)
            handler.uncaughtException(thread, foreign)
            // Only the foreign exception was passed on; the SDK one was consumed by the handler.
            assertEquals(listOf(foreign), previous)
        } finally {
            // The JVM-wide default is reset so that later tests do not inherit this recorder.
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }

    @Test
    fun `a report throws only in a debuggable app, and runSwallowing swallows`() {
        val handler = handler()
        // Clearing FLAG_DEBUGGABLE makes the app look like a release build, where a report is only
        // logged and nothing is thrown.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        handler.reportNonFatalAndThrowInDebug("C", { "quiet" })
        handler.runSwallowing { throw IllegalStateException("swallowed") }
        // The second entry shows that runSwallowing logged the exception under its own category
        // and did not let it escape.
        assertEquals(listOf("[C] quiet", "[LiUncaughtExceptionHandler] runSwallowing caught an exception"), logged())

        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val error = IllegalArgumentException("loud")
        // When given a throwable in a debuggable app, the report rethrows that same object.
        assertSame(error, assertThrows(IllegalArgumentException::class.java) { handler.reportNonFatalAndThrowInDebug("C", throwable = error) })
        // When given only a message, the report throws an IllegalStateException that carries the
        // message.
        assertEquals("msg", assertThrows(IllegalStateException::class.java) { handler.reportNonFatalAndThrowInDebug("C", { "msg" }) }.message)
    }

    @Test
    fun `permissions are granted, denied, or no permission name`() {
        val helper = CapabilitiesHelperImpl(app, handler())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(true, helper.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION))
        assertEquals(false, helper.isPermissionGranted(Manifest.permission.CAMERA))
        // An empty name, a bare "CAMERA" with no prefix and an ungranted permission group all read
        // as not granted.
        assertEquals(false, helper.isPermissionGranted(""))
        assertEquals(false, helper.isPermissionGranted("CAMERA"))
        assertEquals(false, helper.isPermissionGranted("android.permission-group.NEARBY_DEVICES"))
        // Once the group string is granted through the shadow, it reads as granted, so names are
        // not rejected by their form.
        shadowOf(app).grantPermissions("android.permission-group.NEARBY_DEVICES")
        assertEquals(true, helper.isPermissionGranted("android.permission-group.NEARBY_DEVICES"))
    }

    @Test
    fun `timestamps convert to local time, compare, and shift in their zone`() {
        // 43,200,000 ms is 12:00 UTC on the epoch day; in a +02:00 zone, toLocal adds 7,200,000
        // ms, giving 50,400,000.
        val noon = Timestamp(43_200_000, "GMT+02:00")
        assertEquals(50_400_000, noon.toLocal())
        // Adding or subtracting shifts the millisecond value and keeps the zone, as the check
        // below shows: 43,200,000 - 1000 = 43,199,000 in GMT+02:00.
        assertTrue(noon + 1 isGreaterThan noon && noon - 1 isLessThan noon)
        assertTrue(noon isGreaterThanOrEqualsTo noon && noon isLessThanOrEqualsTo noon)
        assertEquals(Timestamp(43_199_000, "GMT+02:00"), noon - 1000)
        // The difference is absolute, so a value 5 ms earlier still gives 5.
        assertEquals(5, noon.getAbsoluteDifferenceInMillis(noon - 5))
        // ClockImpl stamps the current time with the id of the JVM's default zone.
        assertEquals(TimeZone.getDefault().id, ClockImpl().getCurrentTimestamp().timeZone)
    }

    @Test
    fun `Rest-li encoding of objects and lists`() {
        // An object is encoded as (key:value) and a list as List(a,b), and the space in "x y"
        // becomes +.
        assertEquals("(a:List(1,x+y))", RestliEncoder.getEncodedValue(Json.parseToJsonElement("""{"a":[1,"x y"]}""")))
    }

    @Test
    fun `an HTTP request prints as curl, with its content only when asked`() {
        val request = HttpRequest("https://h.example/p").apply {
            headers = mapOf("A" to "b")
            body = HttpRequestBody("application/json") { "{}" }
        }
        // The request prints as a POST, but with printContent off the --data part is left out and
        // a trailing space remains.
        assertEquals("curl -X POST 'https://h.example/p' -H 'A: b' ", request.toString())
        request.body!!.printContent = true
        // With printContent on, the body is appended as a $'...' shell string.
        assertEquals("curl -X POST 'https://h.example/p' -H 'A: b' --data $'{}'", request.toString())
    }
}
