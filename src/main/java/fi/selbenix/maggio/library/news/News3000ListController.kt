/*
 * Turns a news feed into a laid-out front-section list. Display metrics, feed updates and update
 * requests are combined into a layout input and passed to a FeedStylingController looked up by id.
 * Each layout output that controller emits is stored, handed to the layout view provider and then
 * drawn as rows of horizontally scrolling row controllers inside a vertical scroll view. Row
 * controllers are pooled: scrolling detaches rows that leave the viewport and attaches pooled ones
 * for rows that enter it. A sticky item is drawn by a nested controller in stickyOnly mode that
 * uses the same id. onDestroyView must be called to release views and subscriptions.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.UiHelpers
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.allLetTuple
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.n3k.AssetAccess
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.LayoutOutput
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.MutableLayoutPoint
import fi.selbenix.maggio.library.n3k.SDKBlueConic
import fi.selbenix.maggio.library.n3k.SDKIntegrations
import fi.selbenix.maggio.library.n3k.Size
import fi.selbenix.maggio.library.n3k.Sticky
import fi.selbenix.maggio.library.n3k.UserIsSignedInProvider
import fi.selbenix.maggio.library.n3k.ViewInfo
import fi.selbenix.maggio.library.n3k.ViewInfoKt
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.n3k.setFrame
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.ContainerVisibilityListener
import fi.selbenix.maggio.library.ui.NavigationSource
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.lang.ref.WeakReference
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * With stickyOnly set, no views are looked up from the root view, so rows go only into contentView
 * and row 0 is always treated as visible.
 */
@SuppressLint("ClickableViewAccessibility,ViewConstructor")
class News3000ListController(
    private val activity: Activity,
    private val userProfile: UserProfile,
    private val feedConfiguration: NewsFeedClientConfiguration,
    private var section: String,
    private val groupId: String?,
    private val id: String,
    view: View,
    private var contentView: TouchInterceptorFrameLayout?,
    private val feedUrl: String?,
    private val feedProvider: NewsFeedProviderImpl? = null,
    private val dynamicContent: Boolean = false,
    private val forcedBackTitle: String? = null,
    private val precacheImages: Boolean = true,
    private val articleOpener: ((NewsArticle) -> Unit)? = null,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?,
    private val stickyOnly: Boolean = false,
    private val scope: CoroutineScope,
) : SwipeRefreshLayout.OnRefreshListener,
    News3000RowScrollViewController.News3000RowScrollViewControllerDelegate,
    ContainerVisibilityListener {
    /**
     * Set to null by onDestroyView; most methods return early once view is null.
     */
    private var viewInternal: View? = view
    val view: View? get() = viewInternal
    private var sourceData: N3KSourceData? = null
    private var feed: NewsFeed? = null
    /**
     * Recorded from each layout output, but only when not stickyOnly; updateStickyView reads it.
     */
    private var stickyItem: ListPositionedItem? = null
    /**
     * Nested controller that draws the sticky item; it exists only while the current layout has
     * one.
     */
    private var stickyListController: News3000ListController? = null
    private val externalUrlOpenPublisher = PublishSubject.create<URL>()
    val externalUrlOpenObservable: Observable<URL> get() = externalUrlOpenPublisher
    private val requestFeedRefreshPublisher = PublishSubject.create<Unit>()
    val requestFeedRefreshObservable: Observable<Unit> get() = requestFeedRefreshPublisher
    private val cpuPoolExecutor: Executor = ExecutorPool.cpuPoolExecutor
    /**
     * Row index to the row controller currently attached to contentView; a row without an entry is
     * not displayed.
     */
    private val rowViewControllers = mutableMapOf<Int, News3000RowScrollViewController>()
    /**
     * Detached row controllers waiting to be reused by dequeueRowScroller.
     */
    private val unusedRowViewControllers = mutableListOf<News3000RowScrollViewController>()

    private val disposeBag: CompositeDisposable = CompositeDisposable()
    private val displayInfoPublishSubject = PublishSubject.create<DisplayInfo>()
    private val newsFeedPublishSubject = PublishSubject.create<NewsFeed>()
    private val updatePublishSubject = PublishSubject.create<UpdateParameters>()
    private val delayHandler: Handler = Handler(Looper.getMainLooper())

    private val assetPackHolder = Provider.static.assetPackProvider
    /**
     * combineLatest emits only after each of the three subjects has emitted once, then again on
     * every later emission of any of them; the layout spec is read at that moment rather than
     * observed.
     */
    private val combinedNewsObservable: Observable<N3KSourceData> = Observable.combineLatest(
        displayInfoPublishSubject, newsFeedPublishSubject, updatePublishSubject
    ) { displayInfo, feed, updateParameters ->
        LayoutPassSpecification(
            displayInfo,
            feed,
            getLayoutSpec(),
            updateParameters
        )
    }.flatMapMaybe<N3KSourceData> { specification ->
        if (specification.layoutSpec == null) {
            // Without a layout spec the pass is dropped; the specObservable subscription in init
            // pushes a new update value so the pass runs again once a spec exists.
            Maybe.never()
        } else {
            Maybe.just(
                N3KSourceData(
                    specification.displayInfo.rect,
                    specification.displayInfo.density,
                    specification.displayInfo.textScale,
                    specification.feed,
                    specification.layoutSpec,
                    specification.updateParameters
                )
            )
        }
    }

    /**
     * Indexed as [row][item], the same way as NewsListIndex.
     */
    private var positionedItems: List<List<ListPositionedItem>> = listOf()
    /**
     * Item frames per row in layout points, from the layout view provider.
     */
    private var frames: List<List<LayoutRect>> = listOf()
    /**
     * One frame per row, the union of that row's item frames, or LayoutRect.zero for an empty row,
     * so indices match frames.
     */
    private var rowFrames: List<LayoutRect> = listOf()

    /**
     * Reused for every row in visibleRowsWithExtraHeightRatio, so no Rect is allocated per row.
     */
    private val rowFrame = Rect()
    private val screenScale: Int = Helpers.getDisplayDpiScaleCeiled(activity)

    private val localeContext = Provider.static.localeContext
    private val visibleIndexesOnScrollingChangedPublisher = PublishSubject.create<Set<Int>>()
    private val visibleNewsArticlesPublisher = PublishSubject.create<Collection<NewsArticle>>()
    val visibleNewsArticlesObservable: Observable<Collection<NewsArticle>>
        get() = visibleNewsArticlesPublisher

    private val visibleNewsIndexPublisher = PublishSubject.create<Set<NewsListIndex>>()
    val visibleNewsIndexesObservable: Observable<Set<NewsListIndex>>
        get() = visibleNewsIndexPublisher

    private var scrollView: NestedScrollView? = null
    private var progressBar: ProgressBar? = null
    private var loadingFailedView: TextView? = null
    private var newsListContainer: SwipeRefreshLayout? = null
    private var stickyViewContainer: FrameLayout? = null

    /**
     * Property initializers run in declaration order, so viewInternal is already set and
     * displayInfo can read the view's metrics here.
     */
    private val urlMaker = News3000ImageURLMaker(
        screenSize = displayInfo(view.resources.configuration)!!.screenSize,
        screenScale = screenScale
    )
    /**
     * Only created when precacheImages is set; it warms the Picasso cache with the URLs it is
     * given.
     */
    private var imageCacher: News3000ImageCacher? = if (precacheImages) {
        News3000ImageCacher(urlMaker) {
            PicassoCacheWarmer.precacheImages(it.toList())
        }
    } else {
        null
    }

    private var layoutViewProvider: News3000LayoutViewProvider? = null

    init {
        // The nested sticky controller has none of these views; they stay null and every use of
        // them is null-safe.
        if (!stickyOnly) {
            scrollView = view.findViewById(R.id.m_n3k_content_scroll_view)
            progressBar = view.findViewById(R.id.m_news_progressbar)
            loadingFailedView = view.findViewById(R.id.m_news_loading_failed)
            newsListContainer = view.findViewById(R.id.m_news_list_refresh_container)
            stickyViewContainer = view.findViewById(R.id.m_sticky_view_container)
        }

        val displayInfo = displayInfo(view.resources.configuration)!!
        // Ad storage is assigned before the subscriptions below, so layouts triggered by them can
        // place banner ads.
        getFeedStylingController()?.adStorage = bannerAdViewProvider?.bannerAdViews

        getFeedStylingController()?.let { feedStylingController ->
            layoutViewProvider = layoutViewProvider(feedStylingController)

            // A change in saved articles forces a new layout pass with the same inputs.
            feedStylingController.driverFactory.savedArticles.currentArticles
                .distinctUntilChanged()
                .subscribeBy(onNext = {
                    updatePublishSubject.onNext(UpdateParameters.makeForce())
                })
                .disposeIn(disposeBag)

            // Image precaching runs two seconds later on the main looper, after the visible
            // content has had time to load.
            feedStylingController.imagesObservable
                .subscribeBy(onNext = { images ->
                    delayHandler.postDelayed({ imageCacher?.cacheImages(images) }, 2000)
                })
                .disposeIn(disposeBag)

            // When the styling controller skips a layout, only the loaded state of the current
            // feed is shown.
            feedStylingController.skipLayoutObservable
                .subscribeBy(onNext = { setViewModel(ViewModel.newLoadedViewModel(feed)) })
                .disposeIn(disposeBag)

            // In stickyOnly mode the list becomes one row holding just the sticky item, or no
            // rows; otherwise the full positioned items are used and the sticky item is recorded.
            feedStylingController.layoutOutput.onEach { output ->
                positionedItems = if (stickyOnly) output.stickyItem?.let { listOf(listOf(it)) } ?: listOf() else output
                    .also { this.stickyItem = it.stickyItem }
                    .positionedItems

                output.backgroundColor?.let { colorGroup ->
                    setBackgroundColor(colorGroup.colorForCurrentTheme(contentView?.context))
                }
                // The provider must take the new output before reload, because reload reads item
                // frames from it.
                layoutViewProvider?.updateWithLayoutOutput(output)
                reload()
            }
                .launchIn(scope)

            // flatMapLatest replaces the watched key set with each new output, so only keys read
            // by the latest layout trigger a forced reload through loadCurrent.
            feedStylingController.layoutOutput
                .flatMapLatest { layoutOutputUrls(it) }
                .onEach { loadCurrent() }
                .launchIn(scope)
        }

        // Default background until a layout output brings its own color.
        contentView?.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(contentView?.context))

        // Recycle rows that left the visible area and show the rows that entered it
        scrollView?.setOnScrollChangeListener { _, _, _, _, _ ->
            val rowsToShow = visibleRowsWithExtraHeightRatio(0.1).toSet()
            // Set differences give the changes. For example, shown rows {2,3,4} and visible rows
            // {3,4,5} give rowsToHide {2} and rowsToAdd {5}.
            val rowsToHide = rowViewControllers.keys.toMutableSet()
            rowsToHide.removeAll(rowsToShow)
            val rowsToAdd = rowsToShow.toMutableSet()
            rowsToAdd.removeAll(rowViewControllers.keys)
            recycleRowScrollers(rowsToHide)
            rowsToAdd.forEach { row -> displayRowScroller(row) }
            if (rowsToHide.isNotEmpty() || rowsToAdd.isNotEmpty()) {
                // Visible indexes are only reported when the set of attached rows actually
                // changed.
                postVisibleIndexesAfterVisibleRowsChanged()
            }
        }

        newsListContainer?.setOnRefreshListener(this)

        contentView?.apply {
            isClickable = true
            // Returns true only when tapAction resolved the tap to an item action.
            tapHandler = { event ->
                tapAction(event) != SelectionItemAction.NOT_HANDLED
            }
        }

        // Reload only when the previous layout had no width or no height
        scrollView?.addOnLayoutChangeListener { _, _, _, _, _, _, _, oldRight, oldBottom ->
            if (oldRight != 0 && oldBottom != 0) {
                return@addOnLayoutChangeListener
            }
            // visibleRowsWithExtraHeightRatio reads measured size, which is zero before the first
            // real layout, so rows are placed again once the scroll view has a size.
            reloadItems()
        }

        combinedNewsObservable
            .observeOn(UiScheduler.scheduler)
            .subscribeBy {
                // A layout spec with enable off leaves the list untouched.
                if (!it.news3000Config.enable) return@subscribeBy

                // A URL section is replaced by the feed's section name; once the name no longer
                // starts with "http", later passes keep it.
                if (section.startsWith("http")) {
                    section = it.feed.section?.name ?: section
                }
                load(it)
            }.disposeIn(disposeBag)

        getFeedStylingController()?.setNewViewInfo(
            ViewInfo(
                ViewInfoKt.colorMode(view.context),
                displayInfo.density,
                displayInfo.rect
            )
        )

        // Published on the CPU pool, so the combine step runs off the main thread until observeOn
        // moves it back.
        cpuPoolExecutor.execute { displayInfoPublishSubject.onNext(displayInfo) }

        // Scroll-driven index sets are debounced by 300 ms and de-duplicated, then mapped on the
        // UI thread because rowViewControllers is main-thread state.
        val visibleIndexesObservable = visibleIndexesOnScrollingChangedPublisher
            .debounce(300, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .observeOn(UiScheduler.scheduler)
            .map(::visibleIndexesOnRows)

        visibleIndexesObservable
            .subscribe(visibleNewsIndexPublisher)

        visibleIndexesObservable
            .map(::articlesForIndexes)
            .subscribe(visibleNewsArticlesPublisher)

        // A layout spec that arrives after the feed starts the layout pass that was dropped for
        // lack of one.
        ConfigSelectorHolder.specObservable
            .subscribeBy { updatePublishSubject.onNext(UpdateParameters.makeNone()) }
            .disposeIn(disposeBag)

        // The first update value forces a layout and invalidates ads, which gives combineLatest
        // its third input.
        updatePublishSubject.onNext(UpdateParameters.makeInvalidateAds())

        // On the next looper turn the latest update value becomes makeNone, so later feed or
        // display emissions neither force nor invalidate ads again.
        AndroidVersionUtils.currentLooperHandler().postDelayed(0) {
            updatePublishSubject.onNext(UpdateParameters.makeNone())
        }

        loadingFailedView?.text = localeContext.getString(R.string.ui_news_loading_failed_text)
    }

    private fun addChild(controller: News3000RowScrollViewController) {
        contentView?.addView(controller.scrollView)
    }

    /**
     * Indexes outside positionedItems and items without an article are skipped, so the result can
     * be shorter than the input.
     */
    private fun articlesForIndexes(
        indexes: Collection<NewsListIndex>,
    ): List<NewsArticle> {
        val articles = mutableListOf<NewsArticle>()

        for (index in indexes) {
            val item = positionedItems
                .getOrNull(index.row)
                ?.getOrNull(index.item)

            item?.article?.articleItem?.articleInfo?.article?.let {
                articles.add(it)
            }
        }

        return articles
    }

    /**
     * Reuses the most recently pooled controller, or creates one with the view's context; returns
     * null once the view is gone.
     */
    private fun dequeueRowScroller(): News3000RowScrollViewController? {
        return unusedRowViewControllers.removeLastOrNull() ?: News3000RowScrollViewController(
            view?.context ?: return null
        )
    }

    /**
     * The rect is in dp from the origin, and screenSize is in pixels. For example, density 2.0,
     * scaledDensity 2.6 and screenWidthDp 360 give a textScale of 1.3 and a width of 720.
     */
    private fun displayInfo(configuration: Configuration): DisplayInfo? {
        val displayMetrics = view?.resources?.displayMetrics ?: return null

        val density = displayMetrics.density.toDouble()
        val textScale = (displayMetrics.scaledDensity / displayMetrics.density).toDouble()
        return DisplayInfo(
            LayoutRect(
                0.0, 0.0,
                configuration.screenWidthDp.toDouble(),
                configuration.screenHeightDp.toDouble()
            ),
            density, textScale,
            Size(
                configuration.screenWidthDp.toDouble() * density,
                configuration.screenHeightDp.toDouble() * density
            )
        )
    }

    /**
     * Binds a pooled row controller to a row, records it in rowViewControllers and places its
     * scroll view at the row's y and height across the full view width in points.
     */
    private fun displayRowScroller(row: Int) {
        val view = view ?: return
        val scrollFrames = frames[row]
        dequeueRowScroller()?.let { scroller ->
            scroller.setRowData(scrollFrames, row)
            // Held weakly, so a pooled row controller does not keep this controller reachable.
            scroller.delegate = WeakReference(this)

            rowViewControllers[row] = scroller

            scroller.setScrollingEnabled(shouldEnableScrolling(row))
            // A view can have only one parent, so the scroller is detached before it is added to
            // contentView.
            scroller.removeFromParent()

            addChild(scroller)
            scroller.scrollView.setFrame(
                0.0,
                rowFrames[row].y,
                view.width.toDouble().pxToPoints(),
                rowFrames[row].height
            )

            scroller.reloadItems()
        }
    }

    private fun getFeedStylingController(): FeedStylingController? =
        Provider.async?.feedStylingControllerProvider?.getFeedStylingController(id)

    private fun getFeedStylingControllerProvider() =
        Provider.async?.feedStylingControllerProvider

    private fun getLayoutSpec(): LayoutSpecification? = ConfigSelectorHolder.currentValueObservable.value?.getLayoutSpec()

    private fun getVisibleRows() = visibleRowsWithExtraHeightRatio(0.1)

    /**
     * Emits when a shared-state key that the layout read changes, so the layout is redone.
     */
    private fun layoutOutputUrls(output: LayoutOutput): Flow<String> =
        Provider.async?.sharedStateStorage?.statesChanged?.filter { it in output.accessedStateKeys } ?: emptyFlow()

    private fun layoutViewProvider(
        feedStylingController: FeedStylingController,
    ): News3000LayoutViewProvider {
        // The click callback holds this controller weakly and reports the click as not handled
        // once it is gone.
        val listController = WeakReference(this)
        return News3000LayoutViewProvider(
            activity,
            urlMaker,
            feedStylingController,
            { article ->
                listController.get()?.onArticleClick(article) ?: false
            },
            { url ->
                Provider.universalLinkOpener.value?.let { universalLinkOpener ->
                    Log.info("Trying to open URL from front section item: $url")
                    // The opener's result is returned; without an opener the selection is
                    // NOT_HANDLED.
                    universalLinkOpener.tryToOpenUniversalLink(
                        url,
                        NavigationSource.SectionFront(section),
                        null
                    ) { }
                } ?: SelectionItemAction.NOT_HANDLED
            },
            bannerAdViewProvider,
            stickyOnly,
            scope,
        )
    }

    /**
     * Stores the source data first, so loadCurrent can replay it even when this call returns early
     * for a missing asset pack, feed items or view.
     */
    private fun load(sourceData: N3KSourceData) {
        this.sourceData = sourceData
        val assetStorage = assetPackHolder.assetPack?.let(AssetAccess::newWithAssetPack) ?: return
        val feed = sourceData.feed
        val feedItems = feed.items ?: return

        val view = view ?: return

        // Only the makeInvalidateAds pass resets banner ads.
        if (sourceData.updateParams.invalidateAds) {
            bannerAdViewProvider?.invalidateWithoutResizeCallbacks()
        }

        val integrations = SDKIntegrations(SDKBlueConic.create(activity))

        getFeedStylingController()?.load(
            feedItems,
            feed.contentHash ?: UUID.randomUUID().toString(),
            feed.section,
            sourceData.news3000Config,
            assetStorage,
            sourceData.textScale,
            ViewInfo(
                ViewInfoKt.colorMode(view.context),
                sourceData.density,
                sourceData.rect
            ),
            sourceData.updateParams.force,
            mapOf("feedURL" to (feedUrl ?: "")),
            UserIsSignedInProvider.make(Provider.async?.loginStateProvider),
            integrations
        )
    }

    /**
     * Replays the last source data with a forced update, used when shared state read by the layout
     * changes.
     */
    private fun loadCurrent() {
        sourceData?.let {
            load(
                N3KSourceData(
                    it.rect,
                    it.density,
                    it.textScale,
                    it.feed,
                    it.news3000Config,
                    UpdateParameters.makeForce()
                )
            )
        }
    }

    /**
     * Checked in order: an external browser URL is published, then a custom opener is used, and
     * otherwise an article fragment is pushed.
     */
    private fun onArticleClick(article: NewsArticle): Boolean {
        article.externalBrowserUrl?.let { externalUrl ->
            externalUrlOpenPublisher.onNext(externalUrl)
            return true
        }
        articleOpener?.let {
            it.invoke(article)
            return true
        }
        // Dynamic feed content is passed only when dynamicContent is set and both feedUrl and
        // feedProvider exist.
        val dynamicFeedContent = if (dynamicContent && feedUrl != null && feedProvider != null) {
            NewsArticleFragment.DynamicFeedContent(feedUrl, feedProvider)
        } else {
            null
        }
        return NewsArticleFragmentFactory.pushNewsArticleFragment(
            activity = activity,
            userProfile = userProfile,
            configuration = feedConfiguration.articlesDisplayConfiguration,
            navigationSource = NavigationSource.SectionFront(section),
            article = article,
            groupId = groupId,
            forcedBackTitle = forcedBackTitle,
            content = dynamicFeedContent
        )
    }

    private fun postVisibleIndexesAfterVisibleRowsChanged() {
        // A ratio of 0.0 reports only rows inside the viewport, unlike the 0.1 margin used to
        // attach rows.
        val visibleIndexes = visibleRowsWithExtraHeightRatio(0.0).toSet()
        visibleIndexesOnScrollingChangedPublisher.onNext(visibleIndexes)
    }

    /**
     * Detaches the row's controller, resets it and returns it to the pool; a row with no
     * controller is only logged.
     */
    private fun recycleRowScroller(row: Int) {
        rowViewControllers[row]?.let { scroller ->
            scroller.removeFromParent()
            scroller.prepareForReuse()
            rowViewControllers.remove(row)
            unusedRowViewControllers.add(scroller)
        } ?: run { Log.error("No scroller found at $row") }
    }

    private fun recycleRowScrollers(indexes: Set<Int>) {
        indexes.forEach {
            recycleRowScroller(it)
        }
    }

    /**
     * Rows are rebuilt first, because updateStickyView and the visible-index report both depend on
     * the new frames.
     */
    private fun reload() {
        reloadItems()
        updateStickyView()
        postVisibleIndexesAfterVisibleRowsChanged()
    }

    /**
     * Main thread only. Recycles every attached row, recomputes item and row frames from the
     * provider, sizes contentView to the content height and attaches the rows now visible.
     */
    private fun reloadItems() {
        Assertions.assertMainThread()
        contentView ?: return

        removeAllViews()

        frames = layoutViewProvider?.itemFrames(this) ?: listOf()

        rowFrames = mutableListOf<LayoutRect>().also { frames ->
            this.frames.forEach {
                frames.add(
                    if (it.isEmpty()) LayoutRect.zero
                    else it.reduce { acc, layoutRect -> acc.union(layoutRect) }
                )
            }
        }

        // With no rows, contentView keeps its previous height and no row is attached.
        if (rowFrames.isEmpty()) {
            return
        }

        // The union of all row frames; its maxY, converted to pixels, becomes the content height
        // the scroll view scrolls over.
        val contentFrame = rowFrames.reduce { acc, layoutRect -> acc.union(layoutRect) }

        contentView?.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            contentFrame.maxY.dpToPixels().toInt()
        )

        getVisibleRows().forEach { displayRowScroller(it) }
    }

    private fun removeAllViews() {
        // Keys are copied first, because recycleRowScroller removes entries from the map.
        rowViewControllers.keys.toIntArray().forEach { recycleRowScroller(it) }
    }

    /**
     * Only ACTION_UP is handled. The row is found by a pixel hit test on rowFrames, and the point
     * is converted to layout points and moved by the row's horizontal scroll offset before the
     * provider resolves the item.
     */
    private fun tapAction(event: MotionEvent?): SelectionItemAction {
        event ?: run { return SelectionItemAction.NOT_HANDLED }

        when (event.action) {
            MotionEvent.ACTION_UP -> {
                val x = event.x
                val y = event.y
                val row: Int = rowFrames.indexOfFirst { it.toAndroidRectInPixels().contains(x.toInt(), y.toInt()) }
                if (row == -1) return SelectionItemAction.NOT_HANDLED

                // A row that is hit but has no attached controller is not handled.
                rowViewControllers[row]?.let { scroller ->
                    val layoutPoint = MutableLayoutPoint(x.pxToPoints(), y.pxToPoints())
                        .moving(scroller.scrollView.scrollX.toDouble().pxToPoints(), 0.0)

                    return layoutViewProvider?.didSelectItem(layoutPoint, this) ?: SelectionItemAction.NOT_HANDLED
                } ?: return SelectionItemAction.NOT_HANDLED
            }
            else -> {
                return SelectionItemAction.NOT_HANDLED
            }
        }
    }

    /**
     * Needs the view, the sticky container, a positioned article and its sticky info. If any is
     * missing, the child controller is torn down and the container hidden. Otherwise the container
     * is sized to the item's height and pinned to the top or bottom slot.
     */
    private fun updateStickyView() {
        if (stickyOnly) return
        val view = view
        val stickyViewContainer = stickyViewContainer
        val sticky = stickyItem?.let { stickyItem ->
            stickyItem.article?.let { positionedArticle ->
                positionedArticle.sticky?.let {
                    allLetTuple(view, stickyViewContainer, positionedArticle, it)
                }
            }
        } ?: run {
            stickyListController?.viewDidDisappear()
            stickyListController?.onDestroyView()
            stickyListController = null
            this.stickyViewContainer?.findViewById<ViewGroup>(R.id.m_sticky_content_view)?.removeAllViews()
            this.stickyViewContainer?.visibility = View.GONE
            return
        }

        val (controllerView, container, positionedArticle, stickyInfo) = sticky

        container.visibility = View.VISIBLE

        container.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            positionedArticle.positionedItem.frame.height.dpToPixels().toInt()
        ).apply {
            gravity = when (stickyInfo.slot) {
                Sticky.Slot.TOP -> Gravity.TOP
                Sticky.Slot.BOTTOM -> Gravity.BOTTOM
            }
        }

        // The child is created only once; later calls only resize and reposition the container,
        // and feed changes reach the child through onFeedUpdated.
        if (stickyListController == null) {
            stickyListController = News3000ListController(
                activity = activity,
                userProfile = userProfile,
                feedConfiguration = feedConfiguration,
                section = section,
                groupId = groupId,
                id = id,
                view = controllerView,
                contentView = container.findViewById(R.id.m_sticky_content_view),
                feedUrl = feedUrl,
                feedProvider = feedProvider,
                dynamicContent = dynamicContent,
                bannerAdViewProvider = bannerAdViewProvider,
                stickyOnly = true,
                scope = scope
            ).also {
                // The child must see the feed before reload, or it would have nothing to draw.
                it.viewDidAppear()
                it.onFeedUpdated(feed)
                it.reload()
            }
        }
    }

    /**
     * Rows without an attached controller contribute no indexes.
     */
    private fun visibleIndexesOnRows(rows: Set<Int>): Set<NewsListIndex> {
        val indexes = mutableSetOf<NewsListIndex>()
        rows.forEach { row ->
            rowViewControllers[row]?.let { scroller ->
                scroller.visibleIndexes.forEach { index ->
                    indexes.add(NewsListIndex(row, index))
                }
            }
        }
        return indexes
    }

    /**
     * The window is extended by the ratio above the viewport and by twice that below it. For
     * example, height 1000, scrollY 500 and ratio 0.1 give extra 100 and a window from 400 to
     * 1600; every row whose pixel frame intersects it is returned.
     */
    private fun visibleRowsWithExtraHeightRatio(
        extraHeightRatio: Double,
    ): List<Int> {
        // Without a scroll view, a stickyOnly controller shows its single row 0 and any other
        // controller shows nothing.
        val scrollView = scrollView ?: return if (stickyOnly) listOf(0) else emptyList()
        val viewportWidth = scrollView.measuredWidth
        val viewportHeight = scrollView.measuredHeight
        val scrollOffset = scrollView.scrollY
        val extraHeight = (viewportHeight * extraHeightRatio).toInt()

        val visibleTopY = scrollOffset - extraHeight
        val visibleBottomY = scrollOffset + viewportHeight + 2 * extraHeight

        val visibleFrame = Rect(0, visibleTopY, viewportWidth, visibleBottomY)

        val result = mutableListOf<Int>()

        rowFrames.forEachIndexed { index, frame ->
            frame.toAndroidRectInPixels(rowFrame)
            if (visibleFrame.intersects(rowFrame.left, rowFrame.top, rowFrame.right, rowFrame.bottom)) {
                result.add(index)
            }
        }

        return result
    }

    fun cancelRefreshing() {
        newsListContainer?.isRefreshing = false
    }

    override fun itemFrames(rowViewController: News3000RowScrollViewController): List<LayoutRect> {
        // Row controllers call back here for their item frames, looked up by their row index.
        return frames[rowViewController.rowIndex]
    }

    /**
     * Updates image sizing and view info, then publishes the new display info, which starts a new
     * combined layout pass.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        val displayInfo = displayInfo(newConfig) ?: return
        val view = view ?: return

        urlMaker.updateScreenSize(displayInfo.screenSize)

        getFeedStylingController()?.setNewViewInfo(
            ViewInfo(
                ViewInfoKt.colorMode(view.context),
                displayInfo.density, displayInfo.rect
            )
        )

        displayInfoPublishSubject.onNext(displayInfo)
    }

    /**
     * Walks the whole view hierarchy and notifies every view that tracks container visibility.
     */
    override fun onContainerAppeared() {
        UiHelpers.iterateViewHierarchy(view) {
            if (it is ContainerVisibilityAwareView) {
                it.onContainerAppear()
            }
        }
    }

    override fun onContainerDisappeared() {
        UiHelpers.iterateViewHierarchy(view) {
            if (it is ContainerVisibilityAwareView) {
                it.onContainerDisappear()
            }
        }
    }

    /**
     * Drops view references and disposes subscriptions. A dynamic-content controller also
     * invalidates its FeedStylingController, so the next one starts fresh; a sticky-only child
     * leaves it to its parent, which shares it.
     */
    fun onDestroyView() {
        scrollView = null
        contentView = null
        progressBar = null
        loadingFailedView = null
        stickyViewContainer = null
        newsListContainer = null
        layoutViewProvider?.dispose()
        layoutViewProvider = null
        viewInternal = null
        stickyListController?.onDestroyView()
        stickyListController = null
        // clear disposes the subscriptions and keeps disposeBag usable.
        disposeBag.clear()
        if (dynamicContent && !stickyOnly) {
            getFeedStylingControllerProvider()?.invalidateFeedStylingController(id)
        }
    }

    /**
     * The loaded state is shown on every call, but a null feed or one equal to the current feed
     * stops here and starts no new layout.
     */
    fun onFeedUpdated(feed: NewsFeed?) {
        setViewModel(ViewModel.newLoadedViewModel(feed))
        val previousFeed = this.feed

        if (feed == null || previousFeed?.equals(feed) == true) {
            return
        }
        this.feed = feed

        // Published on the CPU pool, like display info, so the combine step starts off the main
        // thread.
        cpuPoolExecutor.execute { newsFeedPublishSubject.onNext(feed) }

        feed.bannerAds?.let { bannerAds ->
            bannerAdViewProvider?.preloadAds(bannerAds.toList())
        }

        // The sticky child gets each new feed so its layout matches the parent's.
        stickyListController?.onFeedUpdated(feed)
    }

    override fun onRefresh() {
        requestFeedRefreshPublisher.onNext(Unit)
    }

    /**
     * The index must lie within positionedItems; list access throws otherwise.
     */
    fun positionedItemAtIndex(index: NewsListIndex) = positionedItems[index.row][index.item]

    override fun releaseView(
        view: NewsItemView,
        rowViewController: News3000RowScrollViewController
    ) {
        layoutViewProvider?.releaseView(view, this)
    }

    fun scrollToTop() {
        scrollView?.scrollTo(0, 0)
    }

    override fun scrollableBackground(rowViewController: News3000RowScrollViewController): Int? {
        return layoutViewProvider?.scrollableBackground(NewsListIndex(rowViewController.rowIndex, 0), this)
    }

    fun setBackgroundColor(backgroundColor: Int) {
        contentView?.setBackgroundColor(backgroundColor)
    }

    fun setViewModel(viewModel: ViewModel) {
        // The progress bar is always hidden; loading progress is shown by the swipe-refresh
        // spinner instead.
        progressBar?.visibility = View.INVISIBLE
        loadingFailedView?.visibility = if (viewModel.isLoadingFailedViewVisible) View.VISIBLE else View.INVISIBLE

        newsListContainer?.isRefreshing = viewModel.isProgressBarVisible || viewModel.isRefreshing
    }

    /**
     * Without a layout view provider, row scrolling stays disabled.
     */
    fun shouldEnableScrolling(rowIndex: Int) = layoutViewProvider?.shouldEnableScrolling(rowIndex) ?: false

    override fun viewAt(
        index: Int,
        rowViewController: News3000RowScrollViewController
    ): NewsItemView? {
        return layoutViewProvider?.viewAt(NewsListIndex(rowViewController.rowIndex, index), this)
    }

    fun viewDidAppear() {
        layoutViewProvider?.viewDidAppear()
        stickyListController?.viewDidAppear()
    }

    fun viewDidDisappear() {
        layoutViewProvider?.viewDidDisappear()
        stickyListController?.viewDidDisappear()
    }

    /**
     * rect is the screen in dp from the origin, and screenSize is the same screen in pixels.
     */
    data class DisplayInfo(
        val rect: LayoutRect,
        val density: Double,
        val textScale: Double,
        val screenSize: Size,
    )

    /**
     * Combined input for one layout pass; a null layoutSpec means the pass is dropped.
     */
    data class LayoutPassSpecification(
        val displayInfo: DisplayInfo,
        val feed: NewsFeed,
        val layoutSpec: LayoutSpecification?,
        val updateParameters: UpdateParameters,
    )

    /**
     * Layout input with a required spec. load stores it so loadCurrent can replay it.
     */
    data class N3KSourceData(
        val rect: LayoutRect,
        val density: Double,
        val textScale: Double,
        val feed: NewsFeed,
        val news3000Config: LayoutSpecification,
        val updateParams: UpdateParameters,
    )

    /**
     * Only the three presets can be built: makeForce forces a layout, makeInvalidateAds forces and
     * resets ads, and makeNone does neither.
     */
    class UpdateParameters private constructor(
        val force: Boolean,
        val invalidateAds: Boolean,
    ) {
        companion object {
            fun makeForce() = UpdateParameters(force = true, invalidateAds = false)

            fun makeInvalidateAds() = UpdateParameters(force = true, invalidateAds = true)

            fun makeNone() = UpdateParameters(force = false, invalidateAds = false)
        }
    }
}
