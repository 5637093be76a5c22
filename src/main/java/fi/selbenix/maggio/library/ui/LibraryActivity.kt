/*
 * Hosts the library's main screen. On create it builds the tab controller, modal navigation,
 * purchase and paywall presenters, link parser and loading indicator, and publishes most of them
 * through Provider with this activity. Creation stops early, before any view is set, unless the
 * activity isn't finishing, an app config is present and the standalone state is Ok. Incoming
 * intents go to an IntentChecker with callbacks into the tab controller, navigation coordinator
 * and section opener, while links met inside the app are parsed with the kept parser and
 * dispatched by result kind. onDestroy releases what onCreate created.
 */
package fi.selbenix.maggio.library.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import fi.selbenix.maggio.library.AppState
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.InAppUpdater
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.NewsArticleOpenerFactory
import fi.selbenix.maggio.library.news.NewsSectionFragment
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.news.remote.NewsArticleDownloader
import fi.selbenix.maggio.library.notifications.EditionBookmarkOpener
import fi.selbenix.maggio.library.notifications.IntentChecker
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter
import fi.selbenix.maggio.library.paywall.legacyAccessInformation
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MActivityLibraryBinding
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.startLaunchActivityIfNeeded
import fi.selbenix.maggio.library.ui.alerts.StandaloneAlertPresenter
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.InsetsViewModel
import fi.selbenix.maggio.library.util.UniversalLinkParser
import fi.selbenix.maggio.library.util.UniversalLinkParserResult
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.blueconicanalytics.BlueConicAnalyticsEventLogger
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.event.ActivityLoggersCreator
import fi.selbenix.maggio.library.event.LibraryAnalytics
import java.util.UUID

/**
 * The main screen of the app: the bottom tab bar of the app config's tab groups with the tab
 * content, and the modal flows (sign-in, paywall, consent, welcome screens, push settings) over
 * it. Started by LaunchActivity once the app is ready; intents from push notifications and links
 * are routed to their targets.
 */
class LibraryActivity : OrientationControlActivity(), IUniversalLinkOpener {
    /**
     * These fields stay null when onCreate returns before building the screen, which is why
     * onDestroy reaches them through safe calls.
     */
    private var binding: MActivityLibraryBinding? = null
    private var libraryViewController: LibraryViewController? = null
    private var navigationCoordinator: NavigationCoordinator? = null
    private var fragmentPresenter: FragmentPresenter? = null
    private var purchaseManager: PurchaseManager? = null
    private var inAppUpdater: InAppUpdater? = null
    private var remoteDataUpdatingIndicatorController: RemoteDataUpdatingIndicatorController? = null
    private var universalLinkParser: UniversalLinkParser? = null
    /**
     * A random id per instance keys this activity's analytics loggers, so onDestroy removes only
     * the loggers this instance registered.
     */
    private val activityId = UUID.randomUUID()

    private val insetsViewModel: InsetsViewModel by viewModels()
    /**
     * A getter, so each use reads the current Provider value rather than one captured at
     * construction.
     */
    private val userProfile get() = Provider.static.userProfile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The isFinishing test below runs after this call, so anything it does to finish the
        // activity stops creation there.
        startLaunchActivityIfNeeded(this, savedInstanceState)
        val appConfig = userProfile.appConfig
        // Returning here skips setContentView and all wiring: the activity shows no views and
        // every nullable field stays null.
        if (isFinishing || appConfig == null || Provider.static.standaloneState.state.value != AppState.Ok) {
            return
        }
        val binding = MActivityLibraryBinding.inflate(layoutInflater).also { this.binding = it }
        setContentView(binding.root)
        hideActionBar()

        // Each insets pass goes to the shared Provider entry and, for the system bars only, to
        // this activity's view model; the same insets are returned, not consumed, so child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            Provider.windowInsets.update(this, insets)
            insetsViewModel.update(insets.getInsets(WindowInsetsCompat.Type.systemBars()))
            insets
        }

        val scope = lifecycleScope
        Provider.activityScope.update(this, scope)
        Provider.uiContext.update(this, this)

        // The fragment presenter places fragments into the container by its view id; onDestroy
        // clears the consent holder only while it still points at this instance.
        val fragmentPresenter = FragmentPresenter(R.id.m_library_fragment_container, binding.mLibraryFragmentContainer, supportFragmentManager)
        this.fragmentPresenter = fragmentPresenter
        Provider.fragmentPresenter.update(this, fragmentPresenter)
        // An external consent platform shows its views over the tabs.
        CmpPresentationHelperHolder.helper = fragmentPresenter

        val async = Provider.async
        // The loggers that need this activity log while it is the current one.
        async?.activityLoggersCreator?.let { creator ->
            LibraryAnalytics.setActivityLoggers(activityId, activityLoggers(creator, async.analyticsContextProvider as? AnalyticsContextUpdater))
        }
        // The paywall is null without async dependencies; the presenters below take it as null,
        // and IapRestorer is told whether it exists.
        val paywall = async?.paywall
        // Restores start from the user's tap (settings or a paywall page), so their outcome is shown.
        val iapContext = PaywallIapContext(
            restoreIsTriggeredByUser = { true },
            onRestoreSubscriptionCallback = { descriptions, hasFailed ->
                SubscriptionRestoreUiNotifier().notifyUserIfNeeded(descriptions, hasFailed)
            },
        )
        // Null when there are no async dependencies or no factory; the purchase flow presenters,
        // interactors and the restorer are still built with a null manager.
        val purchaseManager = async?.purchaseManagerFactory?.create(this, iapContext)
        this.purchaseManager = purchaseManager

        val htmlProvider = Provider.static.assetPackHtmlProvider
        val container = binding.mLibraryFragmentContainer
        val accessInformation = legacyAccessInformation()
        // Builds a presenter for one asset-pack page, or null when the pack lacks that file, so
        // the coordinator gets null for any screen the pack doesn't ship. The interactor is
        // attached after construction because it needs the presenter itself.
        fun purchaseFlowPresenter(file: AssetPackHtmlFile): PurchaseFlowViewPresenter? {
            htmlProvider.file(file) ?: return null
            return PurchaseFlowViewPresenter(htmlProvider, file, container, paywall, iapContext, accessInformation, scope).also {
                it.listener = PurchaseFlowInteractor(it, purchaseManager, iapContext, null)
            }
        }
        val presenterFactory = PurchaseFlowViewPresenterFactory(htmlProvider, container, paywall, iapContext, accessInformation, purchaseManager)
        Provider.purchaseFlowViewPresenterFactory.update(this, presenterFactory)

        // A welcome presenter exists only when the app config lists at least one show-on-launch
        // configuration; an empty or missing list gives null.
        val welcomeViewPresenter = appConfig.showOnLaunchConfigurations?.takeIf { it.isNotEmpty() }?.let {
            WelcomeViewPresenter(
                htmlProvider,
                container,
                WelcomeViewPresenter.preferences(this),
                AndroidVersionUtils.legacyPreferences(this),
                purchaseManager,
                iapContext,
                paywall,
                userProfile,
                scope,
            )
        }
        // Gives the external consent tool's presenter when one was registered, else an asset-pack
        // consent page when the config names a prompt file, else null.
        val privacyPolicyPresenter = PrivacyPolicyPresenterFactory.create(
            fragmentPresenter,
            appConfig.privacyPolicyConfiguration?.privacyPolicyPrompt?.fileName,
        )
        val navigationCoordinator = NavigationCoordinator(
            privacyPolicyPresenter = privacyPolicyPresenter,
            welcomeViewPresenter = welcomeViewPresenter,
            signInViewPresenter = purchaseFlowPresenter(AssetPackHtmlFile.SignInScreen),
            registerUserPresenter = purchaseFlowPresenter(AssetPackHtmlFile.Register),
            paywallViewPresenter = purchaseFlowPresenter(AssetPackHtmlFile.PaywallScreen),
            iapPaywallViewPresenter = purchaseFlowPresenter(AssetPackHtmlFile.PaywallOverlay),
            presenterFactory = presenterFactory,
            fragmentPresenter = fragmentPresenter,
            userProfile = userProfile,
            oAuth2LoginManager = async?.oauth2LoginManager,
            context = this,
            scope = scope,
        )
        this.navigationCoordinator = navigationCoordinator
        Provider.navigationCoordinator.update(this, navigationCoordinator)
        // The restorer is told whether a paywall exists and gets the possibly null purchase
        // manager.
        Provider.iapRestorer.update(this, IapRestorer(paywall != null, purchaseManager))
        Provider.newsArticleOpenerFactory.update(this, NewsArticleOpenerFactory(this, userProfile))
        Provider.universalLinkOpener.update(this, this)
        // One parser is kept for the activity's lifetime for links met in the app and invalidated
        // in onDestroy; without parser script in the news config it stays null and every link
        // parses as None.
        universalLinkParser = appConfig.newsConfig?.universalLinkParserJs?.let { UniversalLinkParser(it) }

        // Tabs come from the profile's tab configurations already filtered by tab groups, or an
        // empty list when the profile has none; tab groups stay null when the config has none.
        val libraryViewController = LibraryViewController(
            this,
            supportFragmentManager,
            binding.mBottomNavigationBar,
            appConfig.bottomTabBarConfiguration,
            userProfile.tabConfigurationsFilteredWithTabGroups?.toList().orEmpty(),
            appConfig.tabGroups?.toList(),
            appConfig.containsIssues(),
        )
        this.libraryViewController = libraryViewController
        Provider.libraryViewController.update(this, libraryViewController)

        val remoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator
        // The indicator joins the coordinator's listener set here and is removed in onDestroy;
        // without the removal the coordinator would keep calling it after the activity is gone.
        remoteDataUpdatingIndicatorController = RemoteDataUpdatingIndicatorController(
            binding.mRemoteDataLoadingIndicator,
            this,
            remoteDataUpdateCoordinator,
        ).also { remoteDataUpdateCoordinator.addListener(it) }

        StandaloneAlertPresenter(this, scope).showAppConfigAlertIfNeeded(userProfile)
        // Update checks run only when the app config has an in-app update section.
        inAppUpdater = appConfig.inAppUpdateConfig?.let { InAppUpdater(this, it, binding.root, Provider.static.localeContext) }
        inAppUpdater?.checkForUpdates()
        Provider.static.notificationsManager.requestNotificationPermissionIfNeeded(this)

        // The nested callbacks chain the startup prompts: the welcome check is started from the
        // privacy step's callback and the review prompt from the welcome step's callback.
        navigationCoordinator.showModalPrivacyPolicyFragmentIfNeeded {
            navigationCoordinator.showModalWelcomeViewIfNeeded {
                // The store review prompt, when the app config has one and the user qualifies.
                ReviewPromptManager.configuredInstance?.opportunityToDisplayPrompt(this)
            }
        }
        // A recreated instance skips this, so the launch intent isn't routed a second time after a
        // configuration change or restore.
        if (savedInstanceState == null) {
            // After the first resume: a tab swiper takes scroll requests only while it is resumed.
            binding.root.post { checkIntent(intent) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps the activity's intent in step with the newest one, so later reads of
        // intent see this one, not the launch intent.
        setIntent(intent)
        checkIntent(intent)
    }

    override fun onDestroy() {
        navigationCoordinator?.invalidate()
        libraryViewController?.onDestroyView()
        remoteDataUpdatingIndicatorController?.let { Provider.static.remoteDataUpdateCoordinator.removeListener(it) }
        // The identity check leaves the holder alone when another instance has since put its own
        // presenter there in its onCreate.
        if (CmpPresentationHelperHolder.helper === fragmentPresenter) CmpPresentationHelperHolder.helper = null
        fragmentPresenter?.invalidate()
        purchaseManager?.dispose()
        inAppUpdater?.onDestroy()
        universalLinkParser?.invalidate()
        LibraryAnalytics.removeActivityLoggers(activityId)
        // super.onDestroy runs last, after this activity's own objects are released.
        super.onDestroy()
    }

    /** The BlueConic logger (when the app config configures it and the module is present) works through an activity. */
    private fun activityLoggers(creator: ActivityLoggersCreator, contextUpdater: AnalyticsContextUpdater?): List<LibraryEventLogger> {
        // Any missing piece gives no loggers: no configuration, no blueconic key in the external
        // map, no context updater, or the BlueConic module absent.
        val configuration = creator.configuration ?: return emptyList()
        if (configuration.external?.containsKey("blueconic") != true || contextUpdater == null ||
            !Dependencies.INSTANCE.hasBlueConicAnalytics) return emptyList()
        // A failing logger creation is logged and turned into an empty list, so it does not stop
        // onCreate.
        return try {
            listOf(BlueConicAnalyticsEventLogger.create(this, configuration, contextUpdater, creator.privacyPolicyConsentProvider()).apply { onCreate(this@LibraryActivity) })
        } catch (e: Exception) {
            Log.error("Unable to create BlueConicAnalyticsEventLogger: ${e.localizedMessage}")
            emptyList()
        }
    }

    /**
     * Routes a push notification's or link's extras to the article, edition page, tab, section or
     * page they name.
     */
    /** Presents articles missing from the feeds, when the news config has remote articles. */
    private fun remoteArticlesPresenter(): NewsRemoteArticlePresenter? =
        userProfile.appConfig?.newsConfig?.remoteArticlesConfig?.let { config ->
            NewsRemoteArticlePresenter(
                config,
                NewsArticleDownloader(config.remoteArticlesDownloadBaseUrl, Provider.static.urlAsyncFactory),
            )
        }

    /**
     * A new IntentChecker is built per intent, reading tab configurations and the remote article
     * presenter at that moment; the tab and asset callbacks ignore null names, and the callbacks
     * reach controllers through safe calls, so nothing happens when the screen wasn't built.
     */
    private fun checkIntent(intent: Intent) {
        IntentChecker(
            activity = this,
            newsArticleProvider = PushNewsArticleProvider(userProfile.tabConfigurations ?: emptyArray()),
            userProfile = userProfile,
            notificationManager = Provider.static.notificationsManager,
            showTab = { tabId -> tabId?.let { libraryViewController?.showTab(it) } },
            openSectionUrl = ::openSectionUrl,
            remoteArticlesPresenter = remoteArticlesPresenter(),
            openSectionAsset = { name -> name?.let { navigationCoordinator?.showViewFromAsset(it) } },
        ).checkIntent(intent)
    }

    private fun openSectionUrl(sectionFrontUrl: UniversalLinkParserResult.SectionFrontUrl) {
        // The section link is resolved against the news config's section base url, which may be
        // null.
        val url = sectionFrontUrl.urlWithBase(userProfile.appConfig?.newsConfig?.sectionBaseUrl)
        fragmentPresenter?.presentFragment(NewsSectionFragment.newInstance(url, NavigationSource.UniversalLink), "NewsSection")
    }

    // IUniversalLinkOpener

    private fun parseLink(url: String): UniversalLinkParserResult =
        universalLinkParser?.parse(url) ?: UniversalLinkParserResult.None

    /**
     * A link counts as universal only when the parser recognises it, so without a parser none
     * does.
     */
    override fun isUniversalLink(url: String): Boolean = parseLink(url) != UniversalLinkParserResult.None

    override fun tryToOpenUniversalLink(
        uri: String,
        navigationSource: NavigationSource,
        identification: NewsArticleIdentification?,
        whenNotHandledBySdk: (Boolean) -> Unit,
    ): SelectionItemAction? {
        // None returns NOT_HANDLED without calling the callback, a section asset returns
        // PRESENTED, and every other kind falls through to NAVIGATION_HANDLED. Every kind except
        // an article reports true to whenNotHandledBySdk itself; for an article the opener
        // receives the callback.
        when (val result = parseLink(uri)) {
            UniversalLinkParserResult.None -> return SelectionItemAction.NOT_HANDLED
            is UniversalLinkParserResult.Article -> {
                // A fresh opener factory is built per link instead of reusing the one published in
                // onCreate; both are made from this activity and the profile.
                NewsArticleOpenerFactory(this, userProfile).newArticleOpener().openArticleId(result.id, null, navigationSource, true, false, whenNotHandledBySdk)
            }
            is UniversalLinkParserResult.Edition.Id -> {
                // An id link opens the edition by its id and page; the title case below opens by
                // title, product tag and page instead.
                EditionBookmarkOpener().openIssue(EditionOpeningInfo(result.id, null, null, result.page))
                whenNotHandledBySdk(true)
            }
            is UniversalLinkParserResult.Edition.Title -> {
                EditionBookmarkOpener().openIssue(EditionOpeningInfo(null, result.title, result.productTag, result.page))
                whenNotHandledBySdk(true)
            }
            is UniversalLinkParserResult.SectionAsset -> {
                navigationCoordinator?.showViewFromAsset(result.name)
                whenNotHandledBySdk(true)
                return SelectionItemAction.PRESENTED
            }
            is UniversalLinkParserResult.SectionFront -> {
                libraryViewController?.showTab(result.tabId)
                whenNotHandledBySdk(true)
            }
            is UniversalLinkParserResult.SectionFrontUrl -> {
                openSectionUrl(result)
                whenNotHandledBySdk(true)
            }
        }
        return SelectionItemAction.NAVIGATION_HANDLED
    }
}
