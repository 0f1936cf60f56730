package com.linkedin.audiencenetwork.core.networking

import com.linkedin.audiencenetwork.core.Service
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

interface NetworkService : Service {
    /**
     * Given a [request] object, execute the HTTP call and respond back through
     * the [listener].
     */
    fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor? = null,
    )

    /**
     * Given a [request] object, execute the HTTP call and respond back through
     * the [listener], passing it through the given [httpInterceptors].
     */
    fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>,
    )

    /**
     * Fetches previously stored data from the internal cache. A cache key
     * identifies a certain (unique) piece of data in the cache.
     *
     * @param key - key which identifies desired piece of data
     * @param deserializer - the deserializer to use for the cached data
     */
    fun <T> getCachedDataModel(
        key: String,
        deserializer: DeserializationStrategy<T>,
    ): T?

    /**
     * Puts the specified value in the cache with a given cache key.
     *
     * @param key - key which identifies desired piece of data
     * @param serializer - the serializer to use to serialize the data
     * @param value - the data or object to be cached
     * @param ttl - optional time to live of the cached data
     */
    fun <T> putDataModelInCache(
        key: String,
        serializer: SerializationStrategy<T>,
        value: T,
        ttl: Long? = null,
    )

    /**
     * Removes the corresponding data from the cache given a key.
     *
     * @param key - key which identifies desired piece of data
     */
    fun removeDataFromCache(key: String): Boolean
}
