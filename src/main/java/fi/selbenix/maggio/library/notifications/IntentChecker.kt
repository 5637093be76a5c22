/*
 * Sends an intent delivered to the activity to one handler and reports push-notification taps to
 * analytics. checkIntent builds the opener objects anew on each call and reads intent-source and
 * the notification description once. It then tries the handlers in a fixed order: article, issue
 * bookmark, tab, section URL, external URL, section asset, and finally the notifications manager.
 * The first check that accepts the intent wins, so an intent carrying several keys goes to the
 * earliest handler. Analytics fire only when intent-source is NOTIFICATION, except in the last
 * branch, which asks the notifications manager instead.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.PushArticleTapInfo
import fi.selbenix.maggio.library.analytics.userDidTapAPushNotification
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.IntentSource
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

internal class IntentChecker(
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val notificationManager: NotificationsManager?,
    private val showTab: (String?) -> Unit,
    private val openSectionUrl: (UniversalLinkParserResult.SectionFrontUrl) -> Unit,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
    private val openSectionAsset: (String?) -> Unit
) {

    fun checkIntent(intent: Intent) {
        // The article path exists only when a PushNewsArticleProvider was supplied; with a null
        // provider, articleOpener is null and the first branch never matches.
        val articleOpener = newsArticleProvider?.let {
            NewsArticleOpener(
                newsArticleProvider = it,
                userProfile = userProfile,
                activity = activity,
                remoteArticlesPresenter = remoteArticlesPresenter
            )
        }?.let {
            IntentArticleOpener(activity, it)
        }

        // Read once here, so every branch and the later article callback compare against the same
        // value.
        val navigationSource = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("intent-source", IntentSource::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("intent-source") as? IntentSource
        }
        val notificationDescription = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra("notification_description", NotificationAlertDescription::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("notification_description") as? NotificationAlertDescription
        }
        val issueBookmarkOpener = IntentIssueBookmarkOpener()
        val intentTabOpener = IntentTabOpener(showTab)
        val sectionUrlOpener = IntentSectionUrlOpener(openSectionUrl)
        val intentUrlOpener = IntentUrlOpener(activity)
        val sectionAssetOpener = IntentSectionAssetOpener(openSectionAsset)

        when {
            articleOpener?.checkArticleFromIntent(intent) == true -> {
                // Article analytics wait for the asynchronous open so they can record whether it
                // succeeded; the id falls back to "unknownId" when the extra can no longer be
                // read.
                articleOpener.openArticleFromIntent(intent) { success ->
                    val publisherItemId = articleOpener.getPublisherItemIdFromIntent(intent) ?: "unknownId"
                    if (navigationSource == IntentSource.NOTIFICATION) {
                        val data = notificationDescription?.data ?: mapOf()
                        userDidTapAPushNotification(
                            PushArticleTapInfo(
                                articleId = publisherItemId,
                                articleOpenSuccess = success,
                                alertDescriptionData = data
                            )
                        )
                    }
                }
            }
            issueBookmarkOpener.checkIssueBookmarkFromIntent(intent) -> {
                issueBookmarkOpener.openIssueFromIntent(intent)
                if (navigationSource == IntentSource.NOTIFICATION) {
                    // Taps that do not open an article are reported without details, only as a
                    // notification tap.
                    userDidTapAPushNotification(null)
                }
            }
            intentTabOpener.checkTabIdFromIntent(intent) -> {
                intentTabOpener.openTabFromIntent(intent)
                if (navigationSource == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(null)
                }
            }
            sectionUrlOpener.checkSectionUrlFromIntent(intent) -> {
                sectionUrlOpener.openSectionUrlFromIntent(intent)
                if (navigationSource == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(null)
                }
            }
            intentUrlOpener.intentContainsExternalUrl(intent) -> {
                intentUrlOpener.openExternalUrlFromIntent(intent)
                if (navigationSource == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(null)
                }
            }
            sectionAssetOpener.intentContainsSectionAsset(intent) -> {
                sectionAssetOpener.openSectionAsset(intent)
                if (navigationSource == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(null)
                }
            }
            else -> {
                // Fallback for intents no opener claimed: the extras go to processMessage, and a
                // tap is reported only when checkNotificationFromBundle yields true.
                val bundle = intent.extras
                // Nothing happens when the intent has no extras or no NotificationsManager was
                // supplied.
                if (bundle != null && notificationManager != null) {
                    notificationManager.processMessage(bundle)
                    if (notificationManager.checkNotificationFromBundle(bundle) == true) {
                        userDidTapAPushNotification(null)
                    }
                }
            }
        }
    }
}
