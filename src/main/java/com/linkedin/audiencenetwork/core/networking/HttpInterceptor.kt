package com.linkedin.audiencenetwork.core.networking

import javax.inject.Qualifier

/** Looks at a request before it is sent and decides whether it may proceed. */
interface HttpInterceptor {
    fun intercept(request: HttpRequest): HttpInterceptResult
}

/** Tells the graph's interceptors apart, such as AUTHENTICATED. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class HttpInterceptorType(val value: String)
