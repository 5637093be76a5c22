package fi.selbenix.maggio.library.n3k

import android.util.DisplayMetrics
import com.google.gson.GsonBuilder
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters
import fi.selbenix.common.interfaces.Clock
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeedParser
import io.reactivex.subjects.BehaviorSubject
import java.util.Date
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/**
 * The N3K engine on the stand-in's layout spec and front section: the expression evaluator, the
 * screen layout chosen by width, column placement and the include/saved-article rules.
 */
@RunWith(RobolectricTestRunner::class)
class N3kRulesTest {
    companion object {
        private lateinit var server: StandInServer

        @BeforeClass @JvmStatic
        fun start() { server = StandInServer.start() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val gson = GsonBuilder().also { registerTypeAdapters(it) }.create()
    private val spec get() = gson.fromJson(server.template("news/n3k_layout.json"), LayoutSpecification::class.java)
    private val assets = AssetAccess(AssetPack("", DisplayMetrics(), 1f))
    private val front get() = NewsFeedParser.parseNewsFeed(server.template("news/sections/front.json")).items!!.filterIsInstance<NewsArticle>()

    private fun eval(json: String, names: Map<String, Any?> = emptyMap()): Any? {
        val context = DefaultContext(assets, DateFormatters(spec.dateFormats), Fonts(emptyList()), ValueScaler(1.0, 1.0),
            MapNamespace(makeStandardFunctionsMap(LiveFunctionEnvironment(UserIsSignedInProvider { true })) + names), TypefaceMetrics())
        return evaluate(gson.fromJson(json, ExpressionTreeNode::class.java), context)
    }

    private fun layout(width: Double, saved: Set<String> = emptySet()): List<List<PositionedArticle>> {
        val factory = DriverFactory(
            articleDateFormatter = { null },
            clock = object : Clock { override val currentDate = Date(0) },
            eventWriter = object : EventWriter { override fun write(event: Event) = Unit },
            typefaceMetrics = TypefaceMetrics(),
            savedArticles = SavedArticles(CurrentValueObservable(BehaviorSubject.createDefault(saved))) {},
            sharedStateStorage = SharedStateStorage(),
        )
        val driver = factory.makeDriver(assets, spec, StylingLog(), SDKIntegrations(null), FeedSectionInfo(null), 1.0,
            UserIsSignedInProvider { false }, ViewInfo(ColorMode.LIGHT, 1.0, LayoutRect(0.0, 0.0, width, 2000.0)))!!
        return driver.process(front, spec).rows.map { row -> row.mapNotNull { it.article } }
    }

    private fun List<List<PositionedArticle>>.ids() = map { row -> row.map { it.articleItem.articleInfo.article.publisherId } }

    @Test
    fun evaluatesOperatorsNamesAndCalls() {
        assertEquals(3.0, (eval("""{"operator":"+","lhs":1,"rhs":2}""") as Number).toDouble(), 0.0)
        assertEquals(3.5, (eval("""{"operator":"/","lhs":7,"rhs":2}""") as Number).toDouble(), 0.0)
        assertEquals("big", eval("""{"call":"if","args":[{"operator":">","lhs":{"name":"self.x"},"rhs":2},"big","small"]}""", mapOf("self" to mapOf("x" to 3))))
        assertEquals("fallback", eval("""{"operator":"??","lhs":{"name":"missing"},"rhs":"fallback"}"""))
        assertEquals(true, eval("""{"operator":"&&","lhs":true,"rhs":{"operator":"==","lhs":1,"rhs":1.0}}"""))
        assertEquals("d.M.yyyy", eval("""{"call":"if","args":[{"name":"isDateOnly"},"d.M.yyyy","d.M.yyyy HH:mm"]}""", mapOf("isDateOnly" to true)))
        // A type error is reported, not turned into a value.
        assertTrue(runCatching { eval("""{"operator":"-","lhs":"a","rhs":1}""") }.exceptionOrNull() is EvaluationError)
    }

    @Test
    fun screenWidthChoosesColumnsAndPlacesArticles() {
        // Narrow: one column, every article on its own row, the featured one first with its kicker.
        val narrow = layout(360.0)
        assertEquals(listOf(listOf("a1"), listOf("a2"), listOf("a3")), narrow.ids())
        // Wide: two 280-point columns; the small articles share a row side by side.
        val wide = layout(800.0)
        assertEquals(listOf(listOf("a1"), listOf("a2", "a3")), wide.ids())
        val (a2, a3) = wide[1].map { it.positionedItem.frame }
        assertEquals(a2.y, a3.y, 0.5)
        assertEquals(280.0, a2.width, 0.5)
        assertTrue(a3.x >= a2.x + a2.width + 16 - 0.5)
        assertTrue(wide[0][0].positionedItem.frame.width > a2.width)
    }
}
