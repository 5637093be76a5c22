/*
 * Shows the editions of the product tags passed in the arguments, with the list driven by
 * EditionsProductController. Once the shared editions object is available, a controller is built
 * from the binding, the view lifecycle scope and the user profile settings. A feed update is then
 * requested. The controller is referenced only while the view exists, and outside scroll requests
 * go through it, reporting false when there is none.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionsProductBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.util.UIUtils

/**
 * The editions of one or more products: the newest on top, the rest in year or month sections.
 */
class EditionsProductFragment : Fragment(), ScrollableFragment {
    private var binding: MFragmentEditionsProductBinding? = null
    private var controller: EditionsProductController? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MFragmentEditionsProductBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        // A missing argument gives an empty tag list, not null.
        val tags = arguments?.getStringArrayList(ARG_PRODUCT_TAGS).orEmpty()
        Provider.editionsStandalone.get { editionsStandalone ->
            if (editionsStandalone == null || this.binding !== binding) return@get
            val userProfile = Provider.static.userProfile
            // The controller gets this binding and the view lifecycle scope, so its work is tied
            // to this view instance.
            controller = EditionsProductController(
                context = requireContext(),
                editionsStandalone = editionsStandalone,
                lifecycleScope = viewLifecycleOwner.lifecycleScope,
                productTags = tags,
                localeContext = Provider.static.localeContext,
                binding = binding,
                uiConfiguration = userProfile.uiConfiguration,
                libraryEditionsDisplayConfig = userProfile.appConfig?.libraryEditionsDisplayConfig,
            )
            // The content follows the feed's updates; this asks for the first one.
            editionsStandalone.updateFeed()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared together with the binding, so scrollToId then fails immediately.
        controller = null
        binding = null
    }

    override fun resetScroll() = UIUtils.scrollRecyclerViewToTop(binding?.mRecyclerView)

    /** Scrolls to an edition of this product (loading its section first). */
    fun scrollToId(id: String, completion: (Boolean) -> Unit) {
        // Before the controller exists, or after the view is gone, completion gets false
        // synchronously.
        controller?.scrollToId(id, completion) ?: completion(false)
    }

    companion object {
        private const val ARG_PRODUCT_TAGS = "product_tags"
        private const val ARG_POSITION = "position"

        @JvmStatic
        fun newInstance(productTags: List<String>, position: Int): EditionsProductFragment =
            EditionsProductFragment().apply {
                arguments = Bundle().apply {
                    // Copied into an ArrayList because the Bundle stores string lists in that
                    // type.
                    putStringArrayList(ARG_PRODUCT_TAGS, ArrayList(productTags))
                    putInt(ARG_POSITION, position)
                }
            }
    }
}
