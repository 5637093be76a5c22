package fi.selbenix.common

import android.view.View

/**
 * Caches a value per view. An entry is dropped once its view is detached from the window.
 */
public class ViewStateCache<T> {
    private val cache = mutableMapOf<View, T>()

    /**
     * One listener instance serves every cached view. Detaching drops the entry and unregisters,
     * so a reattached view gets a freshly computed value.
     */
    private val listener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = Unit

        override fun onViewDetachedFromWindow(view: View) {
            cache.remove(view)
            view.removeOnAttachStateChangeListener(this)
        }
    }

    public fun getOrPut(view: View, defaultValue: () -> T): T {
        val value = cache[view]
        // The listener is registered only when an entry is created, and the cache keeps each view
        // referenced until it detaches.
        return if (value == null) {
            val answer = defaultValue()
            view.addOnAttachStateChangeListener(listener)
            cache[view] = answer
            answer
        } else {
            value
        }
    }
}
