package fi.selbenix.common.sharedstate

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Values shared between parts of the app for this run (for example analytics responses stored
 * under a response_store_key), each kept as bytes under a key.
 */
class SharedStateStorage {
    private val states = ConcurrentHashMap<String, ByteArray>()
    private val changes = MutableSharedFlow<String>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /** Emits the key of each state that is set or removed. */
    val statesChanged: Flow<String> = changes.asSharedFlow()

    operator fun get(key: String): ByteArray? = states[key]

    /** Null removes the state. */
    operator fun set(key: String, bytes: ByteArray?) {
        if (bytes == null) states.remove(key) else states[key] = bytes
        changes.tryEmit(key)
    }
}
