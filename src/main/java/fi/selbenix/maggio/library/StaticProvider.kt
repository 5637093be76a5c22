/*
 * Gathers the app's long-lived services into one object that holds each as a read-only reference,
 * with no logic of its own. Every dependency but one comes ready-made through the constructor, so
 * whoever builds this object settles their order and wiring beforehand. Callers then reach the
 * standalone state, the preferences, the download queue, the trackers and the rest through this
 * single reference instead of making their own.
 */
package fi.selbenix.maggio.library

import android.content.SharedPreferences
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.news.LocalAssetUrlInterceptor
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.ui.libraryswiper.SectionFrontVisibilityTracker
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext

/**
 * The dependencies that live as long as the process, created once in LibraryApplication.onCreate.
 */
class StaticProvider(
    val appInstallIdentifier: AppInstallIdentifier,
    val appLaunchLogForwarder: AppLaunchLogForwarder,
    val appdataNetworking: AppdataNetworking,
    val assetPackHtmlProvider: AssetPackHtmlProvider,
    val assetPackProvider: AssetPackProvider,
    val frontSectionChangeNotifier: FrontSectionChangeNotifier,
    val globalPreferences: SharedPreferences,
    val localeContext: LocaleContext,
    val localNewsFeedIdListManager: LocalNewsFeedIdListManager,
    val nativeRequestQueue: IUrlDownloadQueue,
    val notificationsManager: NotificationsManager,
    val pushNotificationConfigProvider: PushNotificationConfigProvider,
    val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
    val screenTracker: ScreenTracker,
    val standaloneState: StandaloneState,
    val toastPoster: ForegroundToastPoster,
    val urlAsyncFactory: UrlAsyncFactory,
    val userProfile: UserProfile,
    val urlInterceptor: LocalAssetUrlInterceptor,
    val newsArticleHttpUrlFactory: NewsArticleHttpUrlFactory,
) {
    /**
     * Unlike every other member, the visibility tracker is not passed in but made here with no
     * arguments, so each provider owns a fresh tracker of its own and the builder cannot supply or
     * share one.
     */
    val sectionFrontVisibilityTracker = SectionFrontVisibilityTracker()
}
