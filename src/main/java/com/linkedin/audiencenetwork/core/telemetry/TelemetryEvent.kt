package com.linkedin.audiencenetwork.core.telemetry

import kotlinx.serialization.Serializable

/** One telemetry event, sent to the back end as a JSON object. */
@Serializable
data class TelemetryEvent(
    val type: TelemetryEventType,
    val severity: TelemetryEventSeverity,
    val timestampInMillis: Long,
    val message: String,
)

enum class TelemetryEventSeverity { INFO, WARNING, CRITICAL }

enum class TelemetryEventType { NETWORK_REQUEST_RETRY_LIMIT_REACHED }
