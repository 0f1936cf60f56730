/*
 * Builds the client description from four injected SDK settings as compact JSON text. The keys are
 * clientApiKey, clientVersion, applicationId and sdkVersion, in that order. CoreServiceImpl
 * Base64-encodes this text to make the bidder token.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import javax.inject.Inject

internal class LanSdkDataProviderImpl @Inject constructor(
    @SdkProperty("CLIENT_API_KEY") private val clientApiKey: String,
    @SdkProperty("CLIENT_VERSION") private val clientVersion: String,
    @SdkProperty("CLIENT_APPLICATION_ID") private val clientApplicationId: String,
    @SdkProperty("LAN_SDK_VERSION") private val lanSdkVersion: String,
) : LanSdkDataProvider {

    /**
     * buildJsonObject escapes each value, so quotes in a setting cannot break the JSON.
     */
    override fun getLanSdkClientInJSONFormat(): String =
        buildJsonObject {
            put("clientApiKey", clientApiKey)
            put("clientVersion", clientVersion)
            put("applicationId", clientApplicationId)
            put("sdkVersion", lanSdkVersion)
        }.toString()
}
