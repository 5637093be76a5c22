/*
 * Opens a link tapped in an article: without a universal link opener the URL goes straight to
 * CommonIntentLauncher, otherwise the opener gets the URL, article identification and title, and
 * every unhandled outcome falls back to CommonIntentLauncher.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.view.View
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * Open [url]. If available, the universal link opener is used with identification data.
 */
internal suspend fun NewsArticleFragment.openLinkClicked(
    url: String,
    context: Context,
    view: View,
    publisherId: String,
    contentHash: String?
) {
    val universalLinkOpener = Provider.universalLinkOpener.value
    if (universalLinkOpener == null) {
        CommonIntentLauncher.openUrl(url, context)
        return
    }
    // The loading indicator stays visible until the opener's callback hides it; if the view lacks
    // it, nothing is shown.
    view.findViewById<View>(R.id.loadContentFromLinkIndicator)?.apply {
        visibility = View.VISIBLE
    }

    // The current article's title, or null if there is no article, becomes the navigation source.
    val textSource = currentArticle()?.title
    (universalLinkOpener.tryToOpenUniversalLink(
        uri = url,
        whenNotHandledBySdk = { wasHandled ->
            if (!wasHandled) {
                CommonIntentLauncher.openUrl(url, context)
            }
            view.findViewById<View>(R.id.loadContentFromLinkIndicator)?.apply {
                visibility = View.GONE
            }
        },
        navigationSource = NavigationSource.Article(textSource),
        identification = NewsArticleIdentification(
            publisherId,
            contentHash
        )
    ))?.also { action ->
        when (action) {
            // A NOT_HANDLED result falls back to the plain URL; other actions need nothing more
            // here.
            SelectionItemAction.NOT_HANDLED -> CommonIntentLauncher.openUrl(url, context)
            else -> Unit
        }
    }?:run {
        // A null result from the opener also falls back to the plain URL.
        CommonIntentLauncher.openUrl(url, context)
    }
}
