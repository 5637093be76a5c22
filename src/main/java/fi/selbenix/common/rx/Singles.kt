/*
 * Combines RxJava Singles: the zipToTuple overloads wait for two to seven sources to succeed and
 * pack their results, in argument order, into Pair, Triple or Tuple4 to Tuple7. The all function
 * subscribes at once and passes the results to a callback, and fromClosure wraps a callback-style
 * pair of handlers as a Single.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.utils.Tuple4
import fi.selbenix.common.utils.Tuple5
import fi.selbenix.common.utils.Tuple6
import fi.selbenix.common.utils.Tuple7
import io.reactivex.Single
import io.reactivex.SingleSource

object Singles {
    /**
     * Single.zip subscribes to every source, and if any of them fails, the result fails with that
     * error and the remaining sources are disposed.
     */
    fun <T1, T2> zipToTuple(s1: Single<T1>, s2: Single<T2>): Single<Pair<T1, T2>> {
        return Single.zip(s1, s2) { t1, t2 -> Pair(t1, t2) }
    }

    fun <T1, T2, T3> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>): Single<Triple<T1, T2, T3>> {
        return Single.zip(s1, s2, s3) { t1, t2, t3 -> Triple(t1, t2, t3) }
    }

    fun <T1, T2, T3, T4> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>,
                                    s4: Single<T4>): Single<Tuple4<T1, T2, T3, T4>> {
        return Single.zip(s1, s2, s3, s4) { t1, t2, t3, t4 -> Tuple4(t1, t2, t3, t4) }
    }

    fun <T1, T2, T3, T4, T5> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>,
                                        s4: Single<T4>, s5: Single<T5>): Single<Tuple5<T1, T2, T3, T4, T5>> {
        return Single.zip(s1, s2, s3, s4, s5) { t1, t2, t3, t4, t5 ->
            Tuple5(t1, t2, t3, t4, t5)
        }
    }

    fun <T1, T2, T3, T4, T5, T6> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>,
                                            s4: Single<T4>, s5: Single<T5>, s6: Single<T6>): Single<Tuple6<T1, T2, T3, T4, T5, T6>> {
        return Single.zip(s1, s2, s3, s4, s5, s6, { t1, t2, t3, t4, t5, t6 ->
            Tuple6(t1, t2, t3, t4, t5, t6)
        })
    }

    fun <T1, T2, T3, T4, T5, T6, T7> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>,
                                                s4: Single<T4>, s5: Single<T5>, s6: Single<T6>,
                                                s7: Single<T7>): Single<Tuple7<T1, T2, T3, T4, T5, T6, T7>> {
        return Single.zip(s1, s2, s3, s4, s5, s6, s7, { t1, t2, t3, t4, t5, t6, t7 ->
            Tuple7(t1, t2, t3, t4, t5, t6, t7)
        })
    }

    // Waits for all singles to succeed, then hands their results to the block.
    fun all(singles: List<SingleSource<out Any>>, block: (Array<Any>) -> Unit) {
        // If a source fails, or the list is empty, the empty error handler absorbs the failure and
        // block never runs. The returned Disposable is dropped, so the caller cannot cancel the
        // wait.
        Single.zip(singles) { array -> block(array as Array<Any>) }.subscribe({ }, { })
    }

    // Turns a callback-style closure (success, error) into a cached Single.
    fun <T : Any> fromClosure(closure: ((T) -> Unit, (Throwable) -> Unit) -> Unit): Single<T> {
        // The closure runs on the first subscription only, and cache() replays that value or error
        // to every later subscriber. The emitter ignores any signal after the first one.
        return Single.create<T> { emitter ->
            closure({ value -> emitter.onSuccess(value) }, { error -> emitter.onError(error) })
        }.cache()
    }
}
