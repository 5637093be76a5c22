/*
 * These tests run the N3K engine against the layout spec and front-section feed served by a
 * StandInServer, which the companion object starts once for the class and stops after the last
 * test. eval deserialises a JSON expression tree with the N3K Gson adapters and evaluates it in a
 * DefaultContext whose namespace is the standard functions plus the caller's names. layout builds
 * a driver through DriverFactory with a fixed clock, an event writer that drops events and a
 * chosen set of saved ids, then processes the front articles. It returns each row's positioned
 * articles, which the tests check by publisher id, frame and display item.
 */
package fi.selbenix.maggio.library.n3k

import android.util.DisplayMetrics
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters
import fi.selbenix.common.interfaces.Clock
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeedParser
import io.reactivex.subjects.BehaviorSubject
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

/**
 * The N3K engine on the stand-in's layout spec and front section: the expression evaluator, the
 * screen layout chosen by width, column placement and the include/saved-article rules.
 */
@RunWith(fi.selbenix.maggio.library.AppTestRunner::class)
@Config(application = LibraryApplication::class)
class N3kRulesTest {
    companion object {
        private lateinit var server: StandInServer

        @BeforeClass @JvmStatic
        fun start() { server = StandInServer.start() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    /**
     * Without registerTypeAdapters, Gson could not build LayoutSpecification or ExpressionTreeNode
     * from the served JSON.
     */
    private val gson = GsonBuilder().also { registerTypeAdapters(it) }.create()
    /**
     * This is a getter, so each read fetches and parses the template again, including each default
     * use in layout.
     */
    private val spec get() = gson.fromJson(server.template("news/n3k_layout.json"), LayoutSpecification::class.java)
    private val assets = AssetAccess(AssetPack("", DisplayMetrics(), 1f))
    /**
     * This is also a getter. The !! fails the test if the feed has no items, and banner slots and
     * other non-article items are filtered out.
     */
    private val front get() = NewsFeedParser.parseNewsFeed(server.template("news/sections/front.json")).items!!.filterIsInstance<NewsArticle>()

    /**
     * Map plus keeps the right-hand value on a duplicate key, so a caller's name overrides a
     * standard function of the same name.
     */
    private fun eval(json: String, names: Map<String, Any?> = emptyMap()): Any? {
        val context = DefaultContext(assets, DateFormatters(spec.dateFormats), Fonts(emptyList()), ValueScaler(1.0, 1.0),
            MapNamespace(makeStandardFunctionsMap(LiveFunctionEnvironment(UserIsSignedInProvider { true })) + names), TypefaceMetrics())
        return evaluate(gson.fromJson(json, ExpressionTreeNode::class.java), context)
    }

    /**
     * The view rectangle is width by 2000 points, so width alone picks the layout. The signed-in
     * provider answers false here, while eval's answers true.
     */
    private fun layout(width: Double, saved: Set<String> = emptySet(), spec: LayoutSpecification = this.spec): List<List<PositionedArticle>> {
        val factory = DriverFactory(
            articleDateFormatter = { null },
            clock = object : Clock { override val currentDate = Date(0) },
            eventWriter = object : EventWriter { override fun write(event: Event) = Unit },
            typefaceMetrics = TypefaceMetrics(),
            savedArticles = SavedArticles(CurrentValueObservable(BehaviorSubject.createDefault(saved))) {},
            sharedStateStorage = SharedStateStorage(),
        )
        // The !! turns a null driver into an immediate test failure.
        val driver = factory.makeDriver(assets, spec, StylingLog(), SDKIntegrations(null), FeedSectionInfo(null), 1.0,
            UserIsSignedInProvider { false }, ViewInfo(ColorMode.LIGHT, 1.0, LayoutRect(0.0, 0.0, width, 2000.0)))!!
        // mapNotNull drops positioned items that carry no article, so a row holding only such
        // items becomes an empty list.
        return driver.process(front, spec).rows.map { row -> row.mapNotNull { it.article } }
    }

    private fun List<List<PositionedArticle>>.ids() = map { row -> row.map { it.articleItem.articleInfo.article.publisherId } }

    @Test
    fun evaluatesOperatorsNamesAndCalls() {
        // The result is read as a Number and compared as a Double, so an Int or a Double result of
        // 3 both pass.
        assertEquals(3.0, (eval("""{"operator":"+","lhs":1,"rhs":2}""") as Number).toDouble(), 0.0)
        // 7 / 2 gives 3.5, so division on whole-number operands is not truncated.
        assertEquals(3.5, (eval("""{"operator":"/","lhs":7,"rhs":2}""") as Number).toDouble(), 0.0)
        // self.x is looked up through the nested map: self gives {x: 3}, 3 > 2 is true, so "if"
        // returns its second argument.
        assertEquals("big", eval("""{"call":"if","args":[{"operator":">","lhs":{"name":"self.x"},"rhs":2},"big","small"]}""", mapOf("self" to mapOf("x" to 3))))
        // The unbound name does not raise an error; ?? falls through to the right-hand side.
        assertEquals("fallback", eval("""{"operator":"??","lhs":{"name":"missing"},"rhs":"fallback"}"""))
        // 1 == 1.0 holds, so equality compares numbers by value across Int and Double.
        assertEquals(true, eval("""{"operator":"&&","lhs":true,"rhs":{"operator":"==","lhs":1,"rhs":1.0}}"""))
        // A type error is reported, not turned into a value.
        assertTrue(runCatching { eval("""{"operator":"-","lhs":"a","rhs":1}""") }.exceptionOrNull() is EvaluationError)
    }

    @Test
    fun screenWidthChoosesColumnsAndPlacesArticles() {
        // Narrow: no columns; every article starts a row and the featured one spans the width.
        val narrow = layout(360.0)
        assertEquals(listOf(listOf("a1"), listOf("a2"), listOf("a3"), listOf("a4")), narrow.ids())
        assertEquals(360.0, narrow[0][0].positionedItem.frame.width, 0.5)
        // Wide: two 280-point columns with 16-point sides and separator; the small articles share
        // a row, the featured one spans both columns.
        val wide = layout(800.0)
        // a1 and a4 take a row each, while a2 and a3 share the middle row.
        assertEquals(listOf(listOf("a1"), listOf("a2", "a3"), listOf("a4")), wide.ids())
        val (a2, a3) = wide[1].map { it.positionedItem.frame }
        assertEquals(a2.y, a3.y, 0.5)
        assertEquals(16.0, a2.x, 0.5)
        // a3 starts at the 16-point side plus the 280-point column plus the 16-point separator,
        // which is 312.
        assertEquals(16.0 + 280 + 16, a3.x, 0.5)
        // The featured article spans both columns plus the separator: 280 + 280 + 16 = 576.
        assertEquals(2 * 280.0 + 16, wide[0][0].positionedItem.frame.width, 0.5)
    }

    @Test
    fun flowRowTakesAChildWiderThanTheRow() {
        // Tags 60, 150 and 60 points wide in a 100-point flow: each starts a row, the wide one too.
        val json = JsonParser.parseString(server.template("news/n3k_layout.json")).asJsonObject
        // The spec's articleLayouts are replaced by one unconditional layout, so every article
        // draws only a forEach of rectangles, each 10 points high and as wide as its source value.
        json.add("articleLayouts", JsonParser.parseString("""[{"conditional": true, "content": {"columnSpan": 0, "bindings": [], "squeezeOrder": [],
            "content": {"content": [{"type": "forEach", "source": [60, 150, 60], "childLayout": "flowHorizontal", "width": 100,
            "content": {"content": [{"type": "rectangle", "width": {"name": "foreachItem"}, "height": 10}]}}]}}}]"""))
        val tagSpec = gson.fromJson(json, LayoutSpecification::class.java)
        // On a thread of its own, so a layout that never ends fails the test.
        val rows = Executors.newSingleThreadExecutor().submit(Callable { layout(360.0, spec = tagSpec) }).get(60, TimeUnit.SECONDS)
        // single() also asserts that the article holds exactly the one flow child.
        val flow = rows[0][0].positionedItem.children.single()
        // 60 + 150 and 150 + 60 both exceed the 100-point flow, so each rectangle wraps below the
        // last, at y = 0, 10 and 20.
        assertEquals(listOf(0.0, 10.0, 20.0), flow.children.map { it.frame.y })
    }

    @Test
    fun includeIfDateFormatAndSavedArticlesDecideTheItems() {
        // At width 800 the flattened rows start a1, a2, a3. Destructuring takes those three
        // children lists and leaves a4 out.
        val (a1, a2, a3) = layout(800.0, saved = setOf("a2")).flatten().map { it.positionedItem.children }
        // This returns null when no child has the node id, which is how an excluded kicker shows
        // up.
        fun List<PositionedItem>.item(id: String) = firstOrNull { it.nodeId == id }?.displayItem
        // The kicker is included only where the article has one.
        assertEquals("Harbour", (a1.item("kicker") as DisplayItem.Text).spannableString.toString())
        assertEquals(null, a2.item("kicker"))
        // A date-only article takes the date-only branch of the "short" format.
        assertEquals("1.12.2024", (a2.item("date") as DisplayItem.Text).spannableString.toString())
        // The save toggle shows the saved state through its colour.
        fun saveColor(items: List<PositionedItem>) = ((items.item("save") as DisplayItem.Rectangle).background as DisplayItem.Rectangle.Background.Color).color
        assertNotEquals(saveColor(a2), saveColor(a3))
        // With nothing saved, the second flattened article is a2, and its colour matches a3's. So
        // the difference above comes from the saved state alone.
        assertEquals(saveColor(a3), saveColor(layout(800.0).flatten()[1].positionedItem.children))
    }
}
