/*
 * Turns feed items (articles, titles and banner ads) into sized display trees by walking each
 * item's layout spec and evaluating its expressions against a layered namespace. displayItems
 * picks a layout per item, then displayItem builds a per-item namespace whose self map carries
 * services and earlier items' names, evaluates the column span, and recurses through stylingItem
 * and the per-node builders. Each builder pushes log context, calls a throwing variant, and turns
 * any exception into a warning and a null, so a bad node drops only itself. Built nodes with an id
 * are written back into the namespace so later expressions can refer to them.
 */
package fi.selbenix.maggio.library.n3k

import android.annotation.SuppressLint
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.n3k.ChildLayout
import fi.selbenix.common.appconfig.n3k.Color
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ContainerContentNode
import fi.selbenix.common.appconfig.n3k.DataNode
import fi.selbenix.common.appconfig.n3k.ElementPadding
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FlowAlignment
import fi.selbenix.common.appconfig.n3k.ForEachNode
import fi.selbenix.common.appconfig.n3k.FragmentNode
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.ItemLayout
import fi.selbenix.common.appconfig.n3k.LayoutNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ParsedGradient
import fi.selbenix.common.appconfig.n3k.ParsedPadding
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TappableNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.TextNodeJoin
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.VideoNode
import fi.selbenix.common.unsafeCast
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.ArticleImageMetadata
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.styles.CustomClickableSpan
import fi.selbenix.maggio.library.ui.view.styles.CustomTypefaceSpan
import fi.selbenix.maggio.library.util.LocaleContext
import java.net.URL
import java.text.NumberFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Merges the singular and plural tap target fields into one list. When both are set, the plural
 * list wins after a warning, and when neither is set the list is empty.
 */
private fun TappableNode.collectTargets(): List<ExpressionTreeNode> {
    if (tapTarget != null && tapTargets != null) {
        Log.warn("Node $this has both tapTarget and tapTargets specified")
    }
    return tapTargets ?: (tapTarget?.let { listOf(it) } ?: emptyList())
}

/**
 * A missing includeIf always includes the node; otherwise the conditional's result decides.
 */
private fun ExpressionTreeNode?.evaluateIncludeIf(log: StylingLog, evaluationContext: EvaluationContext): Boolean =
    if (this == null) {
        true
    } else {
        try {
            evaluateConditional(this, evaluationContext)
        } catch (e: Exception) {
            log.warn("Error evaluating includeIf", e, mapOf("conditional" to this))
            // The error is logged and the node is treated as excluded.
            false
        }
    }

/**
 * Counts a date as date-only when its hour, minute and second are all zero in the default Calendar
 * time zone. Milliseconds are not checked, so 00:00:00.500 still counts.
 */
private val Date.isDateOnly: Boolean get() {
    val instance = Calendar.getInstance()
    instance.setTime(this)
    val hour = instance.get(Calendar.HOUR_OF_DAY)
    val minute = instance.get(Calendar.MINUTE)
    val second = instance.get(Calendar.SECOND)
    return hour == 0 && minute == 0 && second == 0
}

/**
 * Builders use this to publish the space they were given (availableWidth, availableHeight) into
 * self, so that node expressions can read it. The map is cast as is, with no check on its key
 * type.
 */
private fun <NS> modifySelf(ns: NS, fn: (MutableMap<String, Any?>) -> Unit) where NS : EvaluationNamespaceWritable {
    val maybeSelf = ns.get("self")
    if (maybeSelf !is MutableMap<*, *>) {
        // `self` is not a mutable map, so there is nothing to modify.
        return
    }
    fn(maybeSelf.unsafeCast())
}

/**
 * Holds the services every builder reads. rounder snaps each computed size the same way, and
 * constantNamespace is the bottom layer of every per-item namespace.
 */
class SizeCalculator(
    val analytics: Analytics,
    val articleDateFormatter: NewsArticleDateFormatting,
    val assetAccess: AssetAccess,
    val dateFormatters: DateFormatters,
    val fonts: Fonts,
    val layoutSelector: LayoutSelector,
    val layoutSpec: LayoutSpecification,
    val log: StylingLog,
    val rounder: (Double) -> Double,
    val savedArticles: SavedArticles,
    val scaler: ValueScaler,
    val screenLayouter: ScreenLayouter,
    val sdkIntegrations: SDKIntegrations,
    val sharedState: SharedState,
    val typefaceMetrics: TypefaceMetrics,
    val viewInfo: ViewInfo,
    val constantNamespace: EvaluationNamespace,
) {

    companion object {

        /**
         * Derives the collaborators that are not passed in: fonts from the spec's font families, a
         * LayoutSelector, the standard names wrapped as the constant namespace, and the rounder
         * from the screen layouter.
         */
        fun make(
            analytics: Analytics,
            articleDateFormatter: NewsArticleDateFormatting,
            assetAccess: AssetAccess,
            dateFormatters: DateFormatters,
            functionEnvironment: FunctionEnvironment,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            scaler: ValueScaler,
            screenLayouter: ScreenLayouter,
            sharedState: SharedState,
            typefaceMetrics: TypefaceMetrics,
            viewInfo: ViewInfo,
            savedArticles: SavedArticles,
            sdkIntegrations: SDKIntegrations,
        ): SizeCalculator {

            val fonts = Fonts(
                families = layoutSpec.fonts
            )

            // The base context starts with an empty namespace. The selector only uses copies of it
            // with its own namespace substituted.
            val context = DefaultContext(
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                fonts = fonts,
                scaler = scaler,
                namespace = EmptyNamespace,
                typefaceMetrics = typefaceMetrics
            )

            // The selector gets a context factory, so layout conditions are evaluated with the
            // same assets, fonts, scaler and metrics as item content.
            val layoutSelector = LayoutSelector(
                layoutSpec,
                log,
                { namespace: EvaluationNamespace -> context.copy(namespace = namespace) },
                screenLayouter
            )

            // The section background color is passed along and becomes the sectionBackgroundColor
            // name when it is not null.
            val standardNames = makeStandardNames(
                assetAccess,
                dateFormatters,
                fonts,
                functionEnvironment,
                log,
                layoutSpec,
                scaler,
                screenLayouter,
                typefaceMetrics,
                screenLayouter.backgroundColor
            )

            // One rounder serves every forceAsRounded and padding rounding below, so all sizes
            // snap alike.
            val rounder = screenLayouter.makeRounder()

            val constantNamespace = MapNamespace(standardNames)

            return SizeCalculator(
                analytics = analytics,
                articleDateFormatter = articleDateFormatter,
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                fonts = fonts,
                layoutSelector = layoutSelector,
                layoutSpec = layoutSpec,
                log = log,
                rounder = rounder,
                savedArticles = savedArticles,
                scaler = scaler,
                screenLayouter = screenLayouter,
                sdkIntegrations = sdkIntegrations,
                sharedState = sharedState,
                typefaceMetrics = typefaceMetrics,
                viewInfo = viewInfo,
                constantNamespace = constantNamespace,
            )
        }
    }

    /**
     * Pairs the built item with the item's non-null local names (self plus every node registered
     * by id). displayItems passes these to later items as previous.
     */
    data class SizingResult(val item: SizedItem, val names: Map<String, Any>)

    /**
     * Stack of reusable contexts. inContextWithNamespace borrows the last one and pushes it back
     * afterwards, so nested builders each hold a different context.
     */
    private var evaluationContexts = mutableListOf<MutableNamespaceContext>()

    private val localeContext: LocaleContext = Provider.static.localeContext

    /**
     * Whole numbers with locale grouping: for example, 1234567 prints as 1,234,567 under an
     * English locale. Used for Long source values, and for Int values when no format is given.
     */
    private val numberFormatter: NumberFormat =
        NumberFormat.getInstance(localeContext.locale).apply {
            maximumFractionDigits = 0
            isGroupingUsed = true
        }

    /**
     * Sizes one top-level item. It pushes log context naming the item, builds the self map,
     * evaluates the column span, asks the screen layouter for that span's width, and builds the
     * root styling node. It returns null, dropping the item, when the span or the root node cannot
     * be produced.
     */
    private fun displayItem(
        layoutModifiers: StylingLayoutModifiers,
        itemInfo: ItemInfo,
        itemLayout: ItemLayout,
        previousItemsAttrs: List<Map<String, Any>>
    ): SizingResult? {

        return when (itemInfo) {

            is ItemInfo.Article -> {

                log.addContext(
                    mapOf(
                        "title" to (itemInfo.info.article.title ?: "(no title)"),
                        "id" to NewsArticleIdentification(itemInfo.info.article)
                    )
                )

                try {

                    // self is the item's only local name at first. Builders later add
                    // availableWidth and availableHeight to it and register node ids next to it in
                    // the namespace.
                    val self = mapOf<String, Any>(
                        "analytics" to analytics,
                        "article" to EvaluationNamespaceArticleWrapper(itemInfo.info.article),
                        "articleInfo" to itemInfo.info,
                        "root" to screenLayouter,
                        "assetPackImages" to EvaluationNamespaceAssetImageLoader(
                            assetAccess = assetAccess,
                            valueScaler = scaler
                        ),
                        "previous" to EvaluationNamespaceCollectionWrapper(previousItemsAttrs),
                        "savedArticles" to savedArticles,
                        "sdkIntegrations" to sdkIntegrations,
                        "sharedState" to sharedState,
                    )

                    // Constants sit underneath, so a local name shadows any constant of the same
                    // name.
                    val initialNamespace = SplitNamespace(constantNamespace, mapOf("self" to self))

                    // The span must be known before any node is built, because it fixes the width.
                    // A null span drops the item after layoutColumnSpan's warning.
                    val columnSpan = layoutColumnSpan(
                        itemLayout = itemLayout,
                        namespace = initialNamespace
                    ) ?: return null

                    val availableWidth = screenLayouter.availableWidth(columnCount = columnSpan)

                    // Only articles get a forced height, looked up by the article's original
                    // index. Titles and banner ads pass null and size freely.
                    val item = stylingItem(
                        node = itemLayout.content,
                        itemInfo = itemInfo,
                        availableHeight = null,
                        availableWidth = availableWidth,
                        fixedHeight = layoutModifiers.forcedHeight(index = itemInfo.info.article.originalIndex),
                        columnSpan = columnSpan,
                        layoutModifiers = layoutModifiers,
                        namespace = initialNamespace,
                    ) ?: return null

                    // allLocalValues leaves out names whose value is null, so those are not passed
                    // on to later items.
                    return SizingResult(
                        item = SizedItem.Article(
                            ArticleItem(
                                articleInfo = itemInfo.info,
                                displayItem = item
                            )
                        ),
                        names = initialNamespace.allLocalValues,
                    )

                } finally {
                    // Runs on the early null returns too, so every pushed log context is popped.
                    log.popContext()
                }
            }

            is ItemInfo.Title -> {

                log.addContext(
                    mapOf(
                        "title" to itemInfo.info.title,
                        "type" to itemInfo.info.type
                    )
                )

                try {

                    val self = mapOf<String, Any>(
                        "analytics" to analytics,
                        "titleInfo" to itemInfo.info,
                        "root" to screenLayouter,
                        "assetPackImages" to EvaluationNamespaceAssetImageLoader(
                            assetAccess = assetAccess,
                            valueScaler = scaler
                        ),
                        "previous" to previousItemsAttrs,
                        "savedArticles" to savedArticles,
                        "sdkIntegrations" to sdkIntegrations,
                        "sharedState" to sharedState,
                    )

                    val initialNamespace = SplitNamespace(constantNamespace, mapOf("self" to self))

                    val columnSpan = layoutColumnSpan(
                        itemLayout = itemLayout,
                        namespace = initialNamespace
                    ) ?: return null

                    val availableWidth = screenLayouter.availableWidth(columnCount = columnSpan)

                    val item = stylingItem(
                        node = itemLayout.content,
                        itemInfo = itemInfo,
                        availableHeight = null,
                        availableWidth = availableWidth,
                        fixedHeight = null,
                        columnSpan = columnSpan,
                        layoutModifiers = layoutModifiers,
                        namespace = initialNamespace,
                    ) ?: return null

                    return SizingResult(
                        item = SizedItem.Title(
                            TitleItem(
                                titleInfo = itemInfo.info,
                                displayItem = item
                            )
                        ),
                        names = initialNamespace.allLocalValues,
                    )

                } finally {
                    log.popContext()
                }
            }

            is ItemInfo.BannerAd -> {

                // Banner ads push no log context, so they need no try/finally. Their self has no
                // article or asset image entries.
                val self = mapOf<String, Any>(
                    "analytics" to analytics,
                    "root" to screenLayouter,
                    "previous" to previousItemsAttrs,
                    "savedArticles" to savedArticles,
                    "sdkIntegrations" to sdkIntegrations,
                    "sharedState" to sharedState,
                )

                val initialNamespace = SplitNamespace(constantNamespace, mapOf("self" to self))

                val columnSpan = layoutColumnSpan(
                    itemLayout = itemLayout,
                    namespace = initialNamespace
                ) ?: return null

                val availableWidth = screenLayouter.availableWidth(columnCount = columnSpan)

                val item = stylingItem(
                    node = itemLayout.content,
                    itemInfo = itemInfo,
                    availableHeight = null,
                    availableWidth = availableWidth,
                    fixedHeight = null,
                    columnSpan = columnSpan,
                    layoutModifiers = layoutModifiers,
                    namespace = initialNamespace,
                ) ?: return null

                return SizingResult(
                    item = SizedItem.BannerAd(
                        BannerAdItem(
                            bannerAdInfo = itemInfo.info,
                            displayItem = item
                        )
                    ),
                    names = initialNamespace.allLocalValues,
                )
            }
        }
    }

    /**
     * Resolves a layout for every item first, skipping ignored ones and warning on missing ones.
     * It then sizes the remaining items in order, so each can read the names of every earlier item
     * that sized successfully.
     */
    fun displayItems(
        itemInfos: List<ItemInfo>,
        layoutModifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty
    ): List<SizedItem> {

        // Layout selection sees only the constant namespace, not any per-item self.
        val itemPairs = itemInfos
            .mapNotNull { info ->

                return@mapNotNull when (val layout = layoutSelector.layout(itemInfo = info, namespace = constantNamespace)) {

                    is SelectedLayout.Layout -> Pair(info, layout.itemLayout)

                    is SelectedLayout.Ignore -> null

                    is SelectedLayout.NotFound -> {

                        when (info) {

                            is ItemInfo.Article -> {
                                log.warn(
                                    "Couldn't find layout for article",
                                    null,
                                    mapOf(
                                        "title" to (info.info.article.title ?: "(no title)"),
                                        "id" to NewsArticleIdentification(info.info.article)
                                    )
                                )
                            }

                            is ItemInfo.Title -> {
                                log.warn(
                                    "Couldn't find layout for title",
                                    null,
                                    mapOf("title" to info.info.title)
                                )
                            }

                            is ItemInfo.BannerAd -> {
                                log.warn(
                                    "Couldn't find layout for banner ad",
                                    null,
                                    mapOf("id" to info.info.bannerAd.id)
                                )
                            }
                        }

                        // Null removes the item from the pairs, so it is never sized.
                        null
                    }

                }
            }

        // The same list is passed to each item and grows only after that item finishes, so at
        // sizing time it holds exactly the earlier successful items.
        val previousItemsAttributes = mutableListOf<Map<String, Any>>()
        val result = mutableListOf<SizedItem>()

        // The early return skips only this item; neither previous nor the result grows for it.
        itemPairs.forEach { (itemInfo, itemLayout) ->

            val sizingResult = displayItem(
                layoutModifiers = layoutModifiers,
                itemInfo = itemInfo,
                itemLayout = itemLayout,
                previousItemsAttrs = previousItemsAttributes
            ) ?: return@forEach

            // Articles additionally expose the article itself to the following items
            val attrs: Map<String, Any> = when (itemInfo) {
                is ItemInfo.Article -> {
                    // The names are copied so the article can be added without changing the sizing
                    // result's map. The raw NewsArticle is stored, not the wrapper used in self.
                    val articleAttrs = sizingResult.names.toMutableMap()
                    articleAttrs["article"] = itemInfo.info.article
                    articleAttrs
                }
                else -> sizingResult.names
            }

            previousItemsAttributes.add(attrs)

            result.add(sizingResult.item)

        }

        return result
    }

    /**
     * Dispatches one layout node to its builder and normalizes the result to a list. Single-node
     * builders give zero or one entry, containers splice their children in, and a spacer always
     * gives one Spacer.
     */
    private fun displayItem(
        node: LayoutNode,
        itemInfo: ItemInfo,
        availableHeight: Double?,
        availableWidth: Double,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): List<DisplayItem> {

        return when (node) {

            is LayoutNode.StylingContent -> stylingItem(
                node = node.node,
                itemInfo = itemInfo,
                availableHeight = availableHeight,
                availableWidth = availableWidth,
                fixedHeight = null,
                columnSpan = columnSpan,
                layoutModifiers = layoutModifiers,
                namespace = namespace,
            ) ?.let { listOf(it) } ?: listOf()

            is LayoutNode.Text -> textItem(
                node = node.node,
                itemInfo = itemInfo,
                availableHeight = availableHeight,
                availableWidth = availableWidth,
                namespace = namespace,
            ) ?.let { listOf(it) } ?: listOf()

            is LayoutNode.Image -> imageItem(
                node = node.node,
                itemInfo =  itemInfo,
                availableHeight = availableHeight,
                availableWidth = availableWidth,
                layoutModifiers = layoutModifiers,
                namespace = namespace,
            ) ?.let { listOf(it) } ?: listOf()

            is LayoutNode.ContainerContent -> containerItem(
                node = node.node,
                itemInfo = itemInfo,
                availableHeight = availableHeight,
                availableWidth = availableWidth,
                columnSpan = columnSpan,
                layoutModifiers = layoutModifiers,
                namespace = namespace,
            )

            is LayoutNode.ForEach -> forEachItem(
                node = node.node,
                itemInfo = itemInfo,
                availableWidth = availableWidth,
                columnSpan = columnSpan,
                layoutModifiers = layoutModifiers,
                namespace = namespace,
            ) ?.let { listOf(it) } ?: listOf()

            is LayoutNode.Rectangle -> rectangleItem(
                node = node.node,
                availableWidth = availableWidth,
                namespace = namespace,
            ) ?.let { listOf(it) } ?: listOf()

            is LayoutNode.Video -> videoItem(
                node = node.node,
                availableHeight = availableHeight,
                availableWidth = availableWidth,
                namespace = namespace,
            ) ?.let { listOf(it) } ?: listOf()

            is LayoutNode.Fragment -> fragmentItem(
                node = node.node,
                itemInfo = itemInfo,
                availableHeight = availableHeight,
                availableWidth = availableWidth,
                columnSpan = columnSpan,
                layoutModifiers = layoutModifiers,
                namespace = namespace,
            ) ?.let { listOf(it) } ?: listOf()

            LayoutNode.Spacer -> listOf(element = DisplayItem.Spacer)
        }
    }

    /**
     * A container adds no display item of its own. Its children join the parent's list with the
     * same width, height and namespace.
     */
    private fun containerItem(
        node: ContainerContentNode,
        itemInfo: ItemInfo,
        availableHeight: Double?,
        availableWidth: Double,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): List<DisplayItem> {

        return node.content.flatMap { child ->
            displayItem(
                node = child,
                itemInfo = itemInfo,
                availableHeight = availableHeight,
                availableWidth = availableWidth,
                columnSpan = columnSpan,
                layoutModifiers = layoutModifiers,
                namespace = namespace,
            )
        }
    }

    /**
     * Unlike other colors, a missing or unconvertible gradient color throws InvalidColorException
     * instead of falling back to clear.
     */
    private fun displayGradient(
        gradient: ParsedGradient,
        namespace: SplitNamespace,
    ): DisplayGradient {

        val displayGradientColors = gradient.colors.map { gradientColor ->

            val value = namespace.value(gradientColor.color) ?: throw InvalidColorException(value = gradientColor)

            color(value) ?: throw InvalidColorException(value = value)
        }

        return DisplayGradient(
            startPoint = LayoutPoint.fromGradientPoint(point = gradient.startPoint),
            endPoint = LayoutPoint.fromGradientPoint(point = gradient.endPoint),
            type = DisplayGradientType.fromGradientKind(kind = gradient.kind),
            colors = displayGradientColors,
            locations = gradient.colors.map { it.position }
        )
    }

    /**
     * Accepts the color forms that expressions can produce. An Int or a spec Color serves as both
     * the light and the dark variant, and any other value is logged and gives null, so callers
     * fall back.
     */
    private fun color(evaluationResult: Any): DisplayColorVariants? {

        return when (evaluationResult) {

            is DisplayColorVariants -> evaluationResult

            is Int -> DisplayColorVariants(evaluationResult, evaluationResult)

            is ColorVariants -> DisplayColorVariants.specColors(evaluationResult)

            is Color -> DisplayColorVariants(evaluationResult.asColorInt, evaluationResult.asColorInt)

            else -> {
                log.warn("Can't convert a value to a color", null, mapOf("value" to evaluationResult))
                null
            }
        }
    }

    /**
     * Resolves each side on its own through padding(). Single puts one value on all sides, and
     * directional puts one value on the horizontal sides and one on the vertical sides.
     */
    private fun edgeInsets(padding: ElementPadding, namespace: EvaluationNamespace): EdgeInsets {

        return when (padding) {

            is ElementPadding.Single -> {

                val value = padding(
                    padding = padding.padding,
                    namespace = namespace
                )

                EdgeInsets.uniform(
                    value = value
                )
            }
            is ElementPadding.Directional -> {

                val valueH = padding(
                    padding = padding.horizontal,
                    namespace = namespace
                )

                val valueV = padding(
                    padding = padding.vertical,
                    namespace = namespace
                )

                EdgeInsets.directional(
                    horizontal = valueH,
                    vertical = valueV
                )
            }
            is ElementPadding.AllSides -> {

                val top = padding(
                    padding = padding.top,
                    namespace = namespace
                )

                val right = padding(
                    padding = padding.right,
                    namespace = namespace
                )

                val bottom = padding(
                    padding = padding.bottom,
                    namespace = namespace
                )

                val left = padding(
                    padding = padding.left,
                    namespace = namespace
                )

                EdgeInsets(
                    top = top,
                    left = left,
                    bottom = bottom,
                    right = right,
                )
            }
        }
    }

    /**
     * Builds one video fallback image from a data node. The source may be a URL, a URL string or a
     * Drawable; any other value, or a string that does not parse as a URL, drops this fallback.
     */
    private fun fallbackImageItem(
        node: DataNode,
        namespace: SplitNamespace
    ): DisplayItem.FallbackImage? {

        return inContextWithNamespace(namespace) { evaluationContext ->

            if (node !is DataNode.FallbackImage) {
                log.warn("Wrong data type processing fallback image data node")
                return@inContextWithNamespace null
            }

            val value = node.fallbackImage.source.evaluate(
                context = evaluationContext
            )

            val imageContent = when (value) {
                is URL -> {
                    DisplayItem.FallbackImage.ImageContent.URL(
                        url = value
                    )
                }
                is String -> {
                    try {
                        val url = URL(value)
                        DisplayItem.FallbackImage.ImageContent.URL(
                            url = url
                        )
                    }
                    catch (ex: Exception) {
                        log.warn("No source image found for fallback image")
                        return@inContextWithNamespace null
                    }
                }
                is Drawable -> {
                    DisplayItem.FallbackImage.ImageContent.Image(
                        image = value
                    )
                }
                else -> {
                    log.warn("No source image found for fallback image")
                    return@inContextWithNamespace null
                }
            }

            // A blurhash of a non-string type becomes null, but an exception from evaluating it
            // propagates out of optionalEvaluate.
            val blurhash = optionalEvaluate(
                expression = node.fallbackImage.blurhash,
                node = node,
                field = "blurhash",
                namespace = namespace
            ) as? String

            DisplayItem.FallbackImage(
                content = imageContent,
                blurhash = blurhash,
            )

        }
    }

    private fun forEachItem(
        node: ForEachNode,
        itemInfo:
        ItemInfo,
        availableWidth: Double,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {

        // The context is pushed before the try, so the pop in finally always has a matching push.
        log.addContextKey("forEach.source", node.source)

        try {

            return throwingForEachItem(
                node = node,
                itemInfo = itemInfo,
                availableWidth = availableWidth,
                columnSpan = columnSpan,
                layoutModifiers = layoutModifiers,
                namespace = namespace
            )

        } catch (ex: Exception) {
            log.warn("Error processing foreach node", ex)
            return null
        } finally {
            log.popContext()
        }

    }

    /**
     * Always passes isDateOnly false, unlike formatText, so a midnight time is formatted as a
     * time. Any failure is logged and gives null.
     */
    private fun formatDate(date: Date, format: String, namespace: EvaluationNamespace): String? {

        return try {

            dateFormatters.formatDate(
                date = date,
                isDateOnly = false,
                format = format,
                context = makeEvaluationContext(namespace = namespace)
            )

        } catch (ex: Throwable) {
            log.warn(
                message = "Failed to format date",
                throwable = ex,
                map = mapOf("formatReference" to format)
            )
            null
        }
    }

    /**
     * Formats an article's date. When the updated date formats to different text, both are
     * combined through the localized placeholder string. A missing article date gives an empty
     * string, while an empty or failed primary format gives null.
     */
    private fun formatText(article: NewsArticle, format: String, namespace: EvaluationNamespace): String? {

        // This reserved format name skips the spec formatters and the updated-date handling
        // entirely.
        if (format == "builtin.newsDateFormat") {
            return articleDateFormatter.formatDate(article)
        }

        // An empty string, not null, so the caller shows empty text instead of dropping the node.
        val date = article.date ?: return ""

        var formatted: CharSequence = ""

        val context = makeEvaluationContext(namespace)

        val formattedString: String = try {
            dateFormatters.formatDate(
                date = date,
                isDateOnly = date.isDateOnly,
                format = format,
                context = context
            )
        } catch (ex: Throwable) {
            log.warn("Error formatting date", ex)
            ""
        }

        // Also reached when the formatter threw, because the catch above yields an empty string.
        // The caller treats null as a failure and drops the text.
        if (formattedString.isEmpty()) {
            return null
        }

        try {
            val updated = article.updatedDate

            if (updated != null) {
                // The updated date is formatted with extra names, so the format can tell it is
                // rendering an update and can read the original date.
                val updatedNamespace = SplitNamespace(
                    namespace, mapOf(
                        "isUpdateDate" to true,
                        "articleDate" to date
                    )
                )

                val formattedUpdated = dateFormatters.formatDate(
                    date = updated,
                    isDateOnly = updated.isDateOnly,
                    format = format,
                    context = makeEvaluationContext(updatedNamespace)
                )

                if (formattedUpdated != null) {
                    formatted = formattedUpdated
                }
            }

        } catch (ex: Throwable) {
            log.warn("Error formatting updated date", ex)
        }

        // If the updated text is empty or equal to the primary text A, only A is shown. Otherwise
        // A and the updated text B go into the placeholder.
        if (formatted.isEmpty() || formatted == formattedString) {
            return formattedString
        }

        // The placeholder receives the primary text first and the updated text second.
        return localeContext.getString(
            id = R.string.ui_article_news_updated_data_placeholder,
            formattedString,
            formatted
        )
    }

    private fun fragmentItem(
        node: FragmentNode,
        itemInfo: ItemInfo,
        availableHeight: Double?,
        availableWidth: Double,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {

        // Same push-in-front, pop-in-finally pattern as the other node wrappers.
        log.addContextKey("fragment.source", node.source)

        try {

            return throwingFragmentItem(
                node = node,
                itemInfo = itemInfo,
                availableHeight = availableHeight,
                availableWidth = availableWidth,
                columnSpan = columnSpan,
                layoutModifiers = layoutModifiers,
                namespace = namespace
            )

        } catch (ex: Exception) {
            log.warn("Error processing fragment node", ex)
            return null
        } finally {
            log.popContext()
        }

    }

    private fun imageItem(
        node: ImageNode,
        itemInfo: ItemInfo,
        availableHeight: Double?,
        availableWidth: Double,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Image? {

        // Pushes the image id, source and node, so warnings raised anywhere in the throwing
        // builder carry them.
        log.addContext(
            mapOf(
                "image.id" to (node.id ?: "(no id)"),
                "image.source" to node.source,
                "node" to node
            )
        )

        try {

            return throwingImageItem(
                node = node,
                itemInfo = itemInfo,
                availableHeight = availableHeight,
                availableWidth = availableWidth,
                layoutModifiers = layoutModifiers,
                namespace = namespace
            )

        } catch (ex: Exception) {
            log.warn("Error processing image node", ex)
            return null
        } finally {
            log.popContext()
        }

    }

    /**
     * Borrows a pooled context, or makes a new one, points it at the namespace and runs the
     * closure. It then clears the namespace and returns the context to the pool. The cleanup sits
     * in also, so it is skipped if the closure throws and that context is not reused. Labelled
     * returns inside the closure end only the closure, so the cleanup still runs.
     */
    private fun <T> inContextWithNamespace(
        namespace: EvaluationNamespace,
        closure: (context: EvaluationContext) -> T
    ): T {

        // Reuse a pooled context if one is available; it is returned to the pool after use
        val evaluationContext = evaluationContexts.removeLastOrNull()?.let { context ->
            context.namespace = namespace
            context
        } ?: makeMutableNamespaceContext(namespace = namespace)

        return closure(evaluationContext).also {
            evaluationContext.namespace = EmptyNamespace
            evaluationContexts.add(evaluationContext)
        }
    }

    /**
     * Renders a list by running the join's text nodes on each element with joinValue set in the
     * namespace, with a styled separator between elements. A missing source, a non-list source, a
     * missing separator or an unusable separator gives null.
     */
    private fun joinedText(
        join: TextNodeJoin,
        style: DisplayTextStyle,
        namespace: SplitNamespace
    ): SpannableString? {

        val context = makeEvaluationContext(namespace)

        val source = join.source.evaluate(context)
        if (source == null) {
            log.warn("No source value found for text join")
            return null
        }

        val sourceList = source as? List<*>
        if (sourceList == null) {
            log.warn("Text join source must be an array, was $source")
            return null
        }

        val separator = join.separator.evaluate(context)
        if (separator == null) {
            log.warn("No separator value found for text join")
            return null
        }

        val spannableString = SpannableStringBuilder("")

        sourceList.forEachIndexed { index, joinValue ->

            if (index > 0) {
                // The separator is rebuilt for each gap. Because forEachIndexed is inline, this
                // return leaves joinedText, so one unusable separator discards the whole joined
                // text.
                spannableString.append(joinedTextMakeSeparatorSpannableString(separator, style, this) ?: return null)
            }

            namespace["joinValue"] = joinValue
            // Log context is pushed only for non-null values, and the pop below is guarded the
            // same way to keep them paired.
            joinValue?.let { log.addContext(mapOf("joinValue" to it, "joinValue.type" to it::class.java)) }

            try {
                join.each.forEachIndexed { _, node ->

                    log.addContext(mapOf("join.node.source" to node.source.toString()))

                    try {
                        // Nodes that yield no string are skipped rather than ending the join.
                        spannableString(node, context, namespace, style)?.let {
                            spannableString.append(it)
                        }
                    } finally {
                        log.popContext()
                    }
                }
            } finally {
                joinValue?.let {
                    log.popContext()
                }
            }

        }

        return SpannableString(spannableString)
    }

    /**
     * A SpannableString separator is used as is. A plain string gets the same alignment, typeface,
     * size and color spans that spannableString puts on node text, over its whole length.
     */
    private fun joinedTextMakeSeparatorSpannableString(
        separator: Any,
        style: DisplayTextStyle,
        sizeCalculator: SizeCalculator
    ): SpannableString? {

        if (separator is SpannableString) {
            return separator
        }

        if (separator is String) {

            val result = SpannableString(separator)

            result.setSpan(
                AlignmentSpan.Standard(style.alignment.layoutAlignment),
                0,
                result.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            result.setSpan(
                CustomTypefaceSpan(style.font.fontDescriptor.typeface),
                0,
                result.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            result.setSpan(
                AbsoluteSizeSpan(sizeCalculator.scaler.scaleTextSizeToPixels(style.font.fontDescriptor.size).toInt()),
                0,
                result.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // Any mode other than LIGHT uses the dark variant.
            val color = if (sizeCalculator.viewInfo.colorMode == ColorMode.LIGHT) {
                style.color.light
            } else {
                style.color.dark
            }

            result.setSpan(
                ForegroundColorSpan(color),
                0,
                result.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            return result
        }

        sizeCalculator.log.warn("Text join separator must be a string or an attributed string, was $separator")

        return null
    }

    /**
     * Evaluates the layout's columnSpan as a number and rounds it to the nearest Int: 1.5 gives 2
     * and 2.4 gives 2. A null, non-numeric or throwing expression gives null, which drops the
     * item.
     */
    private fun layoutColumnSpan(
        itemLayout: ItemLayout,
        namespace: EvaluationNamespace
    ): Int? {

        log.addContextKey("expression", itemLayout.content.columnSpan)

        return try {

            val context = makeEvaluationContext(
                namespace = namespace
            )

            val value = itemLayout.content.columnSpan.evaluate(context = context)

            if (value == null) {

                log.warn("Null value for columnSpan")

                return null
            }

            val columnSpan = asDouble(value)

            if (columnSpan == null) {

                log.warn("Could not cast column span value to double", null, mapOf("value" to value))

                return null
            }

            columnSpan.roundToInt()

        } catch (ex: Exception) {

            log.warn("Error evaluating columnSpan", ex)

            null

        } finally {

            log.popContext()

        }
    }

    /**
     * Makes a fresh DefaultContext on each call instead of using the pool. Used by helpers that
     * evaluate outside inContextWithNamespace.
     */
    private fun makeEvaluationContext(
        namespace: EvaluationNamespace
    ): EvaluationContext {

        return DefaultContext(
            assetAccess = assetAccess,
            dateFormatters = dateFormatters,
            fonts = fonts,
            scaler = scaler,
            namespace = namespace,
            typefaceMetrics = typefaceMetrics
        )
    }

    private fun makeMutableNamespaceContext(
        namespace: EvaluationNamespace
    ): MutableNamespaceContext {

        return MutableNamespaceContext(
            assetAccess = assetAccess,
            dateFormatters = dateFormatters,
            fonts = fonts,
            scaler = scaler,
            namespace = namespace,
            typefaceMetrics = typefaceMetrics
        )
    }

    /**
     * A null expression gives null. Failures, including non-Exception throwables, are logged with
     * node, field and expression and then rethrown, so the calling builder's wrapper decides
     * whether the node is dropped.
     */
    private fun <Node : Any> optionalEvaluate(
        expression: ExpressionTreeNode?,
        node: Node,
        field: String,
        namespace: EvaluationNamespace
    ): Any? {

        if (expression != null) {
            return try {
                expression.evaluate(
                    context = makeEvaluationContext(
                        namespace = namespace
                    )
                )
            } catch (ex: Throwable) {
                log.warn(
                    "Evaluation error",
                    throwable = ex,
                    map = mapOf(
                        "node" to node,
                        "field" to field,
                        "expression" to expression
                    )
                )
                throw ex
            }
        }

        return null
    }

    /**
     * Literal values are scaled with their unit. Expression results are converted with
     * forceAsDouble and are not scaled, and a null result becomes 0 with a warning.
     */
    private fun padding(
        padding: ParsedPadding,
        namespace: EvaluationNamespace
    ): Double {

        return when (padding) {

            is ParsedPadding.Value -> {

                scaler.scale(
                    value = padding.amount,
                    unit = padding.unit
                )

            }

            is ParsedPadding.Expression -> {

                val value = padding.expr.evaluate(
                    context = makeEvaluationContext(
                        namespace = namespace
                    )
                )

                if (value == null) {

                    log.warn(
                        message = "Nil value for padding expression, returning 0",
                        throwable = null,
                        map = mapOf("expression" to padding.expr)
                    )

                    return 0.0
                }

                forceAsDouble(evaluationResult = value)
            }
        }
    }

    private fun rectangleItem(
        node: RectangleNode,
        availableWidth: Double,
        namespace: SplitNamespace
    ): DisplayItem.Rectangle? {

        // Pushes the rectangle id, so failures inside the throwing builder are reported under it.
        log.addContextKey("rectangle.id", node.id ?: "(no id)")

        return try {

            throwingRectangleItem(
                node = node,
                availableWidth = availableWidth,
                namespace = namespace
            )

        } catch (ex: Exception) {
            log.warn("Error processing rectangle node")
            null
        } finally {
            log.popContext()
        }

    }

    /**
     * For fields that must have a value. The expression's own requireEvaluate decides what counts
     * as missing, and any failure is logged with node and field and rethrown.
     */
    private fun <Node : Any> requireEvaluate(
        expression: ExpressionTreeNode,
        node: Node,
        field: String,
        namespace: EvaluationNamespace
    ): Any {

        return try {
            expression.requireEvaluate(
                context = makeEvaluationContext(namespace = namespace),
            )
        } catch (ex: Exception) {
            log.warn(
                "Evaluation error",
                throwable = ex,
                map = mapOf(
                    "node" to node,
                    "field" to field,
                    "expression" to expression
                )
            )
            throw ex
        }
    }

    /**
     * Builds styled text for a node with a source. It resolves a style, evaluates the source,
     * formats it as text, then puts alignment, typeface, size, color and an optional link span
     * over the whole text. It returns null when there is no source, no style or no usable text.
     */
    private fun spannableString(
        node: TextNode,
        context: EvaluationContext,
        namespace: SplitNamespace,
        style0: DisplayTextStyle?
    ): SpannableString? {

        // A node with no source yields null at once. joinedText relies on this to skip such nodes.
        val source = node.source ?: return null

        // Try to get a text style from the context

        val value = node.textStyle.evaluate(context)
        // A null style value returns null here even when style0 is given, so style0 is a fallback
        // only for values of other types.
        if (value == null) {
            log.warn(
                message = "No text style found",
                throwable = null,
                map = mapOf("expression" to node.textStyle)
            )
            return null
        }

        // A style from the expression wins; the passed-in style is used only if the expression gives none

        val style: DisplayTextStyle = (value as? EvaluationNamespaceTextStyleWrapper)?.textStyle
            ?: (value as? TextStyle)?.let { rawTextStyle ->
                DisplayTextStyle.make(
                    specTextStyle = rawTextStyle,
                    log = log,
                    typefaceMetrics = typefaceMetrics,
                    context = context
                )
            }
            ?: value as? DisplayTextStyle
            ?: style0
            ?: run {
                log.warn(
                    message = "No text style found",
                    throwable = null,
                    map = mapOf("expression" to node.textStyle)
                )
                return null
            }

        // Evaluate the content

        val sourceValue = source.evaluate(context)

        val format = node.format

        // With a format, only dates, article wrappers and Longs are accepted, so an Int plus a
        // format falls to the unsupported-type warning. Without a format, Long and Int are grouped
        // and strings pass through; any other value gives null.
        val text: String = if (format != null) {
            // Expect the value to be a date, article or number
            val formatted: String? = when (sourceValue) {
                is Date -> formatDate(
                    date = sourceValue,
                    format = format,
                    namespace = namespace
                )
                    ?: run {
                        this.log.warn(
                            "Failed to format date",
                            null,
                            mapOf(
                                "date" to sourceValue,
                                "format" to format
                            )
                        )
                        return null
                    }
                is EvaluationNamespaceArticleWrapper -> formatText(
                    article = sourceValue.article,
                    format = format,
                    namespace = namespace
                )
                    ?: run {
                        this.log.warn(
                            "Failed to format text",
                            null,
                            mapOf(
                                "article" to sourceValue.article,
                                "format" to format
                            )
                        )
                        return null
                    }
                is Long -> numberFormatter.format(sourceValue)
                else -> null
            }
            // Not ready to handle that type of value here
            formatted ?: run {
                this.log.warn(
                    "Unsupported format source value type",
                    null,
                    mapOf(
                        "sourceValue" to (sourceValue ?: "(null)")
                    )
                )
                return null
            }
        } else {
            (sourceValue as? Long)?.let { numberFormatter.format(it) }
                ?: (sourceValue as? Int)?.let { numberFormatter.format(it) }
                ?: (sourceValue as? String)
                ?: return null
        }

        val attributes = SpannableStringBuilder(text)

        attributes.setSpan(
            AlignmentSpan.Standard(style.alignment.layoutAlignment),
            0,
            text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        attributes.setSpan(
            CustomTypefaceSpan(style.font.fontDescriptor.typeface),
            0,
            text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // The pixel size is truncated: a scaled 14.7 becomes a 14 px span.
        attributes.setSpan(
            AbsoluteSizeSpan(this.scaler.scaleTextSizeToPixels(style.font.fontDescriptor.size).toInt()),
            0,
            text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val color = if (this.viewInfo.colorMode == ColorMode.LIGHT) {
            style.color.light
        } else {
            style.color.dark
        }

        attributes.setSpan(
            ForegroundColorSpan(color),
            0,
            text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // The link is evaluated with the passed context. Only a string result adds a clickable
        // span; any other result is ignored without a warning.
        node.link?.also { link ->

            link.evaluate(
                context = context
            ).let { linkValue ->

                (linkValue as? String)?.let { link ->

                    attributes.setSpan(
                        CustomClickableSpan(link),
                        0,
                        text.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                }

            }
        }
        return SpannableString(attributes)
    }

    /**
     * Only the article root passes a non-null fixedHeight. An exception anywhere in the node drops
     * just this node and its subtree.
     */
    private fun stylingItem(
        node: StylingContentNode,
        itemInfo: ItemInfo,
        availableHeight: Double?,
        availableWidth: Double,
        fixedHeight: Double?,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {

        log.addContextKey("content.id", node.id ?: "(no id)")

        return try {
            throwingStylingItem(
                node = node,
                itemInfo = itemInfo,
                availableHeight = availableHeight,
                availableWidth = availableWidth,
                fixedHeight = fixedHeight,
                columnSpan = columnSpan,
                layoutModifiers = layoutModifiers,
                namespace = namespace,
            )

        } catch (ex: Exception) {
            log.warn("Error processing styling node", ex)
            null
        } finally {
            log.popContext()
        }

    }

    private fun textItem(
        node: TextNode,
        itemInfo: ItemInfo,
        availableHeight: Double?,
        availableWidth: Double,
        namespace: SplitNamespace
    ): DisplayItem.Text? {

        // A missing source is logged as an empty string, since join and concatenate nodes have
        // none.
        log.addContext(
            mapOf(
                "text.id" to (node.id ?: "(no id)"),
                "text.source" to (node.source ?: "")
            )
        )

        return try {
            throwingTextItem(
                node = node,
                itemInfo = itemInfo,
                availableHeight = availableHeight,
                availableWidth = availableWidth,
                namespace = namespace
            )
        } catch (ex: Exception) {
            log.warn("Error processing text", ex, mapOf("node" to node))
            null
        } finally {
            log.popContext()
        }

    }

    /**
     * Evaluates a list source and builds one vertical wrapper per element, holding the node's
     * children built with foreachIndex, foreachItem and foreachCount bound. All wrappers then go
     * into one styling item with the node's child layout. Children get no available height, and a
     * non-list source drops the node.
     */
    private fun throwingForEachItem(
        node: ForEachNode,
        itemInfo: ItemInfo,
        availableWidth: Double,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace
    ): DisplayItem.Styling? {

        return inContextWithNamespace(namespace) { evaluationContext ->

            fun forceAsRounded(value: Any): Double = rounder(forceAsDouble(value))

            val includedInLayout = node.includeIf.evaluateIncludeIf(
                log = log,
                evaluationContext = evaluationContext
            )

            if (!includedInLayout) {
                return@inContextWithNamespace null
            }

            val source = node.source.evaluate(
                context = evaluationContext
            )

            if (source !is List<*>) {
                log.warn(
                    message = "ForEach source was not a list",
                    throwable = null,
                    map = mapOf("sourceValue" to (source ?: "(null)"))
                )
                return@inContextWithNamespace null
            }

            // Articles pass their list layout style to every generated wrapper; other items pass
            // null.
            val layoutStyle = (itemInfo as? ItemInfo.Article)
                ?.info
                ?.article
                ?.listLayoutStyleType

            val childItems = ArrayList<DisplayItem>()

            source.forEachIndexed { index, value ->

                val subNamespace = mapOf(
                    "foreachIndex" to index,
                    "foreachItem" to value,
                    "foreachCount" to source.size
                )

                // Each element runs over a new, empty layer on top of the parent namespace, with
                // its foreach names supplied through Bindings.
                val result: DisplayItem.Styling? = Bindings.makeWithNames(subNamespace, evaluationContext)
                    .run(SplitNamespace(namespace, emptyMap())) { bindingsNamespace ->

                        val childNodes = node.content.content.flatMap { child ->
                            displayItem(
                                node = child,
                                itemInfo = itemInfo,
                                availableHeight = null,
                                availableWidth = availableWidth,
                                columnSpan = columnSpan,
                                layoutModifiers = layoutModifiers,
                                namespace = bindingsNamespace,
                            )
                        }

                        // Per-element wrappers are plain vertical stacks: clear background, zero
                        // padding, no size, and no tap targets or sticky settings.
                        DisplayItem.Styling(
                            null,
                            DisplayColorVariants.clear,
                            emptyList(),
                            null,
                            null,
                            DisplayItem.Styling.ChildLayout.LinearVertical,
                            0.0,
                            childNodes,
                            columnSpan,
                            null,
                            null,
                            null,
                            layoutStyle,
                            null,
                            null,
                            EdgeInsets.zero,
                            null,
                            false,
                            null,
                            null,
                            squeezeOrder = emptyList(),
                            sticky = null,
                            tapTargets = emptyList(),
                            width = null,
                            x = null,
                            y = null,
                        )
                    }

                if (result != null) {
                    childItems.add(result)
                }
            }

            val childLayout = node.childLayout
            // A missing childLayout means vertical stacking.
            val displayChildLayout = if (childLayout == null) {
                DisplayItem.Styling.ChildLayout.LinearVertical
            } else when (childLayout) {
                ChildLayout.LINEAR_VERTICAL -> {
                    DisplayItem.Styling.ChildLayout.LinearVertical
                }
                ChildLayout.FLOW_HORIZONTAL -> {
                    // Flow layout without a width only warns; the item is still built.
                    if (node.width == null) {
                        log.warn(
                            message = "No width specified for foreach node with flowHorizontal childLayout"
                        )
                    }

                    // Only centered flow alignment is used
                    val flowAlignment = node.flowAlignment
                    val alignment = if (flowAlignment == null) {
                        FlowAlignment.CENTER
                    } else when (flowAlignment) {
                        FlowAlignment.CENTER -> flowAlignment
                        else -> FlowAlignment.CENTER
                    }

                    DisplayItem.Styling.ChildLayout.FlowHorizontal(
                        alignment
                    )
                }
            }

            // Width is evaluated against the outer namespace, not a per-element one, and then
            // rounded. Without it the item carries no explicit width.
            val width = node.width?.let { width ->
                optionalEvaluate(width, node, "width", namespace)?.let { forceAsRounded(it) }
            }

            DisplayItem.Styling(
                null,
                DisplayColorVariants.clear,
                emptyList(),
                null,
                null,
                displayChildLayout,
                0.0,
                childItems,
                columnSpan,
                null,
                null,
                null,
                layoutStyle,
                null,
                null,
                EdgeInsets.zero,
                null,
                false,
                null,
                null,
                squeezeOrder = emptyList(),
                sticky = null,
                tapTargets = emptyList(),
                width = width,
                x = null,
                y = null,
            )
        }
    }

    /**
     * Evaluates the fragment name, looks up the first fragment layout with that name, and builds
     * it as a styling node in the caller's namespace, so the fragment reads the caller's names and
     * registers ids into them.
     */
    private fun throwingFragmentItem(
        node: FragmentNode,
        itemInfo: ItemInfo,
        availableHeight: Double?,
        availableWidth: Double,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {

        return inContextWithNamespace(namespace) { evaluationContext ->

            val includedInLayout = node.includeIf.evaluateIncludeIf(
                log = log,
                evaluationContext = evaluationContext
            )

            if (!includedInLayout) {
                return@inContextWithNamespace null
            }

            val fragmentName = node.source.evaluate(
                context = evaluationContext
            )

            if (fragmentName !is String) {
                log.warn(
                    message = "Fragment source value was not string",
                    throwable = null,
                    map = mapOf("sourceValue" to (fragmentName ?: "(null)"))
                )
                return@inContextWithNamespace null
            }

            // Pushed only once the name is a string. The inner finally pops it, while fragmentItem
            // pops fragment.source separately.
            log.addContextKey("fragment.source.name", fragmentName)

            try {
                val loadedFragment = this.layoutSpec.fragmentLayouts.firstOrNull { fragment ->
                    fragment.name == fragmentName
                }
                if (loadedFragment == null) {
                    log.warn(
                        message = "No fragment with name found"
                    )
                    return@inContextWithNamespace null
                }

                // No forced height is passed, so a fragment never inherits one.
                stylingItem(
                    node = loadedFragment.content,
                    itemInfo = itemInfo,
                    availableHeight = availableHeight,
                    availableWidth = availableWidth,
                    fixedHeight = null,
                    columnSpan = columnSpan,
                    layoutModifiers = layoutModifiers,
                    namespace = namespace,
                )
            } finally {
                log.popContext()
            }

        }
    }

    /**
     * Chooses image content in a fixed order: a URL, then a URL string, then a Drawable, then a
     * drawable wrapper, then for articles an evaluated fallback. Width comes from the width
     * expression, else the drawable's scaled intrinsic width, else the available width. Height
     * comes from the height expression, else the drawable's aspect ratio, else the article's image
     * dimensions.
     */
    private fun throwingImageItem(
        node: ImageNode,
        itemInfo: ItemInfo,
        availableHeight: Double?,
        availableWidth: Double,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace
    ): DisplayItem.Image? {

        return inContextWithNamespace(namespace) { evaluationContext ->

            class ImageSelectionInfo(
                val imageContent: DisplayItem.Image.ImageContent,
                val isFallback: Boolean = false
            )

            fun forceAsRounded(value: Any): Double = rounder(forceAsDouble(value))

            fun imageSelectionWithDrawable(drawable: Drawable): ImageSelectionInfo {

                return ImageSelectionInfo(
                    imageContent = DisplayItem.Image.ImageContent.Image(
                        image = drawable
                    )
                )
            }

            fun imageSelectionWithUrl(url: URL): ImageSelectionInfo {

                return ImageSelectionInfo(
                    imageContent = DisplayItem.Image.ImageContent.URL(
                        url = url
                    ),
                    isFallback = false
                )
            }

            val includedInLayout = node.includeIf.evaluateIncludeIf(
                log = log,
                evaluationContext = evaluationContext
            )

            if (!includedInLayout) {
                return@inContextWithNamespace null
            }

            // Starts at the available width and is replaced below by an explicit or intrinsic
            // width.
            var scaledImageforWidth = availableWidth

            // Publishes the space this node was given, so its expressions can read
            // self.availableWidth and self.availableHeight. The height is written only when the
            // parent knows it.
            modifySelf(namespace) { self ->

                if (availableHeight != null) {
                    self["availableHeight"] = availableHeight
                }

                self["availableWidth"] = availableWidth
            }

            // An unconvertible color becomes null and later clear, without failing the image.
            val backgroundColor = node.backgroundColor?.let { backgroundColor ->
                backgroundColor.evaluate(context = evaluationContext)?.let { value ->
                    color(evaluationResult = value)
                }
            }

            val value: Any? = node.source.evaluate(context = evaluationContext)

            var imageSelection: ImageSelectionInfo? = (value as? URL)?.let { url ->
                imageSelectionWithUrl(url = url)
            }

            if (imageSelection == null) {
                // A string that is not a valid URL is not an error here. It falls through to the
                // drawable checks and then the fallback.
                val rawUrl = (value as? String)?.let {
                    try {
                        URL(it)
                    } catch (ex: Exception) {
                        null
                    }
                }
                if (rawUrl != null) {
                    imageSelection = imageSelectionWithUrl(url = rawUrl)
                }
            }

            if (imageSelection == null) {
                imageSelection = (value as? Drawable)?.let { drawable ->
                    imageSelectionWithDrawable(drawable = drawable)
                }
            }

            if (imageSelection == null) {
                imageSelection = (value as? EvaluationNamespaceDrawableWrapper)?.drawable?.let { drawable ->
                    imageSelectionWithDrawable(drawable = drawable)
                }
            }

            if (imageSelection == null) {
                val article = itemInfo as? ItemInfo.Article
                // Fallbacks are tried only for articles whose placeholder is not suppressed.
                // Titles, banner ads and suppressed placeholders end at the warning below.
                if (
                    article != null &&
                    !layoutModifiers.shouldOmitPlaceholder(index = article.info.article.originalIndex)
                ) {
                    val fallbackImage = optionalEvaluate(
                        expression = node.fallbackImage,
                        node = node,
                        field = "fallbackImage",
                        namespace = namespace
                    )
                    // Only drawable results are usable fallbacks. Any other result, including
                    // null, drops the image.
                    imageSelection = when (fallbackImage) {
                        is Drawable -> ImageSelectionInfo(
                            imageContent = DisplayItem.Image.ImageContent.Image(image = fallbackImage),
                            isFallback = true
                        )
                        is EvaluationNamespaceDrawableWrapper -> ImageSelectionInfo(
                            imageContent = DisplayItem.Image.ImageContent.Image(image = fallbackImage.drawable),
                            isFallback = true
                        )
                        else -> {
                            log.warn("No source or fallback image found for article")
                            return@inContextWithNamespace null
                        }
                    }
                }
            }

            val selection = imageSelection ?: run {
                log.warn("No source image found")
                return@inContextWithNamespace null
            }

            val imageContent = selection.imageContent

            val widthValue = optionalEvaluate(
                expression = node.width,
                node = node,
                field = "width",
                namespace = namespace
            )

            if (widthValue != null) {
                scaledImageforWidth = forceAsRounded(widthValue)
            } else {
                // A fallback never supplies its intrinsic width, so a placeholder takes the
                // available width rather than its own size.
                val width = if (!selection.isFallback) {
                    (imageContent as? DisplayItem.Image.ImageContent.Image)?.image?.let { image ->
                        scaler.scalePixels(image.intrinsicWidth.toDouble())
                    }
                } else {
                    null
                }

                if (width != null) {
                    scaledImageforWidth = width
                }
            }

            val heightValue = optionalEvaluate(
                expression = node.height,
                node = node,
                field = "height",
                namespace = namespace
            )

            val scaledImageHeight: Double = if (heightValue != null) {
                forceAsRounded(heightValue)
            } else {
                val image = (imageContent as? DisplayItem.Image.ImageContent.Image)?.image

                if (image != null) {
                    // Keeps the drawable's aspect ratio. If the scaled intrinsic size is 400x300
                    // and the frame is 200 wide, the scale is 0.5 and the height is 150 before
                    // rounding.
                    val scale = scaledImageforWidth / scaler.scalePixels(image.intrinsicWidth.toDouble())
                    rounder(scaler.scalePixels(image.intrinsicHeight.toDouble()) * scale)
                } else {
                    val article = (itemInfo as? ItemInfo.Article)?.info?.article

                    // Example: an article image of 1600x900 gives a ratio of 1600/900, so a
                    // 320-wide frame gets 320*900/1600 = 180. Dimensions that are zero or negative
                    // skip this step and drop the image.
                    val height = if (article != null && article.imageWidth > 0 && article.imageHeight > 0) {
                        val aspectRatio = article.imageWidth.toDouble() / article.imageHeight
                        rounder(scaledImageforWidth / aspectRatio)
                    } else {
                        null
                    }

                    height ?: run {
                        log.warn("Couldn't determine height for image", null)
                        return@inContextWithNamespace null
                    }
                }
            }

            // Checks that the height is a number, since the ratio above would produce NaN from a
            // division of 0 by 0.
            RAssert.assertWithoutBlock(!scaledImageHeight.isNaN())

            val metadata = optionalEvaluate(
                expression = node.metadata,
                node = node,
                field = "metadata",
                namespace = namespace
            ) as? ArticleImageMetadata

            // Insets are evaluated in this node's namespace and rounded with the shared rounder.
            val padding = node.padding?.let { padding ->
                edgeInsets(padding, namespace).rounded(rounder = rounder)
            }
                ?: EdgeInsets.zero

            val backgroundColorOrClear = backgroundColor ?: DisplayColorVariants.clear

            val imageFrame = Size(
                scaledImageforWidth, scaledImageHeight
            )

            // Tap targets that evaluate to null are dropped.
            val targets = node.collectTargets().mapNotNull { target ->
                target.evaluate(
                    context = evaluationContext
                )
            }

            val result = DisplayItem.Image(
                backgroundColorOrClear,
                imageContent,
                node.id,
                node.midY,
                metadata,
                node.mode,
                node.imageCrop,
                padding,
                node.positionSwitch,
                imageFrame,
                node.sizeParameters,
                targets,
                node.x,
                node.y
            )

            // Registering the result under its id lets later expressions in the same namespace
            // refer to this image.
            result.id?.let { id ->
                namespace[id] = result
            }

            result
        }
    }

    /**
     * Builds a rectangle whose background is the gradient when one is given, else a solid color
     * that defaults to clear. Width falls back to the available width, but height is always
     * evaluated with requireEvaluate, so a failure there drops the rectangle.
     */
    private fun throwingRectangleItem(
        node: RectangleNode,
        availableWidth: Double,
        namespace: SplitNamespace,
    ): DisplayItem.Rectangle? {

        // Unlike the other builders, self is updated before the context is borrowed and before
        // includeIf is checked, and no availableHeight is published.
        modifySelf(
            namespace
        ) { self ->
            self["availableWidth"] = availableWidth
        }

        return inContextWithNamespace(namespace) { evaluationContext ->

            fun forceAsRounded(value: Any): Double = rounder(forceAsDouble(value))

            val includedInLayout = node.includeIf.evaluateIncludeIf(
                log = this.log,
                evaluationContext = evaluationContext
            )

            if (!includedInLayout) {
                return@inContextWithNamespace null
            }

            val backgroundColor = node.backgroundColor?.let { backgroundColor ->
                val value: Any? =
                    backgroundColor.evaluate(context = evaluationContext)
                value?.let { color(evaluationResult = it) }
            }

            val displayGradient = node.gradient?.let { gradient ->
                displayGradient(gradient = gradient, namespace = namespace)
            }

            // A gradient takes precedence over backgroundColor when both are set.
            val background = displayGradient?.let(DisplayItem.Rectangle.Background::Gradient)
                ?: DisplayItem.Rectangle.Background.Color(color = backgroundColor ?: DisplayColorVariants.clear)

            // An explicit width is rounded; the available width fallback is used as passed.
            val scaledX = node.width?.let { width ->
                forceAsRounded(requireEvaluate(width, node, "width", namespace))
            } ?: availableWidth

            val scaledY = forceAsRounded(requireEvaluate(node.height, node, "height", namespace))

            val selfFrame = Size(
                width = scaledX, height = scaledY
            )

            val targets = node.collectTargets().mapNotNull { target ->
                target.evaluate(
                    context = evaluationContext
                )
            }

            val result = DisplayItem.Rectangle(
                background,
                node.id,
                node.midY,
                node.positionSwitch,
                selfFrame,
                targets,
                node.x,
                node.y,
            )

            result.id?.let { id ->
                namespace[id] = result
            }

            result
        }
    }

    /**
     * Builds a container. It evaluates includeIf, applies the node's bindings, then inside the
     * bound namespace resolves padding, size, colors, border, shadow, sticky and scroll settings,
     * and builds the children in the width left after padding. Fields read with requireEvaluate
     * (width, backgroundColor, cornerRadius, shadow parts and the sticky fields) throw on failure,
     * which drops the node through stylingItem.
     */
    private fun throwingStylingItem(
        node: StylingContentNode,
        itemInfo: ItemInfo,
        availableHeight: Double?,
        availableWidth: Double,
        fixedHeight: Double?,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {

        modifySelf(namespace) { self ->

            if (availableHeight != null) {
                self["availableHeight"] = availableHeight
            }

            self["availableWidth"] = availableWidth
        }

        return inContextWithNamespace(namespace) { evaluationContext ->

            fun forceAsRounded(value: Any): Double = rounder(forceAsDouble(value))

            val includedInLayout = node.includeIf.evaluateIncludeIf(
                log = log,
                evaluationContext = evaluationContext
            )

            if (!includedInLayout) {
                return@inContextWithNamespace null
            }

            // Bindings are set up with the outer context. Everything after this is evaluated
            // inside bindings.run, so the bound names are visible to it.
            val bindings = Bindings.tryWithSpecBindings(
                specBindings = node.bindings,
                log = log,
                evaluationContext = evaluationContext
            )

            // Declared outside bindings.run and filled inside it.
            val children = ArrayList<DisplayItem>()

            bindings.run(namespace) { bindingsNamespace ->

                val padding = node.padding?.let { padding ->
                    edgeInsets(padding, bindingsNamespace).rounded(rounder = rounder)
                }
                    ?: EdgeInsets.zero

                // A forced height wins over the height expression. The result also becomes the
                // children's available height.
                val rawHeight = fixedHeight ?: node.height?.let { height ->
                    optionalEvaluate(
                        expression = height,
                        node = node,
                        field = "height",
                        namespace = bindingsNamespace
                    )?.let { forceAsRounded(it) }
                }

                val specifiedWidth = node.width?.let { width ->
                    forceAsRounded(
                        requireEvaluate(
                            width,
                            node,
                            "width",
                            bindingsNamespace
                        )
                    )
                }

                // Children lay out in this width less padding.width: a width of 320 with a padding
                // width of 32 gives 288.
                val width = specifiedWidth ?: availableWidth

                // Once present, backgroundColor must evaluate, or it throws. A value that cannot
                // be converted still falls back to clear.
                val backgroundColor = node.backgroundColor?.let { backgroundColor ->
                    requireEvaluate(
                        expression = backgroundColor,
                        node = node,
                        field = "backgroundColor",
                        namespace = bindingsNamespace
                    )?.let { value ->
                        color(evaluationResult = value)
                    }
                }

                val scrollBackgroundColor = node.scrollBackgroundColor?.let { scrollBackgroundColor ->
                    optionalEvaluate(
                        expression = scrollBackgroundColor,
                        node = node,
                        field = "scrollBackgroundColor",
                        namespace = bindingsNamespace
                    )?.let { value ->
                        color(evaluationResult = value)
                    }
                }

                val borderColor = node.borderColor?.let { borderColor ->
                    optionalEvaluate(
                        expression = borderColor,
                        node = node,
                        field = "borderColor",
                        namespace = bindingsNamespace
                    )?.let { value ->
                        color(evaluationResult = value)
                    }
                }

                val borderWidth = node.borderWidth?.let { borderWidth ->
                    optionalEvaluate(
                        expression = borderWidth,
                        node = node,
                        field = "borderWidth",
                        namespace = bindingsNamespace
                    )?.let { value ->
                        forceAsRounded(value)
                    }
                }

                val borderRadius = node.cornerRadius?.let { cornerRadius ->
                    forceAsRounded(
                        requireEvaluate(
                            cornerRadius,
                            node,
                            "cornerRadius",
                            bindingsNamespace
                        )
                    )
                }

                // An unconvertible shadow color drops just the shadow. Radius and offsets are
                // evaluated only when the color is valid.
                val shadow = node.shadow?.let { shadow ->

                    val shadowColor = color(requireEvaluate(shadow.color, node, "shadow.color", bindingsNamespace))
                    if (shadowColor == null) {
                        null
                    } else {
                        val radius = forceAsRounded(
                            requireEvaluate(shadow.radius, node, "shadow.radius", bindingsNamespace)
                        )

                        val offsetX = forceAsRounded(
                            requireEvaluate(shadow.offsetX, node, "shadow.offsetX", bindingsNamespace)
                        )

                        val offsetY = forceAsRounded(
                            requireEvaluate(shadow.offsetY, node, "shadow.offsetY", bindingsNamespace)
                        )

                        val offset = Size(
                            width = offsetX,
                            height = offsetY
                        )

                        DisplayShadow(
                            color = shadowColor,
                            radius = radius,
                            offset = offset,
                        )
                    }

                }

                // Children inherit the bound namespace, so names bound here and ids registered by
                // earlier siblings are visible to them.
                for (child in node.content.content) {
                    children.addAll(
                        displayItem(
                            node = child,
                            itemInfo = itemInfo,
                            availableHeight = rawHeight,
                            availableWidth = width - padding.width,
                            columnSpan = columnSpan,
                            layoutModifiers = layoutModifiers,
                            namespace = bindingsNamespace,
                        )
                    )
                }

                val layoutStyle = (itemInfo as? ItemInfo.Article)
                    ?.info
                    ?.article
                    ?.listLayoutStyleType

                // Tap targets that evaluate to null are dropped, while a throwing one fails the
                // node.
                val tapTargets = node.collectTargets().mapNotNull { target ->
                    optionalEvaluate(target, node, "tapTarget", bindingsNamespace)
                }

                val stickyAnchor = node.anchor?.let { anchor ->
                    optionalEvaluate(anchor, node, "anchor", bindingsNamespace) as? String
                }

                // The slot is evaluated with top and bottom bound to the Slot values so the spec
                // can name them. Any other result is warned about and thrown.
                val sticky = node.sticky?.let { sticky ->

                    val slot = requireEvaluate(
                        sticky.slot,
                        node,
                        "sticky.slot",
                        SplitNamespace(bindingsNamespace, mapOf("top" to Sticky.Slot.TOP, "bottom" to Sticky.Slot.BOTTOM))
                    )

                    if (slot !is Sticky.Slot) {
                        log.warn("Couldn't convert slot expression return value to Slot: $slot")
                        throw badType(sticky.slot, Sticky.Slot::class, slot::class)
                    }

                    // reserveSpace defaults to false when absent, but must be a Boolean when
                    // given.
                    val reserveSpace = sticky.reserveSpace?.let { reserveSpace ->
                        val value = requireEvaluate(
                            reserveSpace,
                            node,
                            "sticky.reserveSpace",
                            bindingsNamespace,
                        )
                        if (value !is Boolean) {
                            log.warn("Couldn't convert reserveSpace expression return value to boolean: $value")
                            throw badType(reserveSpace, Boolean::class, value::class)
                        }
                        value
                    }

                    Sticky(slot, reserveSpace ?: false)
                }

                var horizontalScroll = false
                // A non-Boolean rowScrollEnabled only warns and leaves horizontal scrolling off;
                // the labelled return skips the warning on success.
                run {
                    node.rowScrollEnabled?.also { rowScrollEnabled ->
                        val value = this.optionalEvaluate(
                            expression = rowScrollEnabled,
                            node = node,
                            field = "rowScrollEnabled",
                            namespace = bindingsNamespace
                        )

                        val result = value as? Boolean

                        if (result != null) {
                            horizontalScroll = result
                            return@run
                        }

                        this.log.warn("Couldn't convert rowScrollEnabled to a boolean: $value")
                    }
                }

                val backgroundColorOrClear = backgroundColor ?: DisplayColorVariants.clear

                // Passes specifiedWidth, not the fallback width, so the item records a width only
                // when the spec gave one. The children still used the available width.
                DisplayItem.Styling(
                    stickyAnchor,
                    backgroundColorOrClear,
                    node.bindings,
                    borderColor,
                    borderWidth,
                    DisplayItem.Styling.ChildLayout.LinearVertical,
                    borderRadius ?: 0.0,
                    children,
                    columnSpan,
                    node.float,
                    rawHeight,
                    node.id,
                    layoutStyle,
                    node.maxY,
                    node.minHeight,
                    padding,
                    node.positionSwitch,
                    horizontalScroll,
                    scrollBackgroundColor,
                    shadow,
                    squeezeOrder = node.squeezeOrder,
                    sticky = sticky,
                    tapTargets = tapTargets,
                    width = specifiedWidth,
                    x = node.x,
                    y = node.y,
                )
            }
        }
    }

    /**
     * Resolves a style, then builds the text from the first present of source, join or
     * concatenate. It measures the text with a StaticLayout at the target pixel width and derives
     * the frame and the two baseline values from the layout and the font metrics.
     */
    @SuppressLint("WrongConstant")
    private fun throwingTextItem(
        node: TextNode,
        itemInfo: ItemInfo,
        availableHeight: Double?,
        availableWidth: Double,
        namespace: SplitNamespace
    ): DisplayItem.Text? {

        modifySelf(
            namespace
        ) { self ->

            if (availableHeight != null) {
                self["availableHeight"] = availableHeight
            }

            self["availableWidth"] = availableWidth
        }

        return inContextWithNamespace(namespace) { evaluationContext ->

            fun forceAsRounded(value: Any): Double = rounder(forceAsDouble(value))

            val includedInLayout = node.includeIf.evaluateIncludeIf(
                log = log,
                evaluationContext = evaluationContext
            )

            if (!includedInLayout) {
                return@inContextWithNamespace null
            }

            // Try to get a text style from the context

            val value = node.textStyle.evaluate(context = evaluationContext)
            if (value == null) {
                log.warn(
                    message = "No text style found",
                    throwable = null,
                    map = mapOf("expression" to node.textStyle)
                )
                return@inContextWithNamespace null
            }

            val textStyle = (value as? EvaluationNamespaceTextStyleWrapper)?.textStyle
                ?: (value as? TextStyle)?.let { textStyle ->
                    DisplayTextStyle.make(
                        specTextStyle = textStyle,
                        log = log,
                        typefaceMetrics = typefaceMetrics,
                        context = evaluationContext
                    )
                }
                ?: value as? DisplayTextStyle

            // An unrecognized style drops the text, since there is no passed-in style to fall back
            // on.
            if (textStyle == null) {
                log.warn(
                    "Text style expression resulted in unrecognized type",
                    null,
                    mapOf(
                        "expression" to node.textStyle,
                        "value" to value
                    )
                )
                return@inContextWithNamespace null
            }

            val padding = node.padding?.let { padding ->
                edgeInsets(padding, namespace).rounded(rounder = rounder)
            }
                ?: EdgeInsets.zero

            val spannableString: SpannableString?

            if (node.source != null) {
                // On this path spannableString resolves the style again from the node. textStyle
                // is still used here for measuring.
                spannableString = spannableString(
                    node = node,
                    context = evaluationContext,
                    namespace = namespace,
                    style0 = null
                )
            } else if (node.join != null) {
                spannableString = joinedText(
                    join = node.join!!,
                    style = textStyle,
                    namespace = namespace
                )
            } else if (node.concatenate != null) {
                val builder = SpannableStringBuilder("")
                // Each subnode goes through textItem, so failing or excluded subnodes are skipped.
                // Only their styled text is kept; their frames are discarded.
                node.concatenate!!.forEach { subnode ->
                    builder.append(
                        textItem(
                            node = subnode,
                            itemInfo = itemInfo,
                            availableHeight = availableHeight,
                            availableWidth = availableWidth,
                            namespace = namespace
                        )?.spannableString ?: return@forEach
                    )
                }
                spannableString = SpannableString(builder)
            } else {
                log.warn(
                    "No usable source, join or concatenate found on text node"
                )
                return@inContextWithNamespace null
            }

            if (spannableString == null) {
                log.warn("No text value found", null, mapOf("content" to node.content))
                return@inContextWithNamespace null
            }

            val backgroundColor = node.backgroundColor?.let { backgroundColor ->
                backgroundColor.evaluate(
                    context = evaluationContext
                )?.let { colorValue ->
                    color(evaluationResult = colorValue)
                }
            }

            // maxWidth is not reduced by padding, while the width below is.
            val specifiedMaxWidth = node.maxWidth?.let { maxWidth ->
                forceAsRounded(requireEvaluate(maxWidth, node, "maxWidth", namespace))
            }

            val specifiedWidth = node.width?.let { width ->
                width.evaluate(context = evaluationContext)
                    ?.let { forceAsRounded(it) }
            }?.minus(padding.width)

            // Extra line spacing is rounded in dp, then converted to pixels. The height multiplier
            // defaults to 1.0 and is not rounded.
            val lineSpacing = textStyle.lineSpacing?.let { lineSpacing ->
                lineSpacing.evaluate(context = evaluationContext)
                    ?.let { forceAsRounded(it) }
            }?.let { scaler.dpToPixels(it) } ?: 0.0

            val lineHeightMultiplier = textStyle.lineHeightMultiplier?.let { lineHeightMultiplier ->
                lineHeightMultiplier.evaluate(context = evaluationContext)
                    ?.let { forceAsDouble(it) }
            } ?: 1.0

            // Measuring width: explicit width less padding, else maxWidth, else the available
            // width floored minus the padding width ceiled. For example, 320.6 available with a
            // padding width of 15.2 gives 320 - 16 = 304.
            val widthIncludingPadding = specifiedWidth ?: specifiedMaxWidth ?: (floor(availableWidth) - ceil(padding.width))

            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)

            val fontSize = textStyle.font.fontDescriptor.size

            // Letter spacing is given to the paint relative to the font size
            val letterSpacing = textStyle.letterSpacing?.let { letterSpacing ->
                letterSpacing.evaluate(context = evaluationContext)
                    ?.let { scaler.dpToPixels(forceAsDouble(it)) }
            }?.let { it / fontSize } ?: 0.0

            // Example: 1.6 px of spacing at font size 16 gives 0.1.
            paint.letterSpacing = letterSpacing.toFloat()

            // StaticLayout works in pixels, so the dp width is converted and truncated to Int.
            val staticLayout = StaticLayout
                .Builder
                .obtain(spannableString, 0, spannableString.length, paint, scaler.dpToPixels(widthIncludingPadding).toInt())
                .setLineSpacing(lineSpacing.toFloat(), lineHeightMultiplier.toFloat())
                .setIncludePad(true)
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                .setMaxLines(Integer.MAX_VALUE)

            staticLayout.setJustificationMode(Layout.JUSTIFICATION_MODE_NONE)

            // Line spacing from fallback fonts can be set only from Android P.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                staticLayout.setUseLineSpacingFromFallbacks(true)
            }

            val layout = staticLayout.build()

            // Height is the explicit height if given. Otherwise it is the layout's pixel height,
            // scaled back and rounded, plus the style's extraHeight: a layout that scales to 30
            // with an extraHeight of 2 gives 32.
            val scaledHeight = (node.height?.let { height ->
                height.evaluate(context = evaluationContext)?.let { forceAsRounded(it) }
            } ?: ((textStyle.extraHeight?.let { extraHeight ->
                extraHeight.evaluate(context = evaluationContext)?.let { forceAsDouble(it) }
            } ?: 0.0) + rounder(scaler.scalePixels(layout.height.toDouble())).toDouble()))

            // Without a width, the desired unwrapped width plus one pixel is used, capped by the
            // layout width, so wrapped text reports at most the wrap width.
            val intrinsicContentWidth = specifiedWidth
                ?: scaler.scalePixels((Layout.getDesiredWidth(spannableString, paint) + 1).toDouble())

            val scaledInstrinsicWidth = min(intrinsicContentWidth, scaler.scalePixels(layout.width.toDouble()))
            val scaledWidth = rounder(scaledInstrinsicWidth).toDouble()

            val selfFrame = Size(
                width = scaledWidth, height = scaledHeight
            )

            val targets = node.collectTargets().mapNotNull { target ->
                target.evaluate(
                    context = evaluationContext
                )
            }

            // Among the trailing values, the ascent is given as a positive distance from the top
            // and the second is the frame height less the descent.
            val result = DisplayItem.Text(
                backgroundColor ?: DisplayColorVariants.clear,
                node.id,
                node.firstBaseline,
                textStyle.font.fontDescriptor,
                textStyle.color,
                letterSpacing,
                lineHeightMultiplier,
                lineSpacing,
                node.midY,
                padding,
                node.positionSwitch,
                selfFrame,
                targets,
                spannableString,
                -textStyle.font.metrics.ascent.toDouble(),
                scaledHeight - textStyle.font.metrics.descent,
                node.x,
                node.y
            )

            result.id?.let { id ->
                namespace[id] = result
            }

            result
        }
    }

    /**
     * Videos need a URL source and an explicit height, while width defaults to the available
     * width. Unlike images, includeIf is checked before self is updated, and loop is on only when
     * it evaluates to the Boolean true.
     */
    private fun throwingVideoItem(
        node: VideoNode,
        availableHeight: Double?,
        availableWidth: Double,
        namespace: SplitNamespace
    ): DisplayItem.Video? {

        return inContextWithNamespace(namespace) { evaluationContext ->

            fun forceAsRounded(value: Any): Double = rounder(forceAsDouble(value))

            val includedInLayout = node.includeIf.evaluateIncludeIf(
                log = log,
                evaluationContext = evaluationContext
            )

            if (!includedInLayout) {
                return@inContextWithNamespace null
            }

            modifySelf(namespace) { self ->

                if (availableHeight != null) {
                    self["availableHeight"] = availableHeight
                }

                self["availableWidth"] = availableWidth
            }

            val backgroundColor = node.backgroundColor?.let { backgroundColor ->
                backgroundColor.evaluate(
                    context = evaluationContext
                )?.let { value ->
                    color(evaluationResult = value)
                }
            }

            val value = node.source.evaluate(
                context = evaluationContext
            )

            // Accepts a URL or a string that parses as one. Anything else, including a malformed
            // string, drops the video.
            val url = (value as? URL) ?: (value as? String)?.let { string ->
                try {
                    URL(string)
                } catch (ex: Exception) {
                    null
                }
            } ?: run {
                log.warn("No source video found")
                return@inContextWithNamespace null
            }

            val source = DisplayItem.Video.VideoContent.URL(url = url)

            val scaledX = optionalEvaluate(node.width, node, "width", namespace)
                ?.let { forceAsRounded(it) } ?: availableWidth

            val scaledY = optionalEvaluate(node.height, node, "height", namespace)
                ?.let { forceAsRounded(it) }

            if (scaledY == null) {
                log.warn("Couldn't determine height for video", null)
                return@inContextWithNamespace null
            }

            RAssert.assertWithoutBlock(!scaledY.isNaN())

            val padding = node.padding?.let { padding ->
                edgeInsets(padding, namespace).rounded(rounder)
            }
                ?: EdgeInsets.zero

            // Fallback images that fail are dropped one by one. An absent list stays null rather
            // than empty.
            val fallbackImages = node.fallbackImages?.let { fallbackImages ->
                fallbackImages.mapNotNull { fallbackImage ->
                    fallbackImageItem(
                        node = fallbackImage,
                        namespace = namespace
                    )
                }
            }

            val loop = node.loop?.let { loop ->
                loop.evaluate(
                    context = evaluationContext
                )
            } as? Boolean ?: false

            val backgroundColorOrClear = backgroundColor ?: DisplayColorVariants.clear

            val video = DisplayItem.Video(
                backgroundColorOrClear,
                source,
                fallbackImages,
                node.id,
                loop,
                node.midY,
                padding,
                node.positionSwitch,
                Size(
                    scaledX, scaledY
                ),
                node.x,
                node.y,
            )

            video.id?.let { id ->
                namespace[id] = video
            }

            video
        }
    }

    private fun videoItem(
        node: VideoNode,
        availableHeight: Double?,
        availableWidth: Double,
        namespace: SplitNamespace
    ): DisplayItem.Video? {

        // Pushes the video id, so warnings from the throwing builder are reported under it.
        log.addContextKey("video.id", node.id ?: "(no id)")

        return try {

            throwingVideoItem(
                node = node,
                availableHeight = availableHeight,
                availableWidth = availableWidth,
                namespace = namespace
            )

        } catch (ex: Exception) {

            log.warn("Error processing video node", ex)

            null

        } finally {

            log.popContext()

        }

    }

}
