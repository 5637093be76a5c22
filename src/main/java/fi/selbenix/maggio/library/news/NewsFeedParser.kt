package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import fi.selbenix.maggio.library.`StandaloneApp$$ExternalSyntheticLambda27`
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import java.security.MessageDigest
import java.util.Date

/**
 * Parses section feeds (`{"section": …, "articles": [...]}`) and article documents. A feed item
 * with `"type": "banner_ad"` is a banner ad slot (its "id" names it); every other item is an
 * article, which also keeps all its JSON keys as rawValues.
 */
object NewsFeedParser {
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, DateTypeDeserializer())
        .registerTypeAdapterFactory(RawValuesAdapterFactory)
        .registerTypeAdapter(NewsItem::class.java, JsonDeserializer<NewsItem> { json, _, context ->
            val item = json.asJsonObject
            if (item.get("type")?.takeIf { it.isJsonPrimitive }?.asString == BANNER_AD_TYPE) {
                context.deserialize<NewsBannerAd>(json, NewsBannerAd::class.java)
            } else {
                context.deserialize<NewsArticle>(json, NewsArticle::class.java)
            }
        })
        .create()

    private const val BANNER_AD_TYPE = "banner_ad"

    /**
     * A null or empty input gives an empty feed. Articles without an index or publisher id get
     * one, and a feed without a contentHash gets the hash of its JSON.
     */
    fun parseNewsFeed(json: String?): NewsFeed {
        if (json.isNullOrBlank()) {
            return emptyFeed()
        }
        val feed = gson.fromJson(json, NewsFeed::class.java) ?: return emptyFeed()
        val items = feed.items ?: emptyList()
        addIndexesToArticles(items)
        addGeneratedPublisherIds(items, feed.contentHash ?: contentHash(json))
        return if (feed.contentHash == null) feed.copy(contentHash = contentHash(json)) else feed
    }

    fun emptyFeed(url: String? = null): NewsFeed = NewsFeed(url = url, items = emptyList())

    fun singleArticleGson(): Gson = gson

    /**
     * Hex of the SHA-1 of the JSON text.
     */
    private fun contentHash(json: String): String {
        val hexOfByte = `StandaloneApp$$ExternalSyntheticLambda27`(1)
        return MessageDigest.getInstance("SHA-1").digest(json.toByteArray())
            .joinToString("") { hexOfByte.invoke(it) as String }
    }

    @JvmStatic
    fun byteToHex(byte: Byte?): String = "%02x".format(byte)

    /**
     * Gives each article of a feed the JSON object's keys as rawValues, children included.
     */
    private object RawValuesAdapterFactory : TypeAdapterFactory {
        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            if (type.rawType != NewsArticle::class.java) {
                return null
            }
            val delegate = gson.getDelegateAdapter(this, type)
            val treeAdapter = gson.getAdapter(JsonElement::class.java)
            return object : TypeAdapter<T>() {
                override fun write(out: JsonWriter, value: T) = delegate.write(out, value)

                override fun read(reader: JsonReader): T? {
                    val tree = treeAdapter.read(reader)
                    val value = delegate.fromJsonTree(tree)
                    (value as? NewsArticle)?.rawValues = rawValues(tree)
                    return value
                }
            }
        }
    }
}

/**
 * The keys of an article document; JSON nulls are left out.
 */
fun parseArticleFields(json: String): Map<String, Any>? =
    try {
        rawValues(JsonParser.parseString(json))
    } catch (e: Exception) {
        null
    }

fun parseArticleBlock(json: String): NewsArticle =
    NewsFeedParser.singleArticleGson().fromJson(json, NewsArticle::class.java)

private fun rawValues(tree: JsonElement): Map<String, Any>? {
    if (!tree.isJsonObject) {
        return null
    }
    @Suppress("UNCHECKED_CAST")
    val map = Gson().fromJson(tree, Map::class.java) as Map<String, Any?>
    return map.filterValues { it != null }.mapValues { it.value!! }
}

/**
 * Articles without a publisher id get "<feed hash>-<n>", numbered in feed order.
 */
private fun addGeneratedPublisherIds(items: List<NewsItem>, feedHash: String) {
    var counter = 0
    addPublisherIdToArticles(items) { "$feedHash-${counter++}" }
}

/**
 * Items are numbered depth-first in pre-order, and only when some article in the tree lacks a feed
 * index. For [A, ad, B with child C], A=0, the ad takes 1, B=2 and C=3.
 */
internal fun addIndexesToArticles(rootArticles: List<NewsItem>) {
    if (allArticlesHaveOriginalIndexes(rootArticles)) {
        // If the feed has original indexes, there is no need to count them.
        return
    }

    // Starts at -1 so the first pre-increment yields 0.
    var index = -1

    fun addIndexes(articles: List<NewsItem>) {
        for (article in articles) {
            // The index advances for every item, articles or not.
            val currentIndex = ++index
            if (article !is NewsArticle) {
                continue
            }
            article.overriddenOriginalIndex = currentIndex
            article.children?.let {
                addIndexes(it)
            }
        }
    }

    addIndexes(rootArticles)
}

internal fun addPublisherIdToArticles(
    rootArticles: List<NewsItem>,
    publisherIdProvider: () -> String,
) {
    for (article in rootArticles) {
        if (article !is NewsArticle) {
            continue
        }
        // The provider is called once for each article without a feed publisher id. Children are
        // still visited when their parent already has one.
        if (article.feedPublisherId == null) {
            article.overriddenPublisherId = publisherIdProvider()
        }

        article.children?.let {
            addPublisherIdToArticles(it, publisherIdProvider)
        }
    }
}

/**
 * An empty list counts as fully indexed. Non-article items and their children are not checked.
 */
private fun allArticlesHaveOriginalIndexes(articles: List<NewsItem>): Boolean {
    for (article in articles) {
        if (article !is NewsArticle) {
            continue
        }

        if (article.feedOriginalIndex == null) {
            return false
        }

        article.children?.let {
            if (!allArticlesHaveOriginalIndexes(it)) {
                return false
            }
        }
    }

    return true
}
