package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.remote.NewsArticleDownloader
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter

/**
 * Makes article openers for an activity: articles are looked up in the tab feeds, and others are
 * downloaded from the remote articles server when the app config has one.
 */
class NewsArticleOpenerFactory(
    private val activity: Activity,
    private val userProfile: UserProfile,
) {
    fun newArticleOpener(): NewsArticleOpener {
        val remoteArticlesPresenter = userProfile.appConfig?.newsConfig?.remoteArticlesConfig?.let { config ->
            NewsRemoteArticlePresenter(
                config,
                NewsArticleDownloader(config.remoteArticlesDownloadBaseUrl, Provider.static.urlAsyncFactory),
            )
        }
        return NewsArticleOpener(
            PushNewsArticleProvider(userProfile.appConfig?.tabConfigurations ?: emptyArray()),
            userProfile,
            activity,
            remoteArticlesPresenter,
        )
    }
}

/**
 * The reader's script bridge for `fetch(url)`: answers with the response as JSON text.
 */
interface CustomFetchInterface {
    fun customFetch(urlString: String): String
}
