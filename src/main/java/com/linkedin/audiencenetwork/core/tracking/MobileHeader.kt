/*
 * Serializable header recording the device OS name, defaulting to Android.
 */
package com.linkedin.audiencenetwork.core.tracking

import kotlinx.serialization.Serializable

@Serializable
data class MobileHeader(val osName: String = "Android")
