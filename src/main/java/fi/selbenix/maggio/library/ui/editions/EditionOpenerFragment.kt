/*
 * Shows a screen that opens one edition and hands the work to EditionOpenerFragmentController once
 * the view exists. create stores the opening info in the arguments, and onCreateView reads it back
 * together with the current EditionsStandalone. If either is missing or opening fails, an error
 * alert is shown, and dismissing it closes the fragment. The controller's viewShouldClose flow
 * sets a flag, so the close happens at once if the fragment is resumed, or at the next onResume
 * otherwise.
 */
package fi.selbenix.maggio.library.ui.editions

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.common.utils.allLetTuple
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionOpenerBinding
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * A fragment that opens an edition.
 * Created via [EditionOpenerFragment.create].
 */
internal class EditionOpenerFragment : Fragment() {
    companion object {
        /**
         * Bundle key shared by create and onCreateView; both must use the same key for the opening
         * info to round-trip.
         */
        const val ARG_OPENING_INFO = "opening_info"

        fun create(openingInfo: EditionOpeningInfo): EditionOpenerFragment {
            return EditionOpenerFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_OPENING_INFO, openingInfo)
                }
            }
        }
    }

    /**
     * This is a getter, so the provider is read again on every access rather than captured when
     * the fragment is constructed.
     */
    private val editionsStandalone: ProviderSingleOptionalWrapper<EditionsStandalone>
        get() = Provider.editionsStandalone
    private val localeContext = Provider.static.localeContext

    /**
     * Set only after openEdition succeeds, so close cancels a download only in that case.
     */
    private var controller: EditionOpenerFragmentController? = null

    private fun close() {
        controller?.cancelDownload()
        controller = null

        parentFragmentManager.popBackStack()
    }

    /**
     * When set, the fragment closes itself the next time it is resumed.
     */
    internal var viewShouldClose = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding = MFragmentEditionOpenerBinding.inflate(inflater).apply {
            editionOpenerCloseButton.text = localeContext.getString(R.string.ui_close_button)
            editionOpenerCloseButton.setOnClickListener {
                close()
            }
        }

        // Runs in the view lifecycle scope, so this work and the flow collection below stop when
        // the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
            val openingInfo = arguments?.let {
                // API 33 added the typed getParcelable overload; older releases need the
                // deprecated untyped call plus a safe cast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_OPENING_INFO, EditionOpeningInfo::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable(ARG_OPENING_INFO) as? EditionOpeningInfo
                }
            }

            val editionsStandalone =
                this@EditionOpenerFragment.editionsStandalone.single.valueOrNull()?.value

            // If either value is missing, the elvis branch below shows the alert with no opening
            // info.
            allLetTuple(openingInfo, editionsStandalone)?.let { (openingInfo, editionsStandalone) ->
                val controller = EditionOpenerFragmentController(
                    requireContext(),
                    editionsStandalone,
                    binding,
                    this@EditionOpenerFragment,
                )

                controller.viewShouldClose
                    .onEach {
                        viewShouldClose = true
                        // When the fragment is not resumed, the flag set above makes onResume
                        // perform the close later.
                        if (isResumed) {
                            close()
                        }
                    }
                    .launchIn(this)

                if (controller.openEdition(openingInfo)) {
                    this@EditionOpenerFragment.controller = controller
                } else {
                    showEditionOpenErrorAlert(requireContext(), openingInfo) {
                        close()
                    }
                }
            } ?: showEditionOpenErrorAlert(requireContext(), null) {
                close()
            }
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops the controller reference without cancelling its download, unlike close.
        controller = null
    }

    override fun onResume() {
        super.onResume()

        if (viewShouldClose) {
            close()
        }
    }
}
