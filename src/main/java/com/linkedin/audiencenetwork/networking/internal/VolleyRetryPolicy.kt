package com.linkedin.audiencenetwork.networking.internal

import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError

import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService

/**
 * This class implements a custom retry policy
 * It ensures custom retry logic and triggering of telemetry event when the retry limit is reached
 */
class VolleyRetryPolicy(
    private var initialTimeoutMs: Int = 2500,
    private val maxNumRetries: Int = 4,
    private val backoffMultiplier: Float = 2.0f,
    private val telemetryService: TelemetryService
) : DefaultRetryPolicy(initialTimeoutMs, maxNumRetries, backoffMultiplier) {
    /**
     * Returns true if the error's status code is one that should be retried, false otherwise.
     */
    private fun shouldRetry(error: VolleyError): Boolean {
        val networkResponse = error.networkResponse
        // Errors without a network response are never retried by this policy.
        if (networkResponse != null) {
            val statusCode = networkResponse.statusCode
            // Only non-2xx codes outside this list are retried. For example, 500 and 503 retry,
            // while 404 and 413 fail immediately.
            return statusCode !in 200..299 && statusCode != 304 && statusCode != 400 && statusCode != 401 && statusCode != 403 && statusCode != 404 && statusCode != 413 && statusCode != 509
        }
        return false
    }

    /**
     * Prepares for the next retry by applying a backoff to the timeout.
     *
     * @param error The error code of the last attempt
     */
    override fun retry(error: VolleyError) {
        // If RetryPolicy doesn't require retry, exits the request
        if (!shouldRetry(error)) {
            // Throwing here ends the retry loop, and Volley delivers this error.
            throw error
        }
        try {
            // With the defaults, the timeout grows 2500, 7500, 22500 ms and so on. The parent
            // throws once more than 4 retries have been attempted.
            super.retry(error)
        } catch (e: VolleyError) {
            telemetryService.reportEvent(
                TelemetryEvent(
                    TelemetryEventType.NETWORK_REQUEST_RETRY_LIMIT_REACHED,
                    TelemetryEventSeverity.WARNING,
                    System.currentTimeMillis(),
                    "Network request retry limit reached."
                )
            )
            // The error is rethrown after reporting, so the request still fails.
            throw e
        }
    }
}
