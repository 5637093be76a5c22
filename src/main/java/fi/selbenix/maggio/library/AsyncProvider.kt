/*
 * Holds one nullable mutable field per service. Each field starts null until the matching
 * configure step of StandaloneApp writes it, so readers also see null before that step.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.billing.PurchaseManagerFactory
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.event.ActivityLoggersCreator
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.n3k.FeedStylingControllerProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.paywall.NewsPaywall

/**
 * The services of one app instance (one app config). StandaloneApp fills them while it launches
 * and publishes the provider as Provider.async; a null value means the app config has no such
 * service.
 */
class AsyncProvider {
    /**
     * Set together with tokenGateway and purchaseInfoProvider. Once it is non-null,
     * configureEntitlementsProvider returns the stored pair instead of building another.
     */
    var entitlementsProvider: EntitlementsProvider? = null
    var tokenGateway: TokenGateway? = null
    var purchaseInfoProvider: PurchaseInfoProvider? = null
    var loginStateProvider: LoginStateProvider? = null
    var oauth2LoginManager: OAuth2LoginManager? = null
    var privacyPolicyConsent: PrivacyPolicyConsentInterface? = null
    /**
     * A non-null value makes configureAnalytics return it without adding loggers again.
     * configureNewsNetworking reads it with !! when a feed filter function exists.
     */
    var analyticsContextProvider: AnalyticsContextProvider? = null
    var activityLoggersCreator: ActivityLoggersCreator? = null
    var previousScreenAnalyticsDataTracker: PreviousScreenAnalyticsDataTracker? = null
    var paywall: NewsPaywall? = null
    var purchaseManagerFactory: PurchaseManagerFactory? = null
    var tabGroupConfigProvider: TabGroupConfigProvider? = null
    var savedArticlesService: SavedArticlesService? = null
    /**
     * Written only after continueLaunch gets its Cronet engine. While it is null, the paywall's
     * full-article provider fails with IllegalStateException.
     */
    var newsNetworking: NewsNetworking? = null
    /**
     * Null when there is no remote articles base URL, no feed provider factory or no news cache.
     */
    var settingsNewsCache: SettingsNewsCache? = null
    var newsFeedProviderFactory: NewsFeedProviderFactory? = null
    /**
     * Set in the StandaloneApp initializer, before any configuration runs.
     */
    var newsFeedsUpdatedNotifier: NewsFeedsUpdatedNotifier? = null
    var feedStylingControllerProvider: FeedStylingControllerProvider? = null
    var bookmarksProvider: BookmarksProvider? = null
    var appDebugInfoProvider: AppDebugInfoProvider? = null
    var adViewProviderRegistry: AdViewProviderRegistry? = null
    /**
     * Whichever of configureAnalytics and configureNewsFeedProviderHolder runs first creates it,
     * so both share one instance.
     */
    var sharedStateStorage: SharedStateStorage? = null
}
