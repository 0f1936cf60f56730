/*
 * Sends a tracking event as a JSON POST to the /event path and suspends until the network service
 * reports back. The work runs on the injected IO coroutine context. The request body is built by a
 * block that serializes the event body with the event's own serializer, then the event info. The
 * listener callbacks turn the HTTP outcome into a ResultWrapper that resumes the waiting
 * coroutine.
 */
package com.linkedin.audiencenetwork.core.internal.tracking

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.data.ResultWrapper
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.tracking.TrackingEvent
import com.linkedin.audiencenetwork.core.tracking.TrackingEventWrapper
import com.linkedin.audiencenetwork.core.tracking.TrackingService
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import org.json.JSONObject
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext

internal class TrackingServiceImpl @Inject constructor(
    private val networkService: NetworkService,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
) : TrackingService {

    override suspend fun <Event : TrackingEvent> send(event: TrackingEventWrapper<Event>): ResultWrapper<*> {
        return withContext(ioCoroutineContext) {
            val mediaType = "application/json"

            // Serialization runs only when contentBlock is invoked, not when the body object is
            // constructed.
            val requestBody =
                HttpRequestBody(contentType = mediaType) {
                    // encodeDefaults = true keeps properties that still hold their default values
                    // in the output; without it kotlinx.serialization leaves them out of the JSON.
                    val json = Json { encodeDefaults = true }
                    val eventBody = json.encodeToJsonElement(event.eventBodySerializer, event.eventBody)
                    val eventInfo = json.encodeToJsonElement(event.eventInfo)
                    JsonObject(
                        mapOf(
                            "eventBody" to eventBody,
                            "eventInfo" to eventInfo,
                        )
                    ).toString()
                }

            val request =
                HttpRequestGenerator.generate(
                    httpMethod = HttpRequest.Method.POST,
                    path = "/event",
                    body = requestBody,
                    liUncaughtExceptionHandler =
                        liUncaughtExceptionHandler,
                    host = "events.example",
                )

            // Bridges the callback API into a suspend result: the coroutine stays suspended until
            // one listener method resumes it.
            suspendCancellableCoroutine<ResultWrapper<*>> { cont ->
                networkService.execute(
                    request,
                    object : HttpResponseListener<JSONObject> {
                        override fun onFailure(reason: String, httpStatusCode: Int) {
                            // Resuming is skipped once the continuation is no longer active, that
                            // is when it has been cancelled or already completed.
                            if (cont.isActive) {
                                // The status code goes into additionalMessage, so 503 becomes
                                // "HTTP Status Code: 503"; the null second argument means no
                                // onCancellation handler is registered.
                                cont.resume(
                                    ResultWrapper.Failure(
                                        reason,
                                        additionalMessage = "HTTP Status Code: $httpStatusCode"
                                    ),
                                    null
                                )
                            }
                        }

                        override fun onSuccess(response: HttpResponse<JSONObject>) {
                            if (cont.isActive) {
                                // The response body is ignored; a success carries no data.
                                cont.resume(ResultWrapper.SuccessWithoutData, null)
                            }
                        }
                    },
                    JSONObject::class.java,
                )
            }
        }
    }
}
