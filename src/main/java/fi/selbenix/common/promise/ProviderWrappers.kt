/*
 * Emits the first non-empty Optional, whether already held or pushed later, unwrapped to its
 * value.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import io.reactivex.Single

fun <T1 : Optional<T2>, T2 : Any> ProviderCurrentValueWrapper<T1>.nonNullSingle(): Single<T2> =
    observable
        .filter { it.value != null }
        .take(1)
        .map { it.value!! }
        .singleOrError()
