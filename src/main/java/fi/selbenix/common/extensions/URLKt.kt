/*
 * Splits URL query strings into key and value pairs, rebuilds a URL without its query, and
 * converts a URL to an Android Uri.
 */
package fi.selbenix.common.extensions

import android.net.Uri
import fi.selbenix.common.Log
import java.net.URI
import java.net.URL

fun URL.queryParams(): List<QueryKeyValuePair> {
    return query?.takeIf { it.isNotBlank() }
        ?.split("&")
        ?.map { keyValue ->
            val keyValuePair = keyValue.split("=")
            // Example: "a=1&b&c=2=3" yields (a,1) and (b,null), while "c=2=3" splits into three
            // parts and is logged and dropped.
            if (keyValuePair.size <= 2) {
                QueryKeyValuePair(keyValuePair[0], if (keyValuePair.size == 2) keyValuePair[1] else null)
            } else {
                Log.warn("Unsupported component size: ${keyValuePair.size} ($keyValue)")
                null
            }
        }
        ?.filterNotNull()
        ?: emptyList()
}

fun URL.toStringWithoutQuery(): String {
    return toURI().run {
        // The multi-argument URI constructor keeps every component except the query, which is
        // passed as null.
        URI(scheme, userInfo, host, port, path, null, fragment)
    }.toString()
}

fun URL.toAndroidUri(): Uri {
    return Uri.parse(toString())
}
