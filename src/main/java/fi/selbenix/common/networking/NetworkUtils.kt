/*
 * Builds HTTP Basic Authorization header values and joins query pairs back into a query string.
 */
package fi.selbenix.common.networking

import android.util.Base64
import fi.selbenix.common.extensions.QueryKeyValuePair

object NetworkUtils {
    const val BASIC_AUTH_PREFIX = "Basic "

    fun encodeBasicAuthorization(username: String, password: String): String {
        // Standard alphabet without line breaks.
        val encodedUsernamePassword = Base64.encodeToString("$username:$password".toByteArray(charset("UTF-8")), Base64.NO_WRAP)
        return "$BASIC_AUTH_PREFIX$encodedUsernamePassword"
    }

    fun queryStringFromQueryParams(queryParams: List<QueryKeyValuePair>): String {
        var query = ""
        queryParams.forEach {
            // Example: [(a,1),(b,null)] gives "a=1&b", and keys and values are not encoded here.
            query += "${if (query.isNotEmpty()) "&" else ""}${it.key}"
            it.value?.let { value ->
                query += "=$value"
            }
        }
        return query
    }
}
