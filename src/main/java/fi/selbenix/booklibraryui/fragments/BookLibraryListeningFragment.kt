/*
 * Base fragment that re-runs a subclass hook whenever the shared BookLibrary reports an update,
 * and adds error-reporting breadcrumbs when the fragment resumes or its tab becomes visible. The
 * subscription is made once in onCreate, so subclasses that override onCreate must call super.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.common.utils.RichieErrorReporting
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

abstract class BookLibraryListeningFragment : Fragment(), TabVisibility {
    private val bookLibrary: ProviderSingleWrapper<BookLibrary> = Provider.bookLibrary

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The library is resolved inside a coroutine. The update flow is then collected in
        // lifecycleScope, so collection stops when that scope is cancelled at destruction.
        lifecycleScope.launchWithOuterScope {
            bookLibrary.single.valueOrThrow()
                .onLibraryUpdated
                .onEach { onBookLibraryUpdated(it) }
                // 'monitor for this lifecycle'
                .launchIn(lifecycleScope)
        }

    }

    /**
     * Called once for each onLibraryUpdated emission, in the order the flow emits them.
     */
    abstract fun onBookLibraryUpdated(bookLibrary: BookLibrary)


    override fun onResume() {
        super.onResume()
        RichieErrorReporting.addBreadcrumb("Opened fragment: ${this.javaClass}")
    }

    override fun onTabVisibilityChanged(visible: Boolean) {
        // Only a transition to visible is recorded; hiding the tab adds no breadcrumb.
        if (visible) {
            RichieErrorReporting.addBreadcrumb("Tab became visible with fragment: ${this.javaClass}")
        }
    }
}
