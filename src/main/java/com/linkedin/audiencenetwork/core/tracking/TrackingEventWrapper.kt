package com.linkedin.audiencenetwork.core.tracking

import kotlinx.serialization.SerializationStrategy

/** A tracking event's body, the serializer for it, and the event's info. */
data class TrackingEventWrapper<Event : TrackingEvent>(
    val eventBody: Event,
    val eventBodySerializer: SerializationStrategy<Event>,
    val eventInfo: EventInfo,
)
