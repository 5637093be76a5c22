/*
 * Adds a key-presence check to JsonObject; a key whose value is JSON null still counts.
 */
package fi.selbenix.common

import kotlinx.serialization.json.JsonObject

fun JsonObject.has(key: String): Boolean = containsKey(key)
