/*
 * Holds the latest value passed in together with an activity, and ties whether that value can be
 * read to the activity's lifecycle. update pushes the value into a BehaviorSubject and registers a
 * fresh lifecycle observer. While the activity is stopped, value reads as null, and once the
 * activity is destroyed the subject is reset to an empty Optional. last hands over the current
 * value at once, or waits for the first emission of single.
 */
package fi.selbenix.common.promise

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

class ProviderActivityLifecycleCurrentValueWrapper<T : Any> {
    private var subject: BehaviorSubject<Optional<T>> = BehaviorSubject.create()

    private var lifecycleObserver: LifecycleObserver? = null

    private var isActivityStopped = false
    private var activity: Activity? = null

    val observable: CurrentValueObservable<Optional<T>>
        get() = CurrentValueObservable(subject)

    val single: Single<T>
        get() = observable.take(1).singleOrError().map { it.value!! }

    val value: T?
        get() {
            // The subject still holds the value while the activity is stopped; a later onStart
            // makes it readable again.
            return observable.value?.value.takeUnless { isActivityStopped }
        }

    private fun observer(): DefaultLifecycleObserver =
        object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                if (owner == activity) {
                    isActivityStopped = false
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                if (owner == activity) {
                    isActivityStopped = true
                }
            }

            override fun onDestroy(owner: LifecycleOwner) {
                owner.lifecycle.removeObserver(this)

                if (owner == activity) {
                    reset()
                }
            }
        }

    private fun reset() {
        subject.onNext(Optional(null))
        isActivityStopped = false
        activity = null
    }

    fun last(block: (T?) -> Unit) {
        value?.let {
            block(it)
            return
        }

        // On error the block is called with null.
        single.subscribeBy({ block(null) }, { block(it) })
    }

    fun update(activity: ComponentActivity, value: T) {
        this.activity = activity
        subject.onNext(Optional(value))

        // Only an observer already attached to this activity is removed; one on an earlier
        // activity stays until that activity is destroyed, and its owner check then skips reset.
        lifecycleObserver?.let { activity.lifecycle.removeObserver(it) }
        observer().also {
            activity.lifecycle.addObserver(it)
            lifecycleObserver = it
        }
    }
}
