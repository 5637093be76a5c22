package fi.selbenix.common.ui.tabbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fi.selbenix.common.R

/**
 * Hosts one tab: its root fragment and, on its own back stack, the screens opened from it, so
 * each tab keeps its place when the user switches tabs.
 */
class TabFragment : Fragment() {
    /** Makes the root fragment the first time the tab is shown. */
    internal var rootFragmentFactory: (() -> Fragment)? = null

    val rootFragment: Fragment?
        get() = if (isAdded) childFragmentManager.findFragmentByTag(ROOT_TAG) else null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.richie_tab_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (childFragmentManager.findFragmentByTag(ROOT_TAG) == null) {
            rootFragmentFactory?.invoke()?.let { root ->
                childFragmentManager.beginTransaction()
                    .add(R.id.tab_fragment_container, root, ROOT_TAG)
                    .commitNow()
            }
        }
    }

    /** Back to the root fragment. */
    fun popToRoot() {
        if (isAdded && childFragmentManager.backStackEntryCount > 0) {
            val first = childFragmentManager.getBackStackEntryAt(0)
            childFragmentManager.popBackStack(first.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    companion object {
        private const val ROOT_TAG = "tab-root"

        /**
         * Goes back one screen in the visible tab of fragmentManager; false when that tab is at
         * its root, so the caller may handle back itself.
         */
        @JvmStatic
        fun handleBackPressed(fragmentManager: FragmentManager): Boolean {
            val visibleTab = fragmentManager.fragments
                .filterIsInstance<TabFragment>()
                .firstOrNull { it.isAdded && !it.isHidden }
                ?: return false
            if (visibleTab.childFragmentManager.backStackEntryCount == 0) return false
            visibleTab.childFragmentManager.popBackStack()
            return true
        }
    }
}
