/*
 * Builds the project's Json configuration. It ignores unknown keys, omits null properties, matches
 * enum names case-insensitively and parses leniently, with contextual serializers registered for
 * Any, URI, Guid and UUID.
 */
package fi.selbenix.common

import java.net.URI
import java.util.UUID
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.SerializersModuleBuilder

object JsonSerialization {
    /**
     * Built once on first use; callers that need extra serializers call create instead.
     */
    val default: Json by lazy { create() }

    @OptIn(ExperimentalSerializationApi::class)
    fun create(serializersModuleBuilder: SerializersModuleBuilder.() -> Unit = {}): Json {
        return Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            decodeEnumsCaseInsensitive = true
            isLenient = true
            serializersModule = SerializersModule {
                contextual(Any::class, AnySerializer)
                contextual(URI::class, UriSerializer)
                contextual(Guid::class, GuidSerializer)
                contextual(UUID::class, UuidSerializer)

                // Runs after the built-in registrations, so a caller's module adds to them rather
                // than replacing them.
                serializersModuleBuilder(this)
            }
        }
    }
}
