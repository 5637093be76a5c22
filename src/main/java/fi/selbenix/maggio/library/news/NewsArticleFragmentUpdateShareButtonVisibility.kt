package fi.selbenix.maggio.library.news

import android.view.View
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy

/**
 * Show or hide the share article button.
 * It is hidden if the article has no share link URL or if fetching the article fails.
 */
internal suspend fun NewsArticleFragment.updateShareButtonVisibility() {
    // With no current article, the button keeps its current visibility.
    val newsArticle = currentArticle() ?: return
    // If networking is unavailable, nothing is subscribed and the button is left as it is.
    getNewsNetworking()?.articleFeedArticle(newsArticle)?.map { articleData ->
        articleData.article
    }?.subscribeBy(
        onError = { error ->
            Log.warn("Failed to fetch article for $newsArticle: $error")
            shareArticleButton?.visibility = View.GONE
        },
        onSuccess = { feedArticle ->
            shareArticleButton?.visibility =
                if (feedArticle.shareLinkUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    )
}
