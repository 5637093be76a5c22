/*
 * Builds authenticated HTTP request descriptions for a list service rooted at baseUrl, without
 * sending them. Add and delete requests target baseUrl/listId/itemId, while the fetch-all request
 * targets baseUrl itself. Every request reads the headers property, which asks jwtProvider for the
 * current token at that moment. The add request turns its content map into a JSON body through
 * toJsonElement.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.net.Uri

import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.entitlements.Jwt

import java.net.URL

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ListAPI(
    private val baseUrl: String,
    private val jsonSerialization: Json,
    private val jwtProvider: () -> String?,
) {
    private val uri = Uri.parse(baseUrl)

    private val headers: Map<String, String>
        get() {
            // Evaluated on every access, so each request carries the current token; a missing
            // token, or one whose sub is null, throws AuthenticationNotFoundException while the
            // request is being built.
            val jwt = jwtProvider()?.let { Jwt(it) }
                ?.takeIf { it.sub != null }
                ?: throw AuthenticationNotFoundException()
            return mapOf("Authorization" to "Bearer ${jwt.jwt}")
        }

    fun addRequest(
        listId: String,
        itemId: String,
        content: Map<String, *>
    ): UrlDownloadRequest {
        // appendPath encodes each segment, so listId "a b" and itemId "x" give baseUrl/a%20b/x.
        val url = uri.buildUpon()
            .appendPath(listId)
            .appendPath(itemId)
            .build()
            .toString()

        // An empty content map gives a PUT with no body and no content type; otherwise the body is
        // wrapped under "properties", so mapOf("rating" to 5) becomes {"properties":{"rating":5}}.
        return UrlDownloadRequest(
            url = URL(url),
            method = URLDownload.RequestMethod.PUT,
            headers = headers,
            bytesToUpload = content.takeIf { it.isNotEmpty() }?.let { JsonObject(mapOf("properties" to it.toJsonElement())) }?.let { jsonSerialization.encodeToString(it) }?.toByteArray(),
            contentType = ContentType.JSON.takeIf { content.isNotEmpty() },
        )
    }

    fun deleteRequest(
        listId: String,
        itemId: String
    ): UrlDownloadRequest {
        val url = uri.buildUpon()
            .appendPath(listId)
            .appendPath(itemId)
            .build()
            .toString()

        return UrlDownloadRequest(
            url = URL(url),
            method = URLDownload.RequestMethod.DELETE,
            headers = headers,
        )
    }

    /**
     * Nested maps and iterables convert recursively, map keys go through toString, and any other
     * type becomes its toString as a JSON string.
     */
    private fun Any?.toJsonElement(): JsonElement = when (this) {
        null -> JsonNull
        is JsonElement -> this
        is String -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is Map<*, *> -> JsonObject(entries.associate { (k, v) -> k.toString() to v.toJsonElement() })
        is Iterable<*> -> JsonArray(map { it.toJsonElement() })
        else -> JsonPrimitive(toString())
    }

    /**
     * Targets baseUrl with no path segments and passes no request method.
     */
    fun getAllRequest(): UrlDownloadRequest =
        UrlDownloadRequest(
            url = URL(baseUrl),
            headers = headers,
        )
}
