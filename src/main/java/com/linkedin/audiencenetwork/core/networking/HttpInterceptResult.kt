package com.linkedin.audiencenetwork.core.networking

/**
 * This data class represents the result of intercepting an HTTP request or response.
 *
 * @property proceed A boolean indicating whether the request/response should proceed.
 * @property reason A string describing the reason for proceeding or not proceeding.
 */
data class HttpInterceptResult(
    val proceed: Boolean,
    val reason: String?,
)
