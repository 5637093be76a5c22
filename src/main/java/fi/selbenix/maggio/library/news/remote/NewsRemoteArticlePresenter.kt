/*
 * presentArticleWithId launches on the main scope, suspends on the downloader, and then has
 * NewsArticleFragmentFactory push a single-article reader with the config's display configuration.
 */
package fi.selbenix.maggio.library.news.remote

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleFragmentFactory
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * Opens an article that no section feed holds: downloads it by id from the remote articles server
 * and shows it alone in the reader.
 */
class NewsRemoteArticlePresenter(
    val config: RemoteArticlesConfig,
    private val downloader: NewsArticleDownloader,
) {
    /**
     * Returns at once; the outcome arrives through completion.
     */
    fun presentArticleWithId(
        articleId: String,
        activity: Activity,
        navigationSource: NavigationSource,
        updateFrontTab: Boolean,
        userProfile: UserProfile,
        completion: ((Boolean) -> Unit)?,
    ) {
        launchWithOuterScope(Scopes.main) {
            // The factory's own answer, or false when the download or the push throws. The
            // exception is logged and not rethrown.
            val didOpen = try {
                val article = downloader.downloadArticle(articleId)
                NewsArticleFragmentFactory.pushNewsArticleFragmentForRemoteArticle(
                    activity = activity,
                    article = article,
                    configuration = config.singleArticleDisplayConfiguration,
                    navigationSource = navigationSource,
                    updateFrontTab = updateFrontTab,
                    userProfile = userProfile,
                )
            } catch (e: Exception) {
                Log.warn("Could not open remote article $articleId: $e")
                false
            }
            // Runs in the same coroutine after success or failure, on the main scope.
            completion?.invoke(didOpen)
        }
    }
}
