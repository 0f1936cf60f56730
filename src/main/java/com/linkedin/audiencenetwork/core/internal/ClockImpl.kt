package com.linkedin.audiencenetwork.core.internal

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.Timestamp

import java.util.TimeZone

internal class ClockImpl : Clock {
    /**
     * The zone ID is read on every call, so a device timezone change shows up in the next
     * timestamp.
     */
    override fun getCurrentTimestamp(): Timestamp =
        Timestamp(
            currentTimeMillis = System.currentTimeMillis(),
            timezone = TimeZone.getDefault().id
        )
}
