/*
 * Hosts a Readium EPUB navigator as a child fragment and wraps it with the book's own chrome: an
 * action bar, a table-of-contents drawer, a theme and font-size dialog and a progress label.
 * onCreate builds the navigator's fragment factory from the library's Readium requirements before
 * the child is added in onCreateView. Each locator emitted by the navigator goes to onPageChanged,
 * which refreshes the UI, reports progress, stores the position and unblocks onResume. The first
 * shown page also gates the synced-position prompt, which can move the reader to a position chosen
 * from another device.
 */
package fi.selbenix.booklibraryui.epub3

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.add
import androidx.fragment.app.commitNow
import androidx.lifecycle.lifecycleScope
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.books.ActionBarViewHolder
import fi.selbenix.booklibraryui.books.BookLayoutSpec
import fi.selbenix.booklibraryui.books.SettingsDialogCreator
import fi.selbenix.booklibraryui.books.SettingsDialogViewHolder
import fi.selbenix.booklibraryui.books.StyleManager
import fi.selbenix.booklibraryui.books.Theme
import fi.selbenix.booklibraryui.books.TocViewEntry
import fi.selbenix.booklibraryui.books.TocViewManager
import fi.selbenix.booklibraryui.bookscommon.BookPosition
import fi.selbenix.booklibraryui.bookscommon.configureActionBar
import fi.selbenix.booklibraryui.bookscommon.configureTocView
import fi.selbenix.booklibraryui.databinding.FragmentEpub3Binding
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.navigator.preferences.Color
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.AbsoluteUrl

class EpubReaderFragment : Fragment(), EpubNavigatorFragment.Listener {
    /**
     * Holds the subscription to synced-position updates made in onCreate; it is disposed only in
     * onDestroy.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Completed by the first onPageChanged call. onResume waits on it, so its position work never
     * runs before a page is on screen.
     */
    private val initialPageHasBeenShown = CompletableDeferred<Unit>()

    private var actionBarViewHolder: ActionBarViewHolder? = null
    private var binding: FragmentEpub3Binding? = null
    /**
     * Set by the ToC callback and reported with the next progress event, then reset to false in
     * onPageChanged.
     */
    private var didOpenPageFromToc: Boolean = false
    private var guid: Guid? = null
    private var navigator: EpubNavigatorFragment? = null
    private var publication: Publication? = null
    private var settingsDialogViewHolder: SettingsDialogViewHolder? = null
    private var styleManager: StyleManager? = null
    private var syncedPositionController: SyncedPositionController? = null
    private var tocViewManager: TocViewManager? = null

    /**
     * Cleared on every page change and after the user has been asked, and set again by onResume
     * once the first page has been shown.
     */
    private var mayShowPositionAlert = true

    companion object {
        private const val EXTRA_GUID = "guid"
        private const val EXTRA_LOCATOR = "locator"

        /**
         * A null locator leaves EXTRA_LOCATOR out of the arguments, so onCreate reads null and the
         * navigator starts without an initial locator.
         */
        fun create(guid: Guid, locator: Locator?): EpubReaderFragment {
            val fragment = EpubReaderFragment()
            val args = Bundle().also { args ->
                args.putSerializable(EXTRA_GUID, guid)
                if (locator != null) {
                    args.putParcelable(EXTRA_LOCATOR, locator)
                }
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Does nothing while alerts are blocked or when no controller exists. It passes the locally
     * stored position and the activity to the controller, jumps to any locator the result holds,
     * and blocks further prompts only if the user was actually asked.
     */
    private fun askUserForPositionChoice() {
        if (!mayShowPositionAlert) return
        val guid = guid ?: return
        val syncedPositionController = syncedPositionController ?: return

        // Runs in the view's lifecycle scope, so the work is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
            val library = getEpub3Library().valueOrNull() ?: return@launchWithOuterScope
            val localPosition = library.locatorStore.position(guid)
            val result = syncedPositionController.position(guid, localPosition?.value, requireActivity())
            val locator = result.locator
            if (locator !== null) {
                navigator?.go(locator, true)
            }
            mayShowPositionAlert = !result.didAskUser
        }
    }

    private fun getEpub3Library(): ProviderSingleWrapper<Epub3Library> {
        return Provider.epub3Library
    }

    /**
     * Returns null while the library has no value yet, so the progress, presented and dismissed
     * events are then skipped.
     */
    private fun getEventListener(): Epub3EventMultiListener? {
        return getEpub3Library().get()?.forwardingEventListener
    }

    /**
     * The dialog is sized under the action bar and gets the font-size count from BookLayoutSpec.
     * Both listener callbacks change the shared StyleManager and then call updateUi, which also
     * refreshes the dialog through updateSettingsDialog.
     */
    private fun onClickedThemeButton() {
        val actionBarViewHolder = actionBarViewHolder ?: return
        val styleManager = styleManager ?: return
        val result = SettingsDialogCreator.createSettingsDialog(
            requireContext(),
            Theme.themes,
            actionBarViewHolder.actionBarHeight,
            BookLayoutSpec.FONT_SIZE_COUNT,
            resources.getBoolean(R.bool.centerThemeDialog),
            object : SettingsDialogCreator.Listener {
                override fun onSelectedFontSize(sizeIndex: Int) {
                    // The dialog hands over the index of the chosen size.
                    styleManager.fontSize = BookLayoutSpec.fontSizeFromSizeIndex(sizeIndex)
                    updateUi()
                }

                override fun onSelectedTheme(theme: Theme) {
                    styleManager.theme = theme
                    updateUi()
                }
            }
        )

        // Kept so that updateUi can show the current size and theme in the dialog's views.
        settingsDialogViewHolder = result.viewHolder
        updateSettingsDialog()
        result.dialog.show()
    }

    private fun onClickedTocButton() {
        val tocViewManager = tocViewManager ?: return
        // The drawer does nothing when it cannot open. A closed drawer opens with the current
        // locator so the manager can use the reader's position; an open one closes.
        when {
            !tocViewManager.canDrawerOpen() -> return
            !tocViewManager.isDrawerOpen() -> {
                val position: BookPosition? = navigator?.currentLocator?.value?.let { locator ->
                    BookPosition.Epub3(locator)
                }
                tocViewManager.openDrawer(position)
            }
            else -> {
                tocViewManager.closeDrawer()
            }
        }
    }

    /**
     * Adds ToC entries recursively, indenting nested links one level deeper.
     * Links that cannot be resolved to a locator are skipped.
     */
    private fun processTocEntries(
        publication: Publication?,
        entries: MutableList<TocViewEntry>,
        links: List<Link>,
        indentation: Int
    ) {
        // Each link is first resolved through the publication and then through the manifest. A
        // link that resolves in neither way is skipped together with all its children, because
        // continue runs before the recursion. For example, a resolvable chapter at level 0 with
        // two resolvable sections adds three entries with indentation 0, 1 and 1.
        for (link in links) {
            val locator = publication?.locatorFromLink(link)
                ?: publication?.manifest?.let { locatorFromLink(it, link) }
                ?: continue
            val entry = TocViewEntry(
                link.title ?: "",
                indentation,
                null,
                BookPosition.Epub3(locator),
            )
            entries.add(entry)
            if (link.children.isNotEmpty()) {
                processTocEntries(publication, entries, link.children, indentation + 1)
            }
        }
    }

    /**
     * Called for every locator the navigator's currentLocator flow emits, including the first one
     * after the view is created.
     */
    private fun onPageChanged(locator: Locator) {
        Log.debug { locator.toString() }

        updateUi()

        val guid = guid ?: return
        // A missing totalProgression is reported as 0.0, and the ToC flag tells listeners whether
        // this move came from the drawer.
        getEventListener()?.onDidProgress(guid, locator.locations.totalProgression ?: 0.0, didOpenPageFromToc)
        initialPageHasBeenShown.complete(Unit)
        didOpenPageFromToc = false
        mayShowPositionAlert = false

        // Uses the fragment's lifecycle scope rather than the view's, so the save is not cancelled
        // just because the view was torn down.
        lifecycleScope.launchWithOuterScope {
            val library = getEpub3Library().valueOrNull() ?: return@launchWithOuterScope
            library.locatorStore.savePosition(guid, locator)
        }
    }

    private fun updateSettingsDialog() {
        val settingsDialogViewHolder = settingsDialogViewHolder ?: return
        val styleManager = styleManager ?: return
        // Turns the stored font size back into the dialog's size index, the reverse of the mapping
        // used in onSelectedFontSize.
        settingsDialogViewHolder.updateViews(BookLayoutSpec.indexFromFontSize(styleManager.fontSize), styleManager.theme, false)
    }

        /**
         * Returns early if there is no StyleManager or no theme, and then nothing is refreshed,
         * not even the progress label. Otherwise it themes the chrome and sends new preferences to
         * the navigator: page color first, a font size mapped by BookLayoutSpec fourth, text color
         * last, and most other slots left null.
         */
        @SuppressLint("SetTextI18n")
    internal fun updateUi() {
        val styleManager = this.styleManager ?: return
        val theme = styleManager.theme ?: return
        val fontSize = styleManager.fontSize

        actionBarViewHolder?.updateViews(theme, publication?.metadata?.title ?: "")
        tocViewManager?.updateViews(theme)

        binding?.bookContainer?.setBackgroundColor(theme.pageColor)
        binding?.progressLabel?.setTextColor(theme.inactiveColor)

        navigator?.let { navigator ->
            val preferences = EpubPreferences(
                Color(theme.pageColor),
                null,
                null,
                BookLayoutSpec.readiumFontSize(fontSize),
                null,
                true,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                Color(theme.textColor),
            )
            navigator.submitPreferences(preferences)
        }

        val totalProgression = navigator?.currentLocator?.value?.locations?.totalProgression ?: 0.0
        // The progression is cut down, not rounded: 0.457 gives 45.7, then 45, shown as "45%".
        binding?.progressLabel?.text = (totalProgression * 100).toInt().toString() + "%"

        updateSettingsDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Missing arguments or a missing guid fail at once, since every later step keys on the
        // guid.
        val args = arguments ?: throw IllegalStateException("no guid available")
        val guid: Guid = if (Build.VERSION.SDK_INT >= 33) {
            args.getSerializable(EXTRA_GUID, Guid::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getSerializable(EXTRA_GUID) as? Guid
        } ?: throw IllegalStateException("no guid available")
        this.guid = guid
        val locatorPreferences = requireContext().getSharedPreferences("richie-epub3", Context.MODE_PRIVATE)
        styleManager = StyleManager(locatorPreferences, requireContext())

        // The publication and navigator factory both come from the library. Without them the
        // fragment cannot work, so it throws.
        val readiumRequirements = getEpub3Library().get()?.readiumRequirements(guid)
            ?: throw IllegalStateException("no readium requirements available")
        val publication = readiumRequirements.publication
        this.publication = publication
        val navigatorFactory = readiumRequirements.navigatorFactory

        //locator
        val locator: Locator? = if (Build.VERSION.SDK_INT >= 33) {
            args.getParcelable(EXTRA_LOCATOR, Locator::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getParcelable<Parcelable>(EXTRA_LOCATOR) as? Locator
        }

        // Set before super.onCreate, because the child fragment manager recreates a saved
        // EpubNavigatorFragment during super.onCreate and needs this factory to build it.
        childFragmentManager.fragmentFactory =
            navigatorFactory.createFragmentFactory(
                initialLocator = locator,
                listener = this,
                paginationListener = object : EpubNavigatorFragment.PaginationListener {
                    override fun onPageChanged(pageIndex: Int, totalPages: Int, locator: Locator) {
                        // Any page turn hides the action bar.
                        actionBarViewHolder?.toggleActionBarVisibility(false)
                    }                  
                },
                configuration = EpubNavigatorFragment.Configuration().apply {
                    useReadiumCssFontSize = false
                }
            )

        // The controller exists only when the library offers a synced reading position provider.
        // Its foreground updates then trigger the position prompt.
        val syncedPositionController = getEpub3Library().get()?.syncedReadingPositionProvider?.let { SyncedPositionController(it) }
        syncedPositionController?.afterForegroundPositionUpdate()?.subscribeBy {
            askUserForPositionChoice()
        }?.disposeIn(disposeBag)
        this.syncedPositionController = syncedPositionController

        super.onCreate(savedInstanceState)
        getEventListener()?.onPresented(guid)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // On a fresh start the navigator is added synchronously with commitNow, so the lookup by
        // the same tag finds it right away. After a restore the recreated child is found under
        // that tag.
        var binding = FragmentEpub3Binding.inflate(inflater, container, false)
        val result = binding.root.also {
            if (savedInstanceState == null) {
                childFragmentManager.commitNow {
                    add<EpubNavigatorFragment>(R.id.readium_container, tag = "EpubNavigatorFragment", args = Bundle())
                }
            }
        }
        navigator = childFragmentManager.findFragmentByTag("EpubNavigatorFragment") as EpubNavigatorFragment
        navigator!!.addInputListener(object : InputListener {
            // Returning true consumes every tap, which only toggles the action bar.
            override fun onTap(event: TapEvent): Boolean {
                actionBarViewHolder?.toggleActionBarVisibility()
                return true
            }
        })
        // Collected in the view's lifecycle scope, so page events stop when the view is destroyed.
        navigator!!.currentLocator.onEach { locator -> onPageChanged(locator) }.launchIn(viewLifecycleOwner.lifecycleScope)

        configureTocView(binding.tocView)
        // Falls back to the default theme when the StyleManager has none, so the ToC views get a
        // theme on first display.
        val theme = styleManager?.theme ?: Theme.getDefaultTheme(requireContext())
        actionBarViewHolder = configureActionBar(binding.toolbar, binding.actionBar.root, { _ -> onClickedTocButton() }, { _ -> onClickedThemeButton() })
        val publication = this.publication
        val tocViewManager = TocViewManager(binding.tocView, binding.drawerContainer) { position ->
            didOpenPageFromToc = true
            val locator = (position as? BookPosition.Epub3)?.locator ?: return@TocViewManager
            navigator?.go(locator, true)
        }
        // A publication with no table of contents still gets an empty list, so the drawer is
        // always set up.
        if (publication != null && publication.tableOfContents != null) {
            val entries = ArrayList<TocViewEntry>()
            processTocEntries(publication, entries, requireNotNull(publication.tableOfContents), 0)
            tocViewManager.setTocList(entries)
        } else {
            tocViewManager.setTocList(emptyList())
        }
        tocViewManager.updateViews(theme)
        this.tocViewManager = tocViewManager

        this.binding = binding

        return result
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops synced-position updates before the dismissal is reported for the guid.
        disposeBag.dispose()
        styleManager = null
        guid?.let { guid -> getEventListener()?.onDismissed(guid) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops every reference that points into the destroyed view hierarchy. The null checks in
        // updateUi and the click handlers then make those calls do nothing until the view is
        // created again.
        binding = null
        navigator = null
        actionBarViewHolder = null
        tocViewManager = null
    }

    override fun onExternalLinkActivated(url: AbsoluteUrl) {
        CommonIntentLauncher.openUrl(url.toString(), requireContext())
    }

    override fun onResume() {
        super.onResume()
        // Waits for the first page, then allows prompts again and tells the controller that the
        // reader has resumed.
        viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
            initialPageHasBeenShown.await()

            // Position alerts are allowed again only once the first page has been shown.
            mayShowPositionAlert = true
            syncedPositionController?.onResume()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Applies the stored theme and font size once the binding and navigator exist.
        updateUi()
    }
}
