package com.linkedin.audiencenetwork.core.tracking

/** Marks the body of a tracking event. */
interface TrackingEvent
