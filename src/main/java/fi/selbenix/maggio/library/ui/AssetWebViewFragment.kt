/*
 * Shows a web page built from a named asset below a top bar, inside a fragment made through
 * create(), which stores the asset name in the arguments. onCreateView inflates the layout and
 * sets up the top bar. onViewCreated then asks the factory for a presenter, places it in the
 * binding's content container and presents it. onDestroyView disposes of that presenter and drops
 * the binding. The binding set in onCreateView must exist before onViewCreated reads its
 * container.
 */
package fi.selbenix.maggio.library.ui

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.standalone.databinding.MTopBarViewBinding

class AssetWebViewFragment : Fragment() {
    /**
     * Set only between onCreateView and onDestroyView and null otherwise.
     */
    private var binding: MTopBarViewBinding? = null
    private var webPresenter: PurchaseFlowViewPresenter? = null
    /**
     * Built once with the fragment and passed to every presenter this fragment creates.
     */
    private val mediaUploadHelper: WebViewMediaUploadHelper = WebViewMediaUploadHelper(this)

    /**
     * Null when the fragment was not built through create(), and then no web content is presented.
     */
    private val assetName: String?
        get() = arguments?.getString(KEY_ASSET_NAME)

    /**
     * Read again on each access, so the factory current when the view is created is used.
     */
    private val presenterFactory: PurchaseFlowViewPresenterFactory?
        get() = Provider.purchaseFlowViewPresenterFactory.value

    private val userProfile = Provider.static.userProfile

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val binding = MTopBarViewBinding.inflate(inflater, container, false).also { this.binding = it }
        val rootView = binding.root

        // The title is hidden and no items are passed. The block pops a fragment through the
        // presenter given by Provider.fragmentPresenter.last, and does nothing when that presenter
        // is null.
        setupTopBarInView(
            rootView,
            userProfile.appConfig?.topBarConfig,
            emptyList(),
            TopBarTitleMode.Hidden,
        ) {
            Provider.fragmentPresenter.last { presenter -> presenter?.popFragment() }
        }

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The web view is removed along with the presenter, so a later view gets a fresh presenter
        // from onViewCreated.
        webPresenter?.dispose(removeWebView = true)
        webPresenter = null
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the asset name or the binding is missing, the container stays empty and webPresenter
        // stays null.
        val assetName = assetName ?: return
        val rootView = binding?.mContentContainer ?: return

        // The presenter is scoped to viewLifecycleOwner, so its work is cancelled with the view,
        // not the fragment. If the factory is null, webPresenter stays null. Web debugging is allowed
        // for debuggable and alpha builds only, as the application allows it.
        webPresenter = presenterFactory?.presenterFromAsset(
            assetName = assetName,
            scope = viewLifecycleOwner.lifecycleScope,
            containerView = rootView,
            configuration = PurchaseFlowViewPresenter.Configuration(
                isWebDebuggingAllowed = (view.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 ||
                    AlphaBuildSettings.isAlphaBuild(),
                shouldAnimateOpeningPresentation = false,
            ),
            webViewMediaUploadHelper = mediaUploadHelper,
            closeCallback = {
                Provider.fragmentPresenter.last { presenter -> presenter?.popFragment() }
            },
        )?.apply { presentView() }
    }

    companion object {
        private const val KEY_ASSET_NAME = "asset_name"

        /**
         * The name goes in the argument bundle, which FragmentManager restores when it recreates
         * the fragment.
         */
        fun create(assetName: String): AssetWebViewFragment {
            return AssetWebViewFragment().also {
                it.arguments = Bundle().also { arguments ->
                    arguments.putString(KEY_ASSET_NAME, assetName)
                }
            }
        }
    }
}
