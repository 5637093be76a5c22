/*
 * Helpers for Robolectric UI tests. awaitCondition idles the main looper in 5 ms steps until a
 * condition holds, and await builds on it to block on an RxJava Single. texts collects the text of
 * visible views, and TestUser answers every token request with a fixed token.
 */
package fi.selbenix.booklibraryui.booksui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.Single
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds (15 s at most). */
fun awaitCondition(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        // Once the deadline passes, check throws IllegalStateException("timed out"), so a
        // condition that never holds fails the test instead of hanging it.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Idling runs the tasks posted to the main thread, so callbacks delivered there get the
        // chance to make the condition true.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

fun <T : Any> Single<T>.await(): T {
    var result: Result<T>? = null
    // Both outcomes are stored, so a failing Single rethrows its error through getOrThrow rather
    // than waiting out the deadline.
    subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
    awaitCondition { result != null }
    return result!!.getOrThrow()
}

/** The texts of the shown text views under [view]. */
fun texts(view: View): List<String> = when {
    // Both INVISIBLE and GONE views drop their whole subtree, so the text of a visible child under
    // a hidden parent is left out.
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The one test user: always signed in. */
class TestUser : TokenProvider {
    override val hasToken = true
    override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) =
        completion("test-user-token")
}
