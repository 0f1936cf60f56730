/*
 * Tracking event header, encoded through kotlinx.serialization.
 */
package com.linkedin.audiencenetwork.core.tracking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the timestamp needs a value, and it is serialized under the key time.
 */
@Serializable
data class EventHeader(
    val memberId: Int = 0,
    val service: String = "",
    val guid: String = "",
    @SerialName("time")
    val timestampInMillis: Long,
    val server: String = ""
)
