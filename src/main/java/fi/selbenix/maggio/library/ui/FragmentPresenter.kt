/*
 * Drives one FragmentManager to show fragments in a single container and also attaches views
 * directly to that container for CmpPresentationHelper. Each public method asserts it runs on the
 * main thread. invalidate() detaches the back-stack listener and nulls the manager, which turns
 * every later transaction call into a no-op.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import fi.selbenix.common.Assertions
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.standalone.R

class FragmentPresenter(
    private val containerViewId: Int,
    private val containerView: ViewGroup,
    fragmentManager: FragmentManager,
) : CmpPresentationHelper {
    /**
     * Becomes null after invalidate().
     */
    private var fragmentManager: FragmentManager? = fragmentManager
    /**
     * One-shot: run and then cleared by closeFragment only.
     */
    var closeCallback: (() -> Unit)? = null

    @JvmOverloads
    fun presentFragment(fragment: Fragment, tag: String, animated: Boolean = false) {
        Assertions.assertMainThread()
        val fragmentManager = fragmentManager ?: return
        val transaction = fragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            if (animated) {
                setCustomAnimations(
                    R.anim.m_slide_fade_in_up,
                    R.anim.m_fade_out,
                    R.anim.m_fade_in,
                    R.anim.m_slide_out_down,
                )
            }
            replace(containerViewId, fragment, tag)
            addToBackStack(tag)
        }
        transaction.commit()
    }

    fun closeFragment(fragment: Fragment) {
        Assertions.assertMainThread()
        val fragmentManager = fragmentManager ?: return
        val transaction = fragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
            remove(fragment)
        }
        // commitNow finishes the removal before closeCallback runs. No back-stack entry is added,
        // so this removal cannot be popped back.
        transaction.commitNow()
        closeCallback?.invoke()
        closeCallback = null
    }

    /**
     * Reads the constructor parameter, not the nullable property, so it keeps using the original
     * manager. When the stack empties, visible fragments implementing TabVisibility are told they
     * are visible again.
     */
    private val onBackStackChangedListener = FragmentManager.OnBackStackChangedListener {
        if (fragmentManager.backStackEntryCount == 0) {
            fragmentManager.fragments.filter { it.isVisible }.forEach { fragment ->
                (fragment as? TabVisibility)?.onTabVisibilityChanged(true)
            }
        }
    }

    init {
        fragmentManager.addOnBackStackChangedListener(onBackStackChangedListener)
    }

    fun invalidate() {
        fragmentManager?.removeOnBackStackChangedListener(onBackStackChangedListener)
        fragmentManager = null
    }

    fun isPresentingFragment(): Boolean {
        // Counts any child, including views added through showView, not just fragment views.
        return containerView.childCount != 0
    }

    fun popFragment() {
        Assertions.assertMainThread()
        fragmentManager?.popBackStack()
    }

    fun popToRoot() {
        Assertions.assertMainThread()
        // A null name with the inclusive flag pops every entry.
        fragmentManager?.popBackStack(
            null,
            FragmentManager.POP_BACK_STACK_INCLUSIVE,
        )
    }

    fun presentFragmentAsOverlay(fragment: Fragment, tag: String) {
        Assertions.assertMainThread()
        val fragmentManager = fragmentManager ?: return
        val transaction = fragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            setCustomAnimations(
                R.anim.m_slide_fade_in_up,
                R.anim.m_fade_out,
                R.anim.m_fade_in,
                R.anim.m_slide_out_down,
            )
            // add keeps the fragment underneath in place. The back-stack entry lets popFragment
            // remove the overlay.
            add(containerViewId, fragment, tag)
            addToBackStack(tag)
        }
        transaction.commit()
    }

    fun presentModalFragment(fragment: Fragment, tag: String) {
        Assertions.assertMainThread()
        val fragmentManager = fragmentManager ?: return
        val transaction = fragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            // No back-stack entry is added, so popFragment does not undo this replace.
            replace(containerViewId, fragment, tag)
        }
        transaction.commit()
    }

    // CMP

    override fun removeView(view: View) {
        Assertions.assertMainThread()
        // A view that has no parent is ignored.
        if (view.parent != null) {
            containerView.removeView(view)
        }
    }

    override fun showView(view: View) {
        Assertions.assertMainThread()
        if (view.parent == null) {
            // Placeholder params are widened to MATCH_PARENT in both directions so the view fills
            // the container. A view that already has a parent is left untouched.
            view.layoutParams = ViewGroup.LayoutParams(0, 0)
            view.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            view.bringToFront()
            view.requestLayout()
            containerView.addView(view)
        }
    }
}
