package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * Opens the in-app target of a web link (article, edition page, section, asset page).
 */
interface IUniversalLinkOpener {
    fun isUniversalLink(url: String): Boolean

    /**
     * Returns NOT_HANDLED when the link has no target in the app. [whenNotHandledBySdk] tells
     * whether a found target could be shown.
     */
    fun tryToOpenUniversalLink(
        uri: String,
        navigationSource: NavigationSource,
        identification: NewsArticleIdentification?,
        whenNotHandledBySdk: (Boolean) -> Unit,
    ): SelectionItemAction?
}
