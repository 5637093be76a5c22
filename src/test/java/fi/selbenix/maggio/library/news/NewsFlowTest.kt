package fi.selbenix.maggio.library.news

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.Provider
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.maggio.library.TestKeyStore
import fi.selbenix.maggio.library.login.authentication.OauthSessionType
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.visibleTexts
import fi.selbenix.maggio.library.waitUntil
import java.net.HttpURLConnection
import java.net.URL
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer

/**
 * The news part as the launched app runs it against the stand-in server: the front section laid
 * out by N3K from the served spec, the reader on the local URL scheme, saved articles and
 * bookmarks kept by the server, and the paywall's verdicts in the reader.
 */
@RunWith(fi.selbenix.maggio.library.AppTestRunner::class)
@Config(application = LibraryApplication::class, qualifiers = "h1000dp")
class NewsFlowTest {
    companion object {
        private lateinit var server: StandInServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StandInServer.start()
            TestKeyStore.install()
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    private fun launch() = fi.selbenix.maggio.library.launchToMainScreen()

    private fun signIn(activity: LibraryActivity) {
        val login = Provider.async!!.oauth2LoginManager!!
        login.login(activity)
        var browser: Intent? = null
        waitUntil(what = "the authorization page") { browser = shadowOf(app).nextStartedActivity; browser?.action == Intent.ACTION_VIEW }
        val authorize = URL(browser!!.dataString).openConnection() as HttpURLConnection
        authorize.instanceFollowRedirects = false
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getHeaderField("Location")))).setup()
        waitUntil(what = "the tokens") { login.hasAccessToken() }
        // Saved articles and bookmarks take the service token that a sign-in page hands back in
        // its redirect ("?token="); the stand-in's identity provider signed the one given here.
        TemporaryObjectHolder.save("OauthSessionType", OauthSessionType.LOGIN)
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/signed-in?token=${login.currentAccessToken}"))).setup()
        waitUntil(what = "the service token") { Provider.async!!.entitlementsProvider!!.jwt != null }
    }

    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    private fun feedArticle(id: String) = NewsFeedParser.parseNewsFeed(server.template("news/sections/front.json")).items!!
        .filterIsInstance<NewsArticle>().single { it.publisherId == id }

    @Test
    fun frontSectionIsLaidOutFromTheServedSpec() {
        val main = launch()
        val titles = listOf("New ferry line opens across the bay", "Council approves the library budget", "Winter market returns to the old square")
        waitUntil(what = "the front section rows") { main.visibleTexts().containsAll(titles) }
        val texts = main.visibleTexts()
        assertEquals(titles, texts.filter { it in titles })
        assertTrue("Harbour" in texts)
        assertTrue(server.received.any { it.path == "/news/sections/front" })
    }

    @Test
    fun articleOpensInTheReaderFromTheLocalScheme() {
        val main = launch()
        var opened: Boolean? = null
        Provider.newsArticleOpenerFactory.value!!.newArticleOpener()
            .openArticleId("a1", null, NavigationSource.UniversalLink, false, false) { opened = it }
        waitUntil(what = "the reader") { opened != null && findWebView(main.window.decorView)?.let { shadowOf(it).lastLoadedUrl } != null }
        val url = shadowOf(findWebView(main.window.decorView)!!).lastLoadedUrl
        assertTrue(url, url.startsWith(Provider.static.userProfile.urlInterceptionPrefix))
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val html = Provider.static.urlInterceptor.interceptRequest(request)!!.data.readBytes().decodeToString()
        assertTrue(html, "Crossings every half hour from Monday." in html)
    }

    @Test
    fun savedArticlesAndBookmarksAreKeptByTheServer() {
        val main = launch()
        signIn(main)
        val saved = Provider.async!!.savedArticlesService!!
        saved.toggleArticle("a2")
        waitUntil(what = "the saved article") { saved.articles.value?.contains("a2") == true }
        // The list API adds it on the server, which keeps the lists per reader.
        waitUntil(what = "the saved article on the server") { (server.state["news.lists"] as? Map<*, *>)?.values?.any { "a2" in (it as List<*>) } == true }

        var done: Boolean? = null
        Provider.async!!.bookmarksProvider!!.addBookmark(3, "Page three", "issue-1") { done = it }
        waitUntil(what = "the bookmark") { done != null }
        assertEquals(true, done)
        assertTrue(Provider.async!!.bookmarksProvider!!.isPageBookmarked(3, "issue-1"))
        assertTrue(server.received.any { it.method == "POST" && it.path == "/news/bookmarks" })
    }

    @Test
    fun readerPaywallFollowsMeterAndEntitlements() {
        launch()
        val provider = ViewModelProvider(Provider.async!!.paywall, Provider.static.assetPackHtmlProvider, Provider.static.localeContext)
        fun state(id: String): ViewModel {
            var model: ViewModel? = null
            provider.viewModel(feedArticle(id)).subscribe { it -> model = it }
            waitUntil(what = "the paywall state of $id") { model != null }
            return model!!
        }
        assertEquals(ViewModel.State.NONE, state("a1").state)
        val metered = state("a2")
        assertEquals(ViewModel.State.METER_OVERLAY, metered.state)
        assertEquals(3, metered.numberOfRemainingFreeArticles)
        // Premium and not metered: no entitlement, so the paywall, never the article.
        assertEquals(ViewModel.State.PAYWALL, state("a3").state)
    }
}
