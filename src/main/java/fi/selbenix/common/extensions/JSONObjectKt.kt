package fi.selbenix.common.extensions

import org.json.JSONObject

/** The string under key; null when the key is missing or holds null. */
fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null
