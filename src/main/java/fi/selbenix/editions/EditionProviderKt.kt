/*
 * Turns callback-based EditionProvider and Paginator calls into suspend functions, resuming the
 * coroutine with each callback's value; a callback firing twice would throw.
 */
package fi.selbenix.editions

import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun EditionProvider.editionAsync(uuid: UUID): Edition? = suspendCoroutine { continuation ->
    edition(uuid) { continuation.resume(it) }
}

suspend fun EditionProvider.editionCountsAsync(tags: List<String>? = null): Map<String, Map<String, Int>> =
    suspendCoroutine { continuation -> editionCounts(tags) { continuation.resume(it) } }

/**
 * resumeWith forwards the callback's Result, so a failed page surfaces as an exception here.
 */
suspend fun Paginator.nextAsync(): Page =
    suspendCoroutine { continuation -> next { continuation.resumeWith(it) } }
