/*
 * Holds a mutable HTTP request description: the URL, a method that defaults to POST, an optional
 * body, headers and a retry flag.
 */
package com.linkedin.audiencenetwork.core.networking

import java.util.LinkedHashMap

class HttpRequest(
    val url: String,
) {
    var tag: String? = null

    var method: Method = Method.POST
    var body: HttpRequestBody? = null

    /**
     * example:
     * "Content-Type" to "application/json",
     */
    var headers: Map<String, String> = LinkedHashMap()

    var shouldRetryRequest = false

    /**
     * Renders the request as a curl command, for example curl -X POST '<url>' -H 'Accept: json'.
     * The body adds text only when its printContent flag is set.
     */
    override fun toString(): String {
        val cURLCommand = StringBuilder("curl")
        cURLCommand.append(" -X ${method.name}")
        cURLCommand.append(" '$url'")
        for ((key, value) in headers) {
            cURLCommand.append(" -H '$key: $value'")
        }
        body?.let {
            cURLCommand.append(" $it")
        }
        return cURLCommand.toString()
    }

    enum class Method {
        GET, POST, PUT, DELETE, HEAD
    }
}
