package com.linkedin.audiencenetwork.core

/** Tells the current time. */
interface Clock {
    fun getCurrentTimestamp(): Timestamp
}
