/*
 * Lets every request through: intercept logs the request URL at debug level and returns proceed =
 * true with no reason. The authentication service and IO context reach the constructor but are not
 * stored.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import dagger.Lazy
import kotlin.coroutines.CoroutineContext

/**
 * The interceptor of authenticated requests. The [AuthenticationService] holds no credentials to
 * check, so every request proceeds.
 */
internal class AuthHttpInterceptor(
    private val logger: Logger,
    authenticationService: Lazy<AuthenticationService>,
    ioCoroutineContext: CoroutineContext,
) : HttpInterceptor {

    /**
     * Since proceed is true, VolleyNetworkService.execute goes on to the next interceptor and then
     * queues the request.
     */
    override fun intercept(request: HttpRequest): HttpInterceptResult {
        logger.debug(TAG, { "intercept(${request.url}) called" })
        return HttpInterceptResult(proceed = true, reason = null)
    }

    private companion object {
        const val TAG = "AuthHttpInterceptor"
    }
}
