/*
 * Shows a latest-editions tab built from the config stored in the fragment arguments. When the
 * shared editions object arrives, a LatestEditionsFragmentContentProvider is created on the view
 * lifecycle scope, and each LatestEditionsContent it emits fills three rows of covers. Taps from
 * all three rows are merged into one stream and passed to the tap handler, and a feed update is
 * requested last. The binding and the provider are held only between onCreateView and
 * onDestroyView, and both are cleared when the view goes away.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.databinding.FragmentLatestEditionsBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

/**
 * The newest edition of each configured product as large covers, with the featured and the
 * secondary products' editions below.
 */
class LatestEditionsFragment : Fragment(), ScrollableFragment {
    /**
     * Non-null only while the view exists; the editions callback compares against it to detect
     * that the view it started for has been replaced.
     */
    private var binding: FragmentLatestEditionsBinding? = null
    /**
     * Kept only while the view lives and cleared in onDestroyView together with the binding.
     */
    private var contentProvider: LatestEditionsFragmentContentProvider? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentLatestEditionsBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A local copy, so the asynchronous callback below can check whether this is still the
        // current binding.
        val binding = binding ?: return
        // Without a readable config the fragment stops here, and show is never called.
        val config = readConfig() ?: return
        Provider.editionsStandalone.get { editionsStandalone ->
            if (editionsStandalone == null || this.binding !== binding) return@get
            val scope = viewLifecycleOwner.lifecycleScope
            val provider = LatestEditionsFragmentContentProvider(config, editionsStandalone, scope)
            contentProvider = provider
            // Every emission redraws all three rows; collection ends with the view lifecycle
            // scope.
            provider.contentFlow.onEach { show(binding, it, editionsStandalone) }.launchIn(scope)
            // Merging lets one collector handle taps from all three rows, in the order they
            // arrive.
            listOf(binding.mainIssuesView, binding.secondaryDateIssuesView, binding.secondaryIssuesView)
                .map { it.editionTappedFlow }
                .merge()
                .onEach { editionsStandalone.editionTapHandler.handleTap(it) }
                .launchIn(scope)
            // By this point both collectors above have been launched on the view scope.
            editionsStandalone.updateFeed()
        }
    }

    private fun show(binding: FragmentLatestEditionsBinding, content: LatestEditionsContent, editionsStandalone: EditionsStandalone) {
        // Hidden at the first content; later emissions leave it hidden.
        binding.mLoading.visibility = View.GONE
        val scope = viewLifecycleOwner.lifecycleScope
        // An empty list hides the card, but the list is still passed to the view, so it drops any
        // covers it showed before.
        fun fill(view: LatestEditionsView, card: View, editions: List<Edition>, mode: LatestEditionsViewLayoutMode) {
            card.visibility = if (editions.isEmpty()) View.GONE else View.VISIBLE
            view.update(
                editions,
                editionsStandalone.editions.editionCoverProvider,
                editionsStandalone.downloadCoordinator,
                Gravity.CENTER_HORIZONTAL,
                mode,
                scope,
            )
        }
        // The main row fills the width, and the two secondary rows use reduced heights; for
        // example, an empty secondaryDateEditions hides only the middle card.
        fill(binding.mainIssuesView, binding.mainIssuesCardView, content.primaryEditions, LatestEditionsViewLayoutMode.FILL_WIDTH)
        fill(binding.secondaryDateIssuesView, binding.secondaryDateIssuesCardView, content.secondaryDateEditions, LatestEditionsViewLayoutMode.REDUCED_HEIGHT)
        fill(binding.secondaryIssuesView, binding.secondaryIssuesCardView, content.secondaryEditions, LatestEditionsViewLayoutMode.LESS_REDUCED_HEIGHT)
    }

    private fun readConfig(): LatestEditionsFragmentConfig? {
        val arguments = arguments ?: return null
        // API 33 and later use the typed lookup; older versions use the untyped call with a safe
        // cast, so a value of another type gives null instead of throwing.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getSerializable(ARG_CONFIG, LatestEditionsFragmentConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getSerializable(ARG_CONFIG) as? LatestEditionsFragmentConfig
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        contentProvider = null
        // After this, pending callbacks fail their identity check and resetScroll does nothing.
        binding = null
    }

    override fun resetScroll() {
        binding?.mLatestIssuesScrollView?.smoothScrollTo(0, 0)
    }

    companion object {
        private const val ARG_CONFIG = "config"
        private const val ARG_POSITION = "position"

        @JvmStatic
        fun newInstance(config: LatestEditionsFragmentConfig, position: Int): LatestEditionsFragment =
            LatestEditionsFragment().apply {
                // The arguments survive fragment recreation, which is why the config is read back
                // from them in onViewCreated.
                arguments = Bundle().apply {
                    putSerializable(ARG_CONFIG, config)
                    putInt(ARG_POSITION, position)
                }
            }
    }
}
