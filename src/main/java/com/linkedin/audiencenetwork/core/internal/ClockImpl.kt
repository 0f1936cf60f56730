/*
 * Produces the current time as a Timestamp that pairs wall-clock epoch milliseconds with the
 * device's default time zone ID, both read afresh on each call.
 */
package com.linkedin.audiencenetwork.core.internal

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.Timestamp

import java.util.TimeZone

import javax.inject.Inject

internal class ClockImpl @Inject constructor() : Clock {
    override fun getCurrentTimestamp(): Timestamp =
        Timestamp(
            timestampInMillis = System.currentTimeMillis(),
            timeZone = TimeZone.getDefault().id
        )
}
