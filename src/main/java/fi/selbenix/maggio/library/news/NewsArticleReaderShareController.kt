/*
 * Opens the system share sheet for a news article, either fetching it by identifier first or using
 * an already loaded article. Before the chooser starts, share analytics are recorded and the
 * article is stored on the receiver that hears which target was picked.
 */
package fi.selbenix.maggio.library.news

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.onShareSheetOpen
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver

fun share(articleId: NewsArticleIdentification, context: Context) {
    Provider.asyncOptionalSingle { newsNetworking }.subscribeBy { (networking) ->
        if (networking == null)
            return@subscribeBy
        // A null request from articleFeedArticle ends silently, like missing networking; fetch
        // errors are only logged.
        val articleFeedArticle = networking.articleFeedArticle(
            articleId.publisherId,
            articleId.contentHash,
        )
            ?.map { it.article }
            ?: return@subscribeBy
        articleFeedArticle.subscribeBy(onError = {
            Log.warn("Failed to fetch article for $articleId: $it")
        }) { shareWithArticleFeedArticle(it, context) }
    }
}

fun shareWithArticleFeedArticle(article: NewsArticleFeedArticle, context: Context) {
    // Articles with a null or empty share link are not shared at all.
    article.shareLinkUrl
        ?.takeUnless { it.isEmpty() }
        ?: return
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    val subject = article.title
    val text = "$subject\n\n${article.shareLinkUrl}"
    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    intent.putExtra(Intent.EXTRA_TEXT, text)

    onShareSheetOpen(article)
    // The callback intent carries no extras, so the article reaches the receiver through this
    // static field, and each later share overwrites it.
    ArticleShareIntentReceiver.currentArticle = article

    // Broadcast receiver is notified of the chosen share target
    val callback = Intent(context, ArticleShareIntentReceiver::class.java)
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every share, and
    // FLAG_MUTABLE lets the system fill in the chosen target.
    val sender = PendingIntent.getBroadcast(
        context, 0, callback,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    ).intentSender
    context.startActivity(Intent.createChooser(intent, null, sender))
}
