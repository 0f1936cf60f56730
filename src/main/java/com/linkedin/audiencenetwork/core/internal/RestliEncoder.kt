/*
 * Serializes a kotlinx JSON tree into Rest.li URL parameter syntax by recursing through the
 * overloaded encode functions. Primitives are URL-encoded as UTF-8, arrays become List(a,b) and
 * objects become (key:value,...). getEncodedValue is the only public entry, and it falls back to
 * two single quotes when encoding yields null or throws.
 */
package com.linkedin.audiencenetwork.core.internal

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import java.net.URLEncoder

object RestliEncoder {
    private const val restliUrlParamSeparator = ","
    private const val restliUrlKeyValueSeparator = ":"
    private const val restliUrlListDeclaration = "List"
    private const val restliUrlObjectStart = "("
    private const val restliUrlObjectEnd = ")"
    private const val restliUrlEmptyString = "''"

    private fun encode(stringToEncode: String): String = URLEncoder.encode(stringToEncode, "UTF-8")

    private fun encode(parameter: JsonElement): String? =
        when (parameter) {
            is JsonPrimitive -> encode(parameter.content)
            is JsonArray -> encode(parameter.toList())
            is JsonObject -> encode(parameter.toMap())
            else -> null
        }

    /**
     * Only element contents are URL-encoded, not the separators; for example, [1,"a b"] encodes to
     * List(1,a+b) because URLEncoder turns the space into a plus.
     */
    private fun encode(list: List<JsonElement>): String = list.joinToString(
        prefix = "$restliUrlListDeclaration(",
        separator = restliUrlParamSeparator,
        postfix = restliUrlObjectEnd
    ) { parameter ->
        encode(parameter).toString()
    }

    /**
     * Keys are URL-encoded as well, so {"k":[1]} yields (k:List(1)).
     */
    private fun encode(map: Map<String, JsonElement>): String {
        return restliUrlObjectStart +
            map.entries.joinToString(restliUrlParamSeparator) { entry ->
                listOf(
                    encode(entry.key),
                    restliUrlKeyValueSeparator,
                    encode(entry.value)
                ).joinToString(separator = "")
            } +
            restliUrlObjectEnd
    }

    fun getEncodedValue(value: JsonElement): String =
        (try { encode(value) } catch (e: Exception) { null }) ?: restliUrlEmptyString
}
