package com.linkedin.audiencenetwork.core.networking

/** Receives the outcome of an HTTP call. */
interface HttpResponseListener<T> {
    fun onSuccess(response: HttpResponse<T>)

    /**
     * @param httpStatusCode The status the server answered with, or [NO_STATUS_CODE] when none came back.
     */
    fun onFailure(reason: String, httpStatusCode: Int = NO_STATUS_CODE)

    companion object {
        const val NO_STATUS_CODE = -1
    }
}
