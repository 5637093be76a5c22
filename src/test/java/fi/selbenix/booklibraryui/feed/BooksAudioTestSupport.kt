package fi.selbenix.booklibraryui.feed

import android.os.Looper
import io.reactivex.Observable
import io.reactivex.Single
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the Single settles (10 s at most) and gives its value. */
fun <T : Any> Single<T>.await(): T = toObservable().awaitFirst()

/** Runs the main looper until the Observable emits (10 s at most) and gives the first value. */
fun <T : Any> Observable<T>.awaitFirst(): T {
    var result: Result<T>? = null
    val disposable = take(1).subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
    awaitCondition { result != null }
    disposable.dispose()
    return result!!.getOrThrow()
}

fun awaitCondition(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
