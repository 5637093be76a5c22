/*
 * Hosts the book library inside a tab: the tab identifiers passed to create become Tab values, and
 * once the view exists a coroutine fetches the library controller, builds a top bar controller and
 * a UI configuration from the user profile, then asks the controller to draw the library into this
 * fragment's root view. Back presses from the system and from the top bar's Back button reach the
 * controller while the tab is visible and nothing is overlaid; otherwise they pass on to the
 * activity. Subscriptions live in disposeBag, which is cleared with the view and disposed with the
 * fragment.
 */
package fi.selbenix.maggio.library.books

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryUiConfiguration
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.common.IntSize
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.databinding.MFragmentBooksBinding
import fi.selbenix.maggio.library.util.InsetsViewModel
import io.reactivex.disposables.CompositeDisposable

internal class BooksContainerFragment : Fragment(), TabVisibility {

    companion object {
        private const val KEY_TABS = "tabs"
        fun create(tabs: List<String>) =
            BooksContainerFragment().apply {
                arguments = Bundle().apply {
                    // Bundle stores a string list only as an ArrayList, so the incoming list is
                    // copied into one.
                    putStringArrayList(KEY_TABS, ArrayList(tabs))
                }
            }
    }

    private val tabs: List<Tab> by lazy {
        // Identifiers for which tabFromIdentifier gives null are dropped, and missing arguments
        // give an empty list; onViewCreated calls tabs.first(), which throws on an empty list, so
        // at least one identifier must map to a Tab.
        arguments?.getStringArrayList(KEY_TABS)?.mapNotNull { tabFromIdentifier(it) } ?: listOf()
    }

    private val bookLibraryController = Provider.bookLibraryController
    private val userProfile = Provider.static.userProfile

    private val disposeBag = CompositeDisposable()
    override fun onDestroy() {
        // Disposing ends the bag for good, whereas onDestroyView only clears it so that a
        // recreated view can add new subscriptions.
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        val activity = context as? Activity
                ?: return
        // The controller tears down what it drew for this activity before the view's subscriptions
        // are cleared.
        bookLibraryController.get { it?.onDestroyView(activity) }
        disposeBag.clear()
        super.onDestroyView()
    }

    private var binding: MFragmentBooksBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = MFragmentBooksBinding.inflate(inflater, container, false)
        return binding?.root
    }

    private val insetsViewModel: InsetsViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = context as? Activity
                ?: return
        // binding is set in onCreateView; without it there is no root view to draw the library
        // into.
        val bookLibraryBinding = binding ?: return

        viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
            // Running in the view's lifecycle scope ties this work to the view; with no
            // controller, nothing is shown.
            val controller = bookLibraryController.value()
                    ?: return@launchWithOuterScope
            val actionBarController = BooksTopBarController(
                context = activity,
                userProfile = userProfile,
                insetsFlow = insetsViewModel.insets,
                scope = viewLifecycleOwner.lifecycleScope
            )
            // Back (the system's and, through activity.onBackPressed, the top bar's) goes to the
            // library's screens while this tab shows; at a root, it passes on to the activity.
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback(controller))
            // Only Back clicks are handled; activity.onBackPressed goes through the dispatcher, so
            // they reach the callback registered above.
            actionBarController.onButtonClicked.filter {
                it is ActionBarProvider.ButtonClick.Back
            }.subscribeBy {
                activity.onBackPressed()
            }.disposeIn(disposeBag)
            // A missing app config or books config leaves every option below null.
            val detailViewConfig = userProfile.appConfig?.booksConfig?.detailView
            val builtInLibraryConfiguration = BookLibraryUiConfiguration(
                showBlurredDetailBackground = detailViewConfig?.showBlurredBackground,
                // Only a positive width and height give a default cover size
                defaultCoverSize = detailViewConfig?.defaultCoverWidth
                    ?.let { width ->
                        detailViewConfig.defaultCoverHeight?.let { height ->
                            if (width.toInt() > 0 && height.toInt() > 0) {
                                // For example width 120 and height 180 give IntSize(120, 180),
                                // while a width of 0 or a missing height gives null.
                                IntSize(width.toInt(), height.toInt())
                            } else {
                                null
                            }
                        }
                    }
            )

            controller.showLibraryInView(
                activity = activity,
                view = bookLibraryBinding.root,
                fragmentManager = childFragmentManager,
                contents = tabs,
                selectedTabTitle = tabs.first(),
                configuration = builtInLibraryConfiguration,
                actionBarController = actionBarController,
            )
        }
    }

    /**
     * Set by onTabVisibilityChanged and read by the back callback, so Back skips the library while
     * this tab is hidden.
     */
    private var tabVisible = true

    private fun backCallback(controller: BookLibraryController) = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // A screen presented over the tabs (settings, sign-in) takes Back first.
            val overlaid = (activity?.supportFragmentManager?.backStackEntryCount ?: 0) > 0
            // controller.handleBackPressed returning true means the library consumed the press and
            // nothing else runs.
            if (tabVisible && !overlaid && controller.handleBackPressed()) return
            // Disabling this callback before re-dispatching keeps the dispatcher from calling it
            // again, so the press reaches the next callback or the activity's default handling;
            // re-enabling keeps it active for the next press.
            isEnabled = false
            activity?.onBackPressedDispatcher?.onBackPressed()
            isEnabled = true
        }
    }

    override fun onTabVisibilityChanged(visible: Boolean) {
        tabVisible = visible
        // The controller is told as well, so the library knows whether it is on screen.
        bookLibraryController.get { it?.setLibraryVisible(visible) }
    }
}
