/*
 * Hosts the bookmark list view: it inflates the binding, then launches loadEditionBookmarks in its
 * lifecycle scope with the context and binding. A controller handed in through attachController
 * receives configuration changes and a load on every resume; until one is attached, those calls do
 * nothing. onDestroyView drops both the binding and the controller, so a new view needs a new
 * controller.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionBookmarksBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.UIUtils

import kotlinx.coroutines.launch

/**
 * Lists the edition bookmarks.
 */
internal class EditionBookmarksFragment : Fragment(), ScrollableFragment {

    private var controller: EditionBookmarksController? = null
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var binding: FragmentEditionBookmarksBinding? = null

    private val localeContext = Provider.static.localeContext

    internal fun attachController(controller: EditionBookmarksController) {
        this.controller = controller
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        controller?.onConfigurationChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentEditionBookmarksBinding.inflate(inflater, container, false)

        this.binding = binding

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        controller = null
    }

    override fun onResume() {
        super.onResume()
        controller?.load()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup is skipped when the fragment has no context or no binding.
        val context = context ?: return
        val binding = binding ?: return

        lifecycleScope.launch {
            loadEditionBookmarks(this@EditionBookmarksFragment, context, binding)
        }
    }

    /**
     * The recycler view is null when the fragment has no view.
     */
    override fun resetScroll() = UIUtils.scrollRecyclerViewToTop(binding?.recyclerView)
}
