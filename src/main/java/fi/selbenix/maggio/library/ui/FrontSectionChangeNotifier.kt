/*
 * Records the selected pager page and forwards it to listeners held by weak reference, so
 * registering does not keep a listener alive. Cleared references are skipped but stay in the list.
 */
package fi.selbenix.maggio.library.ui

import androidx.viewpager.widget.ViewPager
import java.lang.ref.WeakReference

class FrontSectionChangeNotifier : ViewPager.SimpleOnPageChangeListener() {
    /*
     * Allows the front section to notify listeners of a selected page change.
     */
    val listeners = mutableListOf<WeakReference<FrontSectionChangeNotifierListener>>()
    var currentPage = 0

    override fun onPageSelected(position: Int) {
        currentPage = position
        listeners.forEach {
            it.get()?.onPageSelected(position)
        }
    }

    interface FrontSectionChangeNotifierListener {
        fun onPageSelected(position: Int)
    }

    fun addListener(listener: FrontSectionChangeNotifierListener) {
        // The identity check stops the same object from being registered twice.
        for (ref in listeners) {
            if (ref.get() === listener) {
                return
            }
        }
        listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: FrontSectionChangeNotifierListener) {
        val iter = listeners.iterator()
        while (iter.hasNext()) {
            val ref = iter.next()

            // Removes only the first match and stops before the iterator advances again.
            if (ref.get() === listener) {
                listeners.remove(ref)
                break
            }
        }
    }
}
