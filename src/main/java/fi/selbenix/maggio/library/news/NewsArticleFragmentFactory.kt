/*
 * Builds NewsArticleFragment instances from an article and its display options, then hands them to
 * the fragment presenter taken from Provider under the tag "NewsArticleFragment". Each public
 * entry point checks connectivity first, fills an argument Bundle through a private builder,
 * presents the fragment, and returns whether it went ahead. The local path keeps the swiper unless
 * the article or the caller disables it. The remote path always wraps the single article in its
 * own swiper content and marks the fragment modal. When a connectivity check fails, a Toast
 * explains that the article is unavailable offline and false is returned.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.Fragment

import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource

object NewsArticleFragmentFactory {

    fun pushNewsArticleFragment(
        activity: Activity,
        userProfile: UserProfile,
        configuration: NewsArticlesDisplayConfiguration?,
        navigationSource: NavigationSource,
        article: NewsArticle,
        groupId: String?,
        swiperDisabled: Boolean = false,
        updateFrontTab: Boolean = true,
        modal: Boolean = false,
        forcedBackTitle: String? = null,
        content: NewsArticleFragment.DynamicFeedContent? = null,
    ): Boolean {
        // Being offline stops the push only for articles where shouldBeLoadedFromExternalUrl() is
        // true. Other articles are pushed even without a connection.
        if (!checkNetworkForOnlineArticle(activity, article)) {
            return false
        }

        val fragment = createFragment(
            userProfile = userProfile,
            configuration = configuration,
            source = navigationSource,
            article = article,
            groupId = groupId,
            swiperDisabled = swiperDisabled,
            updateFrontTab = updateFrontTab,
            modal = modal,
            forcedBackTitle = forcedBackTitle,
            content = content
        )
        // If the presenter handed to this block is null, nothing is presented. True is still
        // returned, because the result reflects only the network check.
        Provider.fragmentPresenter.last { presenter ->
            presenter?.presentFragment(fragment, "NewsArticleFragment", true)
        }

        return true
    }

    /**
     * Unlike pushNewsArticleFragment, this refuses to open whenever the device is offline,
     * whatever the article type. The resulting fragment is always modal, and the caller cannot set
     * a group id or the swiper flags.
     */
    fun pushNewsArticleFragmentForRemoteArticle(
        activity: Activity,
        article: NewsArticle,
        configuration: NewsArticlesDisplayConfiguration?,
        navigationSource: NavigationSource,
        updateFrontTab: Boolean,
        userProfile: UserProfile
    ): Boolean {
        // A null fragment means the offline Toast has already been shown.
        val fragment = createFragmentForRemoteArticle(
            activity = activity,
            article = article,
            configuration = configuration,
            source = navigationSource,
            updateFrontTab = updateFrontTab,
            profile = userProfile
        ) ?: return false

        Provider.fragmentPresenter.last { presenter ->
            presenter?.presentFragment(fragment, "NewsArticleFragment", true)
        }

        return true
    }

    private fun createFragment(
        userProfile: UserProfile,
        configuration: NewsArticlesDisplayConfiguration?,
        source: NavigationSource,
        article: NewsArticle,
        groupId: String?,
        swiperDisabled: Boolean,
        updateFrontTab: Boolean,
        modal: Boolean,
        forcedBackTitle: String?,
        content: NewsArticleFragment.DynamicFeedContent?
    ): NewsArticleFragment {
        // The swiper is off if either side asks for it. For example, article.swipeDisabled=false
        // with swiperDisabled=true gives true.
        val disableSwiper = article.swipeDisabled || swiperDisabled
        // Dynamic content supplied by the caller takes precedence. Otherwise the content is built
        // from the tab group, with the article's feed URL as the alternate group and deduplication
        // enabled exactly when the swiper is disabled.
        val swiperContent = content?.let { swiperContent(it) }
            ?: swiperContent(
                userProfile = userProfile,
                tabsGroup = groupId,
                alternateGroup = article.sourceFeedUrl,
                deduplicate = disableSwiper,
                articleIdentification = NewsArticleIdentification(article)
            )

        val bundle = Bundle()
        bundle.putString("source_article_publisher_id", article.publisherId)
        bundle.putString("source_article_content_hash", article.contentHash)
        bundle.putBoolean("should_disable_swiper", disableSwiper)
        // Feed index, feed URL and group id are written only while swiping is allowed. With the
        // swiper disabled, these keys are absent from the arguments.
        if (!disableSwiper) {
            bundle.putInt("source_article_feed_index", article.originalIndex)
            bundle.putString("source_feed_url", article.sourceFeedUrl)
            bundle.putString("group_id", groupId)
        }
        bundle.putParcelable("news_display_configuration", configuration)
        bundle.putParcelable("navigation_source", source)
        bundle.putBoolean("update_front_tab", updateFrontTab)
        bundle.putBoolean("modal", modal)
        bundle.putString("forced_back_title", forcedBackTitle)
        bundle.putParcelable("content", swiperContent)

        // The link id extractor script is added only when the profile's app config provides one;
        // otherwise the key is left out.
        userProfile.appConfig?.newsConfig?.universalLinkParserJs?.let { universalLinkParserJs ->
            bundle.putString("articles_link_id_extractor_js", universalLinkParserJs)
        }
        return NewsArticleFragment().apply {
            arguments = bundle
        }
    }

    private fun createFragmentForRemoteArticle(
        activity: Activity,
        article: NewsArticle,
        configuration: NewsArticlesDisplayConfiguration?,
        source: NavigationSource,
        updateFrontTab: Boolean,
        profile: UserProfile
    ): Fragment? {
        // Any lack of connectivity blocks this path, even for articles that would not need an
        // external URL.
        val hasInternet = NetworkStateProvider(activity).isInternetConnectionAvailable()
        if (!hasInternet) {
            val message = Provider.static.localeContext.getString(R.string.ui_article_not_available_in_offline_mode)
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            return null
        }
        val bundle = Bundle()
        bundle.putString("source_article_publisher_id", article.publisherId)
        bundle.putString("source_article_content_hash", article.contentHash)
        bundle.putInt("source_article_feed_index", article.originalIndex)
        bundle.putParcelable("news_display_configuration", configuration)
        bundle.putParcelable("navigation_source", source)
        bundle.putBoolean("update_front_tab", updateFrontTab)
        // Always modal, with no caller option to change it.
        bundle.putBoolean("modal", true)

        // The swiper content holds only this one article. A missing section title becomes an empty
        // string.
        val content = ArticleSwiperContent(
            articles = listOf(article),
            sectionTitle = article.sectionTitle ?: ""
        )
        bundle.putParcelable("content", content)

        profile.appConfig?.newsConfig?.universalLinkParserJs?.let { universalLinkParserJs ->
            bundle.putString("articles_link_id_extractor_js", universalLinkParserJs)
        }
        return NewsArticleFragment().apply { arguments = bundle }
    }

    /**
     * Returns false, after showing the Toast, only when the device is offline and the article
     * needs an external URL. For example, being offline with an article whose
     * shouldBeLoadedFromExternalUrl() is false still returns true.
     */
    private fun checkNetworkForOnlineArticle(activity: Activity, article: NewsArticle): Boolean {
        val hasInternet = NetworkStateProvider(activity).isInternetConnectionAvailable()
        if (!hasInternet && article.shouldBeLoadedFromExternalUrl()) {
            val message = Provider.static.localeContext.getString(R.string.ui_article_not_available_in_offline_mode)
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

}
