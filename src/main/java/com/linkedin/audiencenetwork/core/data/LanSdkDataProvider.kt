package com.linkedin.audiencenetwork.core.data

/** Provides the data that describes the client of the SDK. */
interface LanSdkDataProvider {
    /** @return the client's data as a JSON object text. */
    fun getLanSdkClientInJSONFormat(): String
}
