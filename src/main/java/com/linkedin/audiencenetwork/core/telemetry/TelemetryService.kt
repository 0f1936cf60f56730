package com.linkedin.audiencenetwork.core.telemetry

/** Buffers telemetry events by severity and sends them to the back end. */
interface TelemetryService {
    /**
     * Buffers [event]; its severity's buffer is sent once full, or at once with [forceSend].
     */
    fun reportEvent(event: TelemetryEvent, forceSend: Boolean = false)

    /** Sends every buffered event. */
    fun forceSendEvents()

    /** Drops the buffered events. */
    fun shutdown()
}
