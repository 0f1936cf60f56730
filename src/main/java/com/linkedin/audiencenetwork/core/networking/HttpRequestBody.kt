/*
 * Pairs a content type with a content block that runs only when called; toString gives a curl
 * --data part only if printContent is set and the content is non-empty.
 */
package com.linkedin.audiencenetwork.core.networking

open class HttpRequestBody(
    val contentType: String,
    val contentBlock: () -> String,
) {
    var printContent = false

    override fun toString(): String {
        if (printContent) {
            val contentStr = contentBlock()
            if (contentStr.isNotEmpty()) {
                return "--data $'$contentStr'"
            }
        }
        return ""
    }
}
