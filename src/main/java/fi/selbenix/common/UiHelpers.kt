/*
 * Walks a view tree depth-first, applying an action to each view.
 */
package fi.selbenix.common

import android.view.View
import android.view.ViewGroup

@Suppress("UtilityClassWithPublicConstructor")
public class UiHelpers {
    public companion object {
        /**
         * A null root is a no-op. Each parent gets the action before its children, which are
         * visited in index order.
         */
        public fun iterateViewHierarchy(root: View?, action: (View) -> Unit) {
            if (root == null) {
                return
            }

            action(root)

            if (root is ViewGroup) {
                for (index in 0 until root.childCount) {
                    iterateViewHierarchy(root.getChildAt(index), action)
                }
            }
        }
    }
}
