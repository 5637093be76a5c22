/*
 * Shows the settings list in a RecyclerView, with a close button and a toolbar whose visibility
 * and colors come from the arguments that newInstance writes. In onCreateView the view waits for
 * five providers to resolve together, then builds a SettingsPageInteractor and a
 * SettingsViewController and sets the controller as the list adapter. Window insets from an
 * activity-scoped view model pad the toolbar's top and the list's bottom. onDestroyView destroys
 * the controller, drops the binding and clears the pending subscription before the view goes away.
 */
package fi.selbenix.maggio.library.ui

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import fi.selbenix.maggio.library.util.InsetsViewModel
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@Suppress("DEPRECATION")
class SettingsPageFragment : Fragment(), ScrollableFragment {
    private val localeContext = Provider.static.localeContext

    private val userProfile = Provider.static.userProfile

    /**
     * Holds the provider subscription made in each onCreateView.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Set only at the end of onCreateView and nulled in onDestroyView, so later readers use safe
     * calls.
     */
    private var binding: MFragmentSettingsPageBinding? = null

    /**
     * Stays null until the zipped providers emit, and again after onDestroyView.
     */
    private var controller: SettingsViewController? = null

    /**
     * Scoped to the activity, so the insets come from the activity's view model.
     */
    private val insetsViewModel: InsetsViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        // This local shadows the field, and the subscribe lambda below captures the local.
        val binding = MFragmentSettingsPageBinding.inflate(inflater, container, false)
        val context = requireContext()
        val closeButton: Button = binding.settingsCloseButton
        val toolbar: View = binding.settingsToolbar
        binding.root.setBackgroundColor(ContextCompat.getColor(context, R.color.m_library_background))
        closeButton.text = localeContext.getString(R.string.ui_close_button)
        // The callback receives a nullable presenter, so the pop is skipped when there is none.
        closeButton.setOnClickListener {
            Provider.fragmentPresenter.last {
                it?.popFragment()
            }
        }

        // Arguments are null when the fragment is built without newInstance, and then the toolbar
        // keeps its layout defaults.
        arguments?.let {
            // Only ever sets VISIBLE, so false leaves whatever visibility the layout declares.
            if (it.getBoolean(SHOW_TOOLBAR_KEY)) {
                toolbar.visibility = View.VISIBLE
            }

            // API 33 and above use the typed lookup. Older versions use the untyped call with a
            // safe cast, so a value of the wrong type becomes null.
            val toolbarColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(TOOLBAR_COLOR_KEY, ColorGroup::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable<Parcelable>(TOOLBAR_COLOR_KEY) as? ColorGroup
            }
            val toolbarTintColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(TOOLBAR_TINT_COLOR_KEY, ColorGroup::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable<Parcelable>(TOOLBAR_TINT_COLOR_KEY) as? ColorGroup
            }

            // Colors apply only when both are present. If either is missing, the toolbar and the
            // button both keep their defaults.
            if (toolbarColor != null && toolbarTintColor != null) {
                toolbar.setBackgroundColor(toolbarColor.colorForCurrentTheme(context))
                closeButton.setTextColor(toolbarTintColor.colorForCurrentTheme(context))
            }
        }

        // Emits once all five singles succeed, in the order that the destructuring below relies
        // on.
        Singles.zipToTuple(
            Provider.asyncOptionalSingle { settingsNewsCache },
            Provider.asyncSingle { loginStateProvider },
            Provider.navigationCoordinator.single,
            Provider.universalLinkOpener.single,
            Provider.iapRestorer.single
        )
            .subscribeBy {
                val (settingsNewsCache, loginStateProvider, navigationCoordinator, universalLinkOpener, iapRestorer) = it
                // requireActivity throws if the fragment is not attached when the tuple arrives.
                val activity = requireActivity()
                val settingsInteractor = SettingsPageInteractor(
                    activity,
                    settingsNewsCache.value,
                    localeContext,
                    navigationCoordinator,
                    universalLinkOpener,
                    iapRestorer
                )

                controller = SettingsViewController(
                    binding,
                    activity,
                    localeContext,
                    userProfile,
                    inflater,
                    viewLifecycleOwner.lifecycleScope,
                    settingsNewsCache.value,
                    loginStateProvider,
                    settingsInteractor
                )

                // A null animator turns off item change animations in the list.
                binding.settingsRecyclerView.itemAnimator = null
                binding.settingsRecyclerView.layoutManager = LinearLayoutManager(context)
                binding.settingsRecyclerView.adapter = controller
            }.disposeIn(disposeBag)

        // The field is assigned after the subscription, but the lambda uses the local, so an early
        // emission still sees a binding.
        this.binding = binding
        return binding.root
    }

    /**
     * The controller is destroyed first, while the binding it was built with is still in place.
     */
    override fun onDestroyView() {
        controller?.onDestroy()
        controller = null
        binding = null

        // clear, unlike dispose, leaves the bag usable for the next onCreateView.
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // launchIn on the view lifecycle scope cancels the collection when the view is destroyed.
        insetsViewModel.insets.onEach { insets ->
            binding?.settingsToolbar?.updatePadding(top = insets.top)
            binding?.settingsRecyclerView?.updatePadding(bottom = insets.bottom)
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun resetScroll() {
        binding?.settingsRecyclerView?.scrollToPosition(0)
    }

    /**
     * Analytics fire only when the page becomes visible. Becoming hidden does nothing.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser) {
            SettingsPageAnalyticsHelper.onUserOpenedSettings()
        }
    }

    companion object {
        const val SHOW_TOOLBAR_KEY = "SHOW_TOOLBAR_KEY"
        const val TOOLBAR_COLOR_KEY = "TOOLBAR_COLOR_KEY"
        const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"

        /**
         * Hidden toolbar with the default background and foreground color groups.
         */
        fun newInstance() = newInstance(
            showToolbar = false,
            ColorGroup.defaultBackground,
            ColorGroup.defaultForeground
        )

        fun newInstance(showToolbar: Boolean, toolBarColor: ColorGroup, toolBarTintColor: ColorGroup) =
            SettingsPageFragment().apply {
                // The ColorGroup values go into the bundle as Parcelables and are read back in
                // onCreateView.
                arguments = bundleOf(
                    SHOW_TOOLBAR_KEY to showToolbar,
                    TOOLBAR_COLOR_KEY to toolBarColor,
                    TOOLBAR_TINT_COLOR_KEY to toolBarTintColor
                )
            }
    }
}
