/*
 * These tests check NewsFeedParser on the served front section and on inline JSON. They cover
 * section name, banner slots among items, running indexes, kicker and date fields, and the ids
 * given to articles that have none.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/** Section feeds as the parser reads them: items, banner slots, indexes and generated ids. */
@RunWith(RobolectricTestRunner::class)
class NewsFeedParserTest {
    @Test
    fun parsesTheServedFrontSection() {
        val server = StandInServer.start()
        // try/finally stops the server even if parsing throws.
        val feed = try { NewsFeedParser.parseNewsFeed(server.template("news/sections/front.json")) } finally { server.stop() }
        val items = feed.items!!
        assertEquals("Front", feed.section?.name)
        // The banner slot is item 1, between a1 and a2.
        assertEquals("front-top", (items[1] as NewsBannerAd).id)
        val articles = items.filterIsInstance<NewsArticle>()
        assertEquals(listOf("a1", "a2", "a3", "a4"), articles.map { it.publisherId })
        // Indexes count every item, the banner slot included.
        assertEquals(listOf(0, 2, 3, 4), articles.map { it.originalIndex })
        assertEquals("Harbour", articles[0].kicker)
        assertNotNull(articles[1].date)
        assertNotNull(feed.contentHash)
    }

    @Test
    fun numbersArticlesWithoutIdsDepthFirst() {
        val feed = NewsFeedParser.parseNewsFeed(
            """{"articles":[{"title":"x"},{"title":"y","children":[{"title":"z"}]}]}""")
        val hash = feed.contentHash!!
        val (x, y) = feed.items!!.map { it as NewsArticle }
        val z = y.children!!.single()
        // The parent y is numbered before its child z (x 0, y 1, z 2), and each generated id is
        // the content hash, a hyphen and that number.
        assertEquals(listOf("$hash-0", "$hash-1", "$hash-2"), listOf(x, y, z).map { it.publisherId })
        assertEquals(listOf(0, 1, 2), listOf(x, y, z).map { it.originalIndex })
        // Empty input still yields a non-null, empty item list.
        assertEquals(0, NewsFeedParser.parseNewsFeed("").items!!.size)
    }
}
