/*
 * Turns column-assigned items into rows of positioned frames by evaluating layout expressions. The
 * public position walks the items with stickies first. For each item it builds a namespace of
 * shared standard names plus a per-item self map and the item's id'd nodes, moves a cursor across
 * columns and rows, and wraps the result as a ListPositionedItem. The private position dispatches
 * on node kind: leaf nodes take x and y from their own expressions, then from the first matching
 * position switch, then from the default origin. Styling nodes lay out their children recursively
 * with wrapping, squeezing and spacer stretching. Positioned nodes with ids are written back into
 * the namespace.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

/**
 * Collects all display items that have ids into the map, keyed by id.
 */
internal fun DisplayItem.addDisplayItems(map: MutableMap<String, Any>) {
    // Only Styling recurses into children, and Spacer adds nothing. When two nodes share an id,
    // the one visited later replaces the earlier entry. The map is the per-item namespace, so the
    // nodes become reachable by id from expressions.
    when (this) {
        is DisplayItem.Image -> {
            id?.let { nodeId -> map[nodeId] = this }
        }
        is DisplayItem.Rectangle -> {
            id?.let { nodeId -> map[nodeId] = this }
        }
        is DisplayItem.Styling -> {
            id?.let { nodeId -> map[nodeId] = this }
            children.forEach {
                it.addDisplayItems(map)
            }
        }
        is DisplayItem.Text -> {
            id?.let { nodeId -> map[nodeId] = this }
        }
        is DisplayItem.Spacer -> {}
        is DisplayItem.Video -> {
            id?.let { nodeId -> map[nodeId] = this }
        }
    }
}

/**
 * Writes size, default position and translate values into the "self" map, so expressions evaluated
 * for this node can read self.width, self.defaultX and the rest; absoluteDefaultOffset is the
 * ancestors' accumulated offset.
 */
private fun <NS : EvaluationNamespaceWritable> NS.addToSelf(size: Size, offset: LayoutPoint, absoluteDefaultOffset: LayoutPoint) {
    modifySelf { self ->
        self["height"] = size.height
        self["width"] = size.width
        self["defaultX"] = offset.x
        self["defaultY"] = offset.y
        self["translateX"] = makeTranslateX(absoluteDefaultOffset)
        self["translateY"] = makeTranslateY(absoluteDefaultOffset)
    }
}

/**
 * Does nothing when "self" is absent or is not a MutableMapNamespace; otherwise it edits that
 * namespace's values map directly.
 */
private fun <NS : EvaluationNamespaceWritable> NS.modifySelf(modify: (MutableMap<String, Any>) -> Unit) {
    val self = this["self"] as? MutableMapNamespace ?: return
    modify(self.values)
}

/**
 * Orders the sticky items before the non-sticky ones, keeping their relative order.
 */
internal fun List<ColumnPositionedItem>.pickStickiesFirst(): List<ColumnPositionedItem> {
    // groupBy keeps encounter order inside each group, e.g. [A, S1, B, S2] becomes [S1, S2, A, B].
    val itemsByStickiness = groupBy { if (it.sticky != null) "stickies" else "normal" }
    val stickies = itemsByStickiness["stickies"] ?: emptyList()
    val normal = itemsByStickiness["normal"] ?: emptyList()
    return stickies + normal
}

/**
 * The search is pre-order: a node is checked before its children, and the first match wins.
 * Because == is used, a null nodeId matches squeezable nodes whose nodeId is also null.
 */
internal fun squeezableItem(nodeId: String?, items: List<PositionedItem>): PositionedItem? {
    for (item in items) {
        if (item.isSqueezable && item.nodeId == nodeId) return item

        // Depth-first search through the children.
        val child = squeezableItem(nodeId, item.children)
        if (child != null) return child
    }
    return null
}

/**
 * makeContext turns a namespace into the context that expression trees are evaluated in, and every
 * *Calculate helper passes the evaluated value through rounder. The remaining collaborators reach
 * expressions through the standard names or through each item's self namespace.
 */
class PlacementCalculator(
    val analytics: Analytics,
    val assetAccess: AssetAccess,
    val dateFormatters: DateFormatters,
    val functionEnvironment: FunctionEnvironment,
    val layoutSpec: LayoutSpecification,
    val log: StylingLog,
    val makeContext: (EvaluationNamespace) -> EvaluationContext,
    val rounder: (Double) -> Double,
    val scaler: ValueScaler,
    val screenLayouter: ScreenLayouter,
    val sdkIntegrations: SDKIntegrations,
    val sharedState: SharedState,
    val typefaceMetrics: TypefaceMetrics
) {
    /**
     * Returns the rows plus at most one sticky item. A sticky item never enters rows, and a bottom
     * sticky that reserves space also adds a trailing empty row of its height.
     */
    fun position(items: List<ColumnPositionedItem>): PlacementOutput {
        // This point is the layout cursor: x is reset for every item from its column or carousel
        // neighbour, while y only moves when a new row starts.
        var y = screenLayouter.origin.toMutablePoint()
        val rows: MutableList<MutableList<ListPositionedItem>> = mutableListOf()
        // Holds the bottom edges of everything placed in the current row. A new row starts at
        // their maximum, e.g. bottoms [120, 180] make the next row start at y = 180.
        var rowBottoms: MutableList<Double> = mutableListOf()

        val fonts = Fonts.make(layoutSpec)
        val backgroundColor = screenLayouter.backgroundColor

        // Built once per call and shared by every item; each item's own names are layered beside
        // these.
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
            backgroundColor
        )

        // Receives a snapshot of each item's names after the item is handled, and is exposed to
        // later items as "previous". Article items see it through
        // EvaluationNamespaceCollectionWrapper, while Title and BannerAd items get the raw list.
        var previousRendered = mutableListOf<Map<String, Any>>()
        // Holds the first sticky item of any slot, not just bottom ones; later stickies are
        // dropped.
        var stickyBottomItem: ListPositionedItem? = null
        // Set only by a bottom-slot sticky that reserves space. After the loop it becomes the
        // height of a trailing empty row.
        var stickyReserveSpace = 0.0
        // Stickies therefore reach the positioning code, and previousRendered, before any normal
        // item.
        for (item in items.pickStickiesFirst()) {
            // alias only labels the log context; myNamesToAdd becomes the item's writable
            // namespace, holding "self" and, after addDisplayItems, every id'd node.
            val (alias, myNamesToAdd) = when (val aItem = item.item) {
                is SizedItem.Article -> {
                    val title = aItem.item.articleInfo.article.title ?: "(no title)"
                    Pair(
                        mapOf(
                            "title" to title,
                            "id" to aItem.item.articleId
                        ),
                        mutableMapOf<String, Any>(
                            "self" to MutableMapNamespace(
                                mutableMapOf(
                                    "analytics" to analytics,
                                    "root" to screenLayouter,
                                    "article" to EvaluationNamespaceArticleWrapper(aItem.item.articleInfo.article),
                                    "articleInfo" to aItem.item.articleInfo,
                                    "assetPackImages" to EvaluationNamespaceAssetImageLoader(
                                        assetAccess,
                                        scaler
                                    ),
                                    "previous" to EvaluationNamespaceCollectionWrapper(previousRendered),
                                    "sdkIntegrations" to sdkIntegrations,
                                    "sharedState" to sharedState
                                )
                            )
                        )
                    )
                }
                is SizedItem.Title -> {
                    Pair(
                        mapOf(
                            "title" to aItem.item.titleInfo.title,
                            "type" to aItem.item.titleInfo.type.toString()
                        ),
                        mutableMapOf<String, Any>(
                            "self" to MutableMapNamespace(
                                mutableMapOf(
                                    "analytics" to analytics,
                                    "root" to screenLayouter,
                                    "titleInfo" to aItem.item.titleInfo,
                                    "assetPackImages" to EvaluationNamespaceAssetImageLoader(
                                        assetAccess,
                                        scaler
                                    ),
                                    "previous" to previousRendered,
                                    "sdkIntegrations" to sdkIntegrations,
                                    "sharedState" to sharedState
                                )
                            )
                        )
                    )
                }
                is SizedItem.BannerAd -> {
                    Pair(
                        emptyMap<String, Any>(),
                        mutableMapOf<String, Any>(
                            "self" to MutableMapNamespace(
                                mutableMapOf(
                                    "analytics" to analytics,
                                    "root" to screenLayouter,
                                    "previous" to previousRendered,
                                    "sdkIntegrations" to sdkIntegrations,
                                    "sharedState" to sharedState
                                )
                            )
                        )
                    )
                }
            }
            // Pushed for each item and popped in the finally below, so log lines carry the item
            // being placed.
            log.addContext(
                alias,
            )
            item.displayItem.addDisplayItems(myNamesToAdd)
            // The standard names and the item's own names form the two layers of the namespace
            // that every positioner of this item reads and writes.
            val spacedNamespace = SplitNamespace(MapNamespace(standardNames), myNamesToAdd)
            // The finally records the item in previousRendered and pops the log context on every
            // path, including continue and exceptions; an exception still escapes from position.
            try {
                // If the previous row recorded no bottoms, for example on the first row, the row
                // starts back at the origin's y.
                if (item.startsNewRow) {
                    y.y = rowBottoms.maxOrNull()
                        ?: screenLayouter.origin.y
                    rowBottoms = mutableListOf()
                }
                // The first column of a carousel starts at column 0. Each later column starts at
                // the right edge of the last entry of the last row, so sticky items, which never
                // enter rows, are not used as that neighbour.
                if (item.isInsideCarousel) {
                    if (item.isFirstInGroup) { // if this is first column of carousel
                        y.x = screenLayouter.originX(0)
                    } else {
                        val previouslyPositioned = rows.lastOrNull()?.lastOrNull()
                        // Without a neighbour the item is logged and skipped, or an AssertionError
                        // is thrown when hard assertions are on.
                        if (previouslyPositioned == null) {
                            log.error("isFirstInGroup was false but no previous positioned article found")
                            if (RAssert.hardAssertionsEnabled) {
                                throw AssertionError("Assertion failure!")
                            }
                            Log.error { "Assertion failure!" }
                            DebugUtils.printStackTrace(Log.Level.ERROR)
                            continue
                        }
                        y.x = previouslyPositioned.positionedItem.frame.maxX
                    }
                } else {
                    y.x = screenLayouter.originX(item.column)
                }
                // sticky items are positioned from the zero point
                val spaceFrame = if (item.sticky != null) {
                    LayoutPoint.zero
                } else {
                    y
                }
                // point starts at zero for the top-level node. Nested nodes receive their
                // ancestors' offsets through it, while itemOrigin is the default top-left corner.
                val positionedItem = position(
                    description = item.displayItem,
                    itemOrigin = spaceFrame,
                    point = LayoutPoint.zero,
                    spaceFrame = spaceFrame,
                    additionalSizes = emptyMap(),
                    spacedNamespace = spacedNamespace
                )
                // Only the Article wrapper keeps startsNewRow and the sticky settings.
                val itemListPositionedItem: ListPositionedItem = when (val nextItem = item.item) {
                    is SizedItem.Article ->
                        ListPositionedItem.Article(
                            PositionedArticle(
                                nextItem.item,
                                positionedItem,
                                item.startsNewRow,
                                item.sticky
                            )
                        )
                    is SizedItem.Title ->
                        ListPositionedItem.SectionTitle(
                            PositionedSectionTitle(
                                nextItem.item,
                                positionedItem
                            )
                        )
                    is SizedItem.BannerAd ->
                        ListPositionedItem.BannerAd(
                            PositionedBannerAd(
                                nextItem.item,
                                positionedItem
                            )
                        )
                }
                val sticky = item.sticky
                if (sticky != null) {
                    // Every sticky after the first is logged and dropped; it is neither kept nor
                    // placed in rows.
                    if (stickyBottomItem != null) {
                        log.warn("Found sticky item but one already found, dropping $item")
                    } else {
                        // push down items below so sticky is visible
                        if (sticky.reserveSpace) {
                            // A bottom sticky does not push rows down. Its height is kept for the
                            // trailing space, and continue skips the row bottom and the repeated
                            // assignment below.
                            if (sticky.slot == Sticky.Slot.BOTTOM) {
                                stickyReserveSpace = positionedItem.frame.height
                                stickyBottomItem = itemListPositionedItem
                                // continue here to prevent item from
                                // being pushed to list
                                continue
                            }
                            // For other slots, the next row starts below the sticky, e.g. a sticky
                            // spanning y 0 to 60 adds a bottom of 60.
                            rowBottoms.add(positionedItem.frame.maxY)
                        }
                        stickyBottomItem = itemListPositionedItem
                    }
                } else  {
                    // An item that does not start a row joins the last row; if there is no row
                    // yet, it is not stored, but its bottom still counts.
                    if (item.startsNewRow) {
                        rows.add(mutableListOf(itemListPositionedItem))
                    } else {
                        rows.lastOrNull()?.add(itemListPositionedItem)
                    }
                    rowBottoms.add(positionedItem.frame.maxY)
                }
            } finally {
                previousRendered.add(myNamesToAdd.toMutableMap())
                log.popContext()
            }
        }
        // The empty row sits at the lowest bottom of the last row, e.g. bottoms [400, 450] and a
        // sticky 80 high give a rect at y = 450 with height 80.
        if (stickyReserveSpace > 0) {
            val maxY = rowBottoms.maxOrNull() ?: screenLayouter.origin.y
            val positionedSpace = PositionedEmptyVerticalSpace(
                LayoutRect(0.0, maxY, 0.0, stickyReserveSpace),
                "extraBottomSpace"
            )
            rows.add(mutableListOf<ListPositionedItem>(ListPositionedItem.EmptyVerticalSpace(
                positionedSpace
            )))
        }
        return PlacementOutput(
            rows,
            stickyBottomItem
        )
    }

    /**
     * itemOrigin is the default top-left for the node, point is the summed offset of its
     * ancestors, and spaceFrame only passes through Styling nodes. A Spacer gets a zero frame and
     * never registers an id.
     */
    private fun position(
        description: DisplayItem,
        itemOrigin: LayoutPoint,
        point: LayoutPoint,
        spaceFrame: LayoutPoint,
        additionalSizes: Map<String, Double>,
        spacedNamespace: SplitNamespace
    ): PositionedItem {
        return when (description) {
            is DisplayItem.Image ->
                positionImage(description, itemOrigin, point, spacedNamespace)
            is DisplayItem.Text ->
                positionText(description, itemOrigin, point, spacedNamespace)
            is DisplayItem.Rectangle ->
                positionRect(description, itemOrigin, point, spacedNamespace)
            is DisplayItem.Styling ->
                positionStyling(description, itemOrigin, point, spaceFrame, additionalSizes, spacedNamespace)
            // A zero frame means a spacer takes no room in a vertical layout; its share of extra
            // height is added later by positionStylingChildren.
            DisplayItem.Spacer ->
                PositionedItem(
                    frame = LayoutRect.zero,
                    parentInArticle = LayoutPoint.zero,
                    displayItem = description,
                    children = listOf()
                )
            is DisplayItem.Video ->
                positionVideo(description, itemOrigin, point, spacedNamespace)
        }
    }

    /**
     * Failures, including a result that asDouble cannot convert, are logged as errors with the
     * expression and node, and give null so the caller falls back to the next candidate.
     */
    private fun calculatePosition(tree: ExpressionTreeNode, item: DisplayItem, namespace: EvaluationNamespace): Double? {
        try {
            val context = makeContext(namespace)
            val result = tree.requireEvaluate(context)
            return asDouble(result)
        } catch (e: Exception) {
            log.error("Failed to calculate position value from expression", e, mapOf(
                "expression" to tree,
                "item" to item
            ))
        }
        return null
    }

    /**
     * Used where a missing value is expected. A null result returns null without logging, and
     * exceptions are logged only at debug level.
     */
    private fun optionalCalculatePosition(tree: ExpressionTreeNode, item: DisplayItem, namespace: EvaluationNamespace): Double? {
        try {
            val context = makeContext(namespace)
            val result = tree.evaluate(context)
            if (result == null) {
                return null
            }
            return asDouble(result)
        } catch (e: Exception) {
            log.debug("Failed to calculate optional position value from expression", e, mapOf(
                "expression" to tree,
                "item" to item
            ))
        }
        return null
    }

    /**
     * Switch conditions are evaluated in a context made from the incoming namespace, while every
     * position expression uses mySpacedNs, which carries this node's self values.
     */
    private fun positionImage(item: DisplayItem.Image, itemOrigin: LayoutPoint,
                              point: LayoutPoint, spacedNamespace: SplitNamespace): PositionedItem {
        var mySpacedNs = spacedNamespace.copy()
        mySpacedNs.addToSelf(item.size, itemOrigin, point)

        // Figure out if we have positioning overrides
        val context = makeContext(spacedNamespace)
        var positionFromSwitchX: Double? = null
        var positionFromSwitchY: Double? = null
        var positionFromBaselineSwitch: Double? = null
        // An exception in a condition or a switch expression is only logged. Switch values
        // computed before the failure are kept.
        try {
            val whichSwitch = item.positionSwitch?.firstOrNull {
                evaluateConditional(it.condition, context)
            }
            if (whichSwitch != null) {
                positionFromSwitchX = whichSwitch.x?.let { positionImageCalculate(item, mySpacedNs, it) }
                positionFromSwitchY = whichSwitch.y?.let { positionImageCalculate(item, mySpacedNs, it) }
                whichSwitch.midY?.let { positionImageCalculate(item, mySpacedNs, it) }?.let { midY ->
                    positionFromBaselineSwitch = midY - item.size.height / 2
                }
            }
        } catch (e: Throwable) {
            log.warn("Failed to evaluate conditional position", e)
        }

        // If we have override, it takes priority
        val x = item.x?.let { positionImageCalculate(item, mySpacedNs, it) } ?: positionFromSwitchX ?: itemOrigin.x
        // A failing item.y expression yields null and falls through to the switch value, then to
        // the origin; the same holds for x.
        val y = item.y?.let { positionImageCalculate(item, mySpacedNs, it) } ?: positionFromSwitchY ?: itemOrigin.y
        // midY is the vertical centre, so the top is midY minus half the height, e.g. midY 100 and
        // height 40 give y = 80.
        val positionFromMidY = item.midY?.let { positionImageCalculate(item, mySpacedNs, it) }?.let { midY -> midY - item.size.height / 2 }
        // A midY from the node or from the switch replaces y entirely.
        val midY = positionFromMidY ?: positionFromBaselineSwitch
        val positionedItem = PositionedItem(
            frame = LayoutRect.make(
                x,
                midY ?: y,
                item.size
            ),
            parentInArticle = point,
            displayItem = item,
            children = listOf()
        )
        // Later expressions in this namespace can read the node's computed frame by its id.
        item.id?.let { spacedNamespace.set(it, positionedItem) }
        return positionedItem
    }

    private fun positionImageCalculate(item: DisplayItem.Image, mySpacedNs: SplitNamespace, tree: ExpressionTreeNode): Double? {
        return calculatePosition(tree, item, mySpacedNs)?.let { result ->
            rounder(result)
        }
    }

    /**
     * Same resolution order as positionImage: x from its own expression, then the switch, then the
     * origin; a midY from the node or the switch replaces y.
     */
    private fun positionRect(
        item: DisplayItem.Rectangle,
        itemOrigin: LayoutPoint,
        point: LayoutPoint,
        spacedNamespace: SplitNamespace
    ): PositionedItem {
        var mySpacedNs = spacedNamespace.copy()
        mySpacedNs.addToSelf(item.size, itemOrigin, point)

        // Figure out if we have positioning overrides
        val context = makeContext(spacedNamespace)
        var positionFromSwitchX: Double? = null
        var positionFromSwitchY: Double? = null
        var positionFromBaselineSwitch: Double? = null
        try {
            val whichSwitch = item.positionSwitch?.firstOrNull {
                evaluateConditional(it.condition, context)
            }
            if (whichSwitch != null) {
                positionFromSwitchX = whichSwitch.x?.let { positionRectCalculate(item, mySpacedNs, it) }
                positionFromSwitchY = whichSwitch.y?.let { positionRectCalculate(item, mySpacedNs, it) }
                whichSwitch.midY?.let { positionRectCalculate(item, mySpacedNs, it) }?.let { midY ->
                    positionFromBaselineSwitch = midY - item.size.height / 2
                }
            }
        } catch (e: Throwable) {
            log.warn("Failed to evaluate conditional position", e)
        }

        // If we have override, it takes priority
        val x = item.x?.let { positionRectCalculate(item, mySpacedNs, it) } ?: positionFromSwitchX ?: itemOrigin.x
        val y = item.y?.let { positionRectCalculate(item, mySpacedNs, it) } ?: positionFromSwitchY ?: itemOrigin.y
        val positionFromMidY = item.midY?.let { positionRectCalculate(item, mySpacedNs, it) }?.let { midY -> midY - item.size.height / 2 }
        val midY = positionFromMidY ?: positionFromBaselineSwitch
        val positionedItem = PositionedItem(
            frame = LayoutRect.make(
                x,
                midY ?: y,
                item.size
            ),
            parentInArticle = point,
            displayItem = item,
            children = listOf()
        )
        // Later expressions in this namespace can read the rectangle's frame by its id.
        item.id?.let { spacedNamespace.set(it, positionedItem) }
        return positionedItem
    }

    private fun positionRectCalculate(item: DisplayItem.Rectangle, mySpacedNs: SplitNamespace, tree: ExpressionTreeNode): Double? {
        return calculatePosition(tree, item, mySpacedNs)?.let { result ->
            rounder(result)
        }
    }

    /**
     * Lays out a container. The sizing names are layered over the incoming namespace, and a
     * further layer holds the container's self values. Bindings wrap the child layout, and names
     * set in that layer are then copied up to the caller's namespace.
     */
    private fun positionStyling(
        item: DisplayItem.Styling,
        itemOrigin: LayoutPoint,
        point: LayoutPoint,
        spaceFrame: LayoutPoint,
        additionalSizes: Map<String, Double>,
        spacedNamespace: SplitNamespace
    ): PositionedItem {
        val mySpacedNs = SplitNamespace(spacedNamespace, item.sizingNames)
        // This extra layer is the one the self values, the children and the bindings write into,
        // so its local values can be copied up afterwards.
        val mySpacedNsCopy = SplitNamespace(mySpacedNs)
        // Bindings are resolved against a copy of the incoming namespace.
        val context = makeContext(spacedNamespace.copy())
        val bindings = Bindings.tryWithSpecBindings(item.bindings, log, context)
        // Width and height are written only when fixed. Without a fixed width,
        // positionStylingChildren fills in the measured width later.
        mySpacedNsCopy.modifySelf { selfns ->
            item.width?.let {
                selfns["width"] = it.toDouble()
            }
            item.height?.let {
                selfns["height"] = it.toDouble()
            }
            selfns["origin"] = itemOrigin
            selfns["defaultX"] = itemOrigin.x
            selfns["defaultY"] = itemOrigin.y
            selfns["translateX"] = makeTranslateX(point)
            selfns["translateY"] = makeTranslateY(point)
        }

        // Whatever positionStylingChildren returns, including a squeezed re-layout, becomes this
        // container's result.
        val positionedItem = bindings.run(mySpacedNsCopy) { ns ->
            positionStylingChildren(
                item, spacedNamespace, itemOrigin, additionalSizes, point, spaceFrame, ns)
        }
        // Every value set locally on the inner layer, such as names its children registered,
        // becomes visible to the caller's namespace and to later siblings.
        mySpacedNsCopy.allLocalValues.forEach {
            spacedNamespace.set(it.key, it.value)
        }
        item.id?.let { spacedNamespace.set(it, positionedItem) }
        return positionedItem
    }

    /**
     * Resolves the container's x and y, then places the children one by one from a shared cursor.
     * Afterwards it centres wrapped rows, anchors the bottom with maxY, and may retry with a
     * squeezed child. It then stretches spacers to reach a fixed or minimum height and builds the
     * container frame.
     */
    private fun positionStylingChildren(item: DisplayItem.Styling,
                                        spacedNamespace: SplitNamespace,
                                        itemOrigin: LayoutPoint,
                                        additionalSizes: Map<String, Double>,
                                        point: LayoutPoint,
                                        spaceFrame: LayoutPoint,
                                        mySpacedNsCopy: SplitNamespace): PositionedItem {
        // children are laid out from a shared cursor that starts inside the padding
        val myPoint = MutableLayoutPoint(item.padding.left, item.padding.top)
        // Figure out if we have positioning overrides
        val context = makeContext(spacedNamespace)
        var positionFromSwitchX: Double? = null
        var positionFromSwitchY: Double? = null
        // Conditions use the outer namespace, while the switch expressions use the container's own
        // layer.
        try {
            val whichSwitch = item.positionSwitch?.firstOrNull {
                evaluateConditional(it.condition, context)
            }
            if (whichSwitch != null) {
                positionFromSwitchX = whichSwitch.x?.let { positionStylingCalculate(item, mySpacedNsCopy, it) }
                positionFromSwitchY = whichSwitch.y?.let { positionStylingCalculate(item, mySpacedNsCopy, it) }
            }
        } catch (e: Throwable) {
            log.warn("Failed to evaluate conditional position", e)
        }

        // If we have override, it takes priority
        val x = item.x?.let { positionStylingCalculate(item, mySpacedNsCopy, it) } ?: positionFromSwitchX ?: itemOrigin.x
        // y is a var because a maxY expression can move it after the children are measured.
        var y = item.y?.let { positionStylingCalculate(item, mySpacedNsCopy, it) } ?: positionFromSwitchY ?: itemOrigin.y
        // The container's self is copied and published as "parent" while its children are placed.
        // Any previous parent is stored inside the copy, so expressions can walk parent.parent.
        val selfContainer = mySpacedNsCopy["self"] as? EvaluationNamespaceWritable
        val selfBackup = selfContainer?.copy()
        val parentBackup = mySpacedNsCopy["parent"]
        try {
            // A self that is not a writable namespace throws here, and the finally still runs.
            require(selfBackup != null)
            if (parentBackup != null) {
                selfBackup["parent"] = parentBackup
            }
            mySpacedNsCopy["parent"] = selfBackup

            val positionedChildren = mutableListOf<PositionedItem>()
            val childrenRemaining = item.children.toMutableList()
            var width = 0.0
            // number of children on each row of a flowHorizontal layout
            val curWidthOfColumn = mutableListOf<Int>()
            var height = 0.0
            val sumOfWidth: Double? = item.width
            // A child is removed only after it is placed, so a child that wraps is laid out again
            // from the new row start.
            while (childrenRemaining.isNotEmpty()) {
                var currentChild = childrenRemaining.first()
                // additionalSizes holds heights imposed by a squeeze, keyed by node id. A child is
                // cut only when that height is smaller than its own, e.g. a 120-high node limited
                // to 80.
                val additionalHeight = currentChild.nodeId?.let { nodeID ->
                    additionalSizes[nodeID]
                }
                val nodeSize = currentChild.nodeSize
                if (additionalHeight != null && nodeSize != null) {
                    if (additionalHeight < nodeSize.height) {
                        currentChild = currentChild.limitHeight(additionalHeight)
                    }
                }

                // Every child shares the cursor as its default origin. Its accumulated offset is
                // the container's offset plus the container's resolved x and y.
                val positionedChildItem = position(
                    description = currentChild,
                    itemOrigin = myPoint,
                    point = point.moving(x, y),
                    spaceFrame = spaceFrame,
                    additionalSizes = additionalSizes,
                    spacedNamespace = mySpacedNsCopy
                )

                when (item.childLayout) {
                    is DisplayItem.Styling.ChildLayout.FlowHorizontal -> {
                        if (sumOfWidth != null) {
                            val prevPositionedChildItem = positionedChildren.lastOrNull()
                            // Example: width 300 and three children 120 wide from x 0. The third
                            // reaches 360, so the cursor drops to the lowest placed bottom and x
                            // returns to the left padding. That child is retried and placed from 0
                            // to 120.
                            if ((positionedChildItem.frame.maxX) > sumOfWidth && prevPositionedChildItem != null && curWidthOfColumn.lastOrNull() != 0) {
                                // put it to next row
                                myPoint.y = positionedChildren.map { it.frame.maxY }
                                    .map(rounder).maxOrNull() ?: prevPositionedChildItem.frame.maxY
                                myPoint.x = item.padding.left
                                // start a new row with no children counted yet
                                curWidthOfColumn.add(0)
                                // The child is not removed here, so the next pass lays the same
                                // child out again at the start of the new row. The first child, and
                                // a child that starts a row, is never wrapped, however wide it is.
                                continue
                            }
                            // Counts children per row; the centring pass below walks
                            // positionedChildren in the same order using these counts.
                            if (curWidthOfColumn.isEmpty()) {
                                curWidthOfColumn.add(1)
                            } else {
                                val last = curWidthOfColumn.size - 1
                                curWidthOfColumn[last] = curWidthOfColumn[last] + 1
                            }
                            // move x with child
                            myPoint.x += positionedChildItem.frame.width
                        } else {
                            log.warn("Missing width for flowHorizontal childLayout, falling back on linearVertical")
                            // move y with child
                            myPoint.y = Math.max(myPoint.y, positionedChildItem.frame.maxY)
                        }
                    }
                    is DisplayItem.Styling.ChildLayout.LinearVertical -> {
                        // move y with child
                        myPoint.y = Math.max(myPoint.y, positionedChildItem.frame.maxY)
                    }
                    // ignore future unknown childLayout
                    else -> {}
                }
                // Extents are measured in the container's own space. Because the cursor starts at
                // the top-left padding, adding the bottom and right padding later gives the full
                // size, e.g. padding 10 and a child bottom of 60 give a height of 70.
                childrenRemaining.removeAt(0)
                positionedChildren.add(positionedChildItem)
                height = Math.max(height, positionedChildItem.frame.maxY)
                width = Math.max(width, positionedChildItem.frame.maxX)
            }
            var rowColumnCount = 0
            // Each row is shifted by half the gap between the container width and the right edge
            // of its last child, e.g. width 300 and a row ending at 240 give a shift of 30. Frames
            // are changed in place, and the measured width stays unshifted.
            if (item.childLayout is DisplayItem.Styling.ChildLayout.FlowHorizontal && sumOfWidth != null) {
                // center each row horizontally within the container width
                curWidthOfColumn.filter { it > 0 }.forEach { colWidth ->
                    val endRow = colWidth + rowColumnCount
                    val theColumnWidth = positionedChildren[endRow - 1].frame.maxX
                    val xGap = (sumOfWidth - theColumnWidth) / 2
                    for (i in rowColumnCount..endRow - 1) {
                        val child = positionedChildren[i]
                        val frame = child.frame
                        val newX = frame.x + xGap
                        frame.x = newX
                        positionedChildren[i] = child
                    }
                    rowColumnCount = endRow
                }
            }
            val calculatedHeight = height + item.padding.bottom
            val widthCalc = width + item.padding.right
            // Publishes the measured width so that maxY and minHeight expressions evaluated below
            // can read it; the height is not published.
            if (sumOfWidth == null) {
                mySpacedNsCopy.modifySelf { it["width"] = widthCalc }
            }

            // maxY anchors the bottom edge
            val originalHeight = item.height
            // The bottom edge is anchored at the evaluated maxY, e.g. maxY 500 with a height of
            // 120 puts y at 380. A null or failed result leaves y unchanged.
            item.maxY?.let {
                positionStylingOptCalc(item, mySpacedNsCopy, it)
            }?.also { maxY ->
                y = maxY - (originalHeight ?: calculatedHeight)
            }

            // A squeeze is attempted only when a fixed height overflows. Names that already have
            // an imposed size are skipped, so each retry uses a new name and the retries end when
            // squeezeOrder runs out.
            if (originalHeight != null && calculatedHeight > originalHeight) {
                // find if any children can be squeezed to fit
                val squeezable = item.squeezeOrder.mapNotNull { name ->
                    squeezableItem(name, positionedChildren)?.let { name to it }
                }.filter { (sname, _) ->
                    additionalSizes[sname] == null
                }

                if (squeezable.isNotEmpty()) {
                    val squeeze = squeezable.first()
                    val overflowAmount = calculatedHeight - originalHeight

                    // Example: fixed 200 and calculated 250 shrink a 120-high node to 70, never
                    // below 0. The whole container is laid out again on top of this attempt's
                    // namespace, and the finally below runs after that retry returns. A node
                    // without nodeSize causes no retry.
                    squeeze.second.displayItem.nodeSize?.let { currentSize ->
                        // calculate new additionalSize
                        val newAdditionalSize = Math.max(0.0, currentSize.height - overflowAmount)
                        val newAdditionalSizes = additionalSizes.toMutableMap()
                        newAdditionalSizes[squeeze.first] = newAdditionalSize
                        return positionStyling(
                            item,
                            itemOrigin,
                            point,
                            spaceFrame,
                            newAdditionalSizes,
                            mySpacedNsCopy
                        )
                    }
                }
            }

            // Evaluated only after the squeeze step, so it sees the published width.
            val minHeight = item.minHeight?.let { positionStylingCalculate(item, mySpacedNsCopy, it) }
            val targetHeight = originalHeight ?: minHeight
            // The extra height is split equally among Spacer children. Every child after a spacer
            // moves down by one share for each spacer above it, e.g. 60 extra with spacers at
            // indexes 1 and 3 moves child 2 by 30 and children 4 onward by 60.
            if (targetHeight != null && targetHeight > calculatedHeight) {
                val heightExtra = targetHeight - calculatedHeight
                val middleSpacers = positionedChildren.withIndex()
                    .filter { it.value.displayItem is DisplayItem.Spacer }
                    .map { it.index }
                if (middleSpacers.isNotEmpty()) {
                    // push the children below each spacer down by an equal share of the extra height
                    val additionalOffset = heightExtra / middleSpacers.size
                    middleSpacers.forEach { index ->
                        for (i in index + 1 until positionedChildren.size) {
                            val theItem = positionedChildren[i]
                            // A new PositionedItem is built so the y can be re-rounded; x keeps
                            // any centring applied above.
                            positionedChildren[i] = PositionedItem(
                                frame = LayoutRect(
                                    x = theItem.frame.x,
                                    y = rounder(theItem.frame.y + additionalOffset),
                                    width = theItem.frame.width,
                                    height = theItem.frame.height
                                ),
                                parentInArticle = theItem.parentInArticle,
                                displayItem = theItem.displayItem,
                                children = theItem.children
                            )
                        }
                    }
                }
            }

            // A fixed height wins even when the children still overflow it; otherwise a larger
            // minHeight is used, and failing that the calculated height.
            val heightCalc = if (originalHeight != null) {
                originalHeight
            } else if (minHeight != null && minHeight > calculatedHeight) {
                minHeight
            } else {
                calculatedHeight
            }
            val finalWidth = item.width ?: widthCalc
            val pos = LayoutRect(
                x, y, finalWidth, heightCalc
            )
            val containerItem = PositionedItem(
                frame = pos,
                parentInArticle = point,
                displayItem = item,
                children = positionedChildren
            )

            return containerItem
        } finally {
            // The old parent is restored only if one existed; otherwise "parent" keeps pointing at
            // this container's self copy.
            parentBackup?.let { old ->
                mySpacedNsCopy["parent"] = old
            }
        }
    }

    /**
     * Rounds a required expression; null when evaluation fails.
     */
    private fun positionStylingCalculate(item: DisplayItem.Styling, mySpacedNsCopy: SplitNamespace, tree: ExpressionTreeNode): Double? {
        return calculatePosition(tree, item, mySpacedNsCopy)?.let { result ->
            rounder(result)
        }
    }

    /**
     * Rounds an optional expression; null when it yields nothing or fails.
     */
    private fun positionStylingOptCalc(item: DisplayItem.Styling, mySpacedNsCopy: SplitNamespace, tree: ExpressionTreeNode): Double? {
        return optionalCalculatePosition(tree, item, mySpacedNsCopy)?.let { result ->
            rounder(result)
        }
    }

    /**
     * Text size includes its padding. Unlike the other leaf nodes, conditions here are evaluated
     * with mySpacedNs, so they can see this node's self values.
     */
    private fun positionText(
        item: DisplayItem.Text,
        itemOrigin: LayoutPoint,
        point: LayoutPoint,
        spacedNamespace: SplitNamespace
    ): PositionedItem {
        var mySpacedNs = spacedNamespace.copy()

        val calculatedItemSize = item.size.grownBy(item.padding)

        mySpacedNs.addToSelf(calculatedItemSize, itemOrigin, point)

        // Figure out if we have positioning overrides
        val context = makeContext(mySpacedNs)
        var positionFromSwitchX: Double? = null
        var positionFromSwitchY: Double? = null
        var positionFromSwitchBaseline: Double? = null
        var positionFromSwitchMidY: Double? = null
        try {
            val whichSwitch = item.positionSwitch?.firstOrNull {
                evaluateConditional(it.condition, context)
            }
            if (whichSwitch != null) {
                positionFromSwitchX = whichSwitch.x?.let{ positionTextCalculate(item, mySpacedNs, it) }
                positionFromSwitchY = whichSwitch.y?.let{ positionTextCalculate(item, mySpacedNs, it) }
                // A first baseline is turned into a top edge by subtracting the text's rounded
                // baseline offset, e.g. a baseline of 200 with an offset that rounds to 15 gives a
                // top of 185.
                positionFromSwitchBaseline = whichSwitch.firstBaseline?.let { x ->  positionTextCalculate(item, mySpacedNs, x) }?.let { a -> a - rounder(item.textFirstBaseline) }
                whichSwitch.midY?.let {
                    positionTextCalculate(item, mySpacedNs, it)
                }?.let {
                    // midY is measured from the center of the padded box
                    positionFromSwitchMidY = it - calculatedItemSize.height / 2
                }
            }
        } catch (e: Throwable) {
            log.warn("Failed to evaluate conditional position", e)
        }

        // If we have override, it takes priority
        val x = (item.x?.let { positionTextCalculate(item, mySpacedNs, it) } ?: positionFromSwitchX ?: itemOrigin.x)
        // y, firstBaseline and midY use the optional evaluator, so a null result falls back
        // without logging an error; x uses the required one.
        val y = (item.y?.let { positionTextOptionalCalculate(item, mySpacedNs, it) } ?: positionFromSwitchY ?: itemOrigin.y)
        // Any first-baseline value, from the node or from the switch, decides the top before midY
        // and y are considered.
        val firstBaseline = (if (item.firstBaseline != null) item.firstBaseline else null)?.let { tree ->
            positionTextOptionalCalculate(item, mySpacedNs, tree)
        }?.let { baseline ->
            baseline - rounder(item.textFirstBaseline)
        } ?: positionFromSwitchBaseline
        // Centred on the padded box, e.g. midY 50 with a padded height of 30 gives a top of 35.
        val positionFromMidY = item.midY?.let { positionTextOptionalCalculate(item, mySpacedNs, it) }?.let { midY -> midY - calculatedItemSize.height / 2 }
        val midY = positionFromMidY ?: positionFromSwitchMidY

        val positionedItem = PositionedItem(
            frame = LayoutRect.make(
                x,
                firstBaseline ?: midY ?: y,
                calculatedItemSize
            ),
            parentInArticle = point,
            displayItem = item,
            children = listOf()
        )
        // Later expressions in this namespace can read the text's frame by its id.
        item.id?.let { spacedNamespace.set(it, positionedItem) }
        return positionedItem
    }

    private fun positionTextCalculate(item: DisplayItem.Text, mySpacedNs: SplitNamespace, tree: ExpressionTreeNode): Double? {
        return calculatePosition(tree, item, mySpacedNs)?.let { result ->
            rounder(result)
        }
    }

    private fun positionTextOptionalCalculate(item: DisplayItem.Text, mySpacedNs: SplitNamespace, tree: ExpressionTreeNode): Double? {
        return optionalCalculatePosition(tree, item, mySpacedNs)?.let { result ->
            rounder(result)
        }
    }

    /**
     * Same resolution order as positionImage, including switch conditions evaluated against the
     * incoming namespace.
     */
    private fun positionVideo(
        item: DisplayItem.Video,
        itemOrigin: LayoutPoint,
        point: LayoutPoint,
        spacedNamespace: SplitNamespace
    ): PositionedItem {
        var mySpacedNs = spacedNamespace.copy()
        mySpacedNs.addToSelf(item.size, itemOrigin, point)

        // Figure out if we have positioning overrides
        val context = makeContext(spacedNamespace)
        var positionFromSwitchX: Double? = null
        var positionFromSwitchY: Double? = null
        var positionFromBaselineSwitch: Double? = null
        try {
            val whichSwitch = item.positionSwitch?.firstOrNull {
                evaluateConditional(it.condition, context)
            }
            if (whichSwitch != null) {
                positionFromSwitchX = whichSwitch.x?.let { positionVideoCalculate(item, mySpacedNs, it) }
                positionFromSwitchY = whichSwitch.y?.let { positionVideoCalculate(item, mySpacedNs, it) }
                whichSwitch.midY?.let { positionVideoCalculate(item, mySpacedNs, it) }?.let { midY ->
                    positionFromBaselineSwitch = midY - item.size.height / 2
                }
            }
        } catch (e: Throwable) {
            log.warn("Failed to evaluate conditional position", e)
        }

        // If we have override, it takes priority
        val x = item.x?.let { positionVideoCalculate(item, mySpacedNs, it) } ?: positionFromSwitchX ?: itemOrigin.x
        val y = item.y?.let { positionVideoCalculate(item, mySpacedNs, it) } ?: positionFromSwitchY ?: itemOrigin.y
        val positionFromMidY = item.midY?.let { positionVideoCalculate(item, mySpacedNs, it) }?.let { midY -> midY - item.size.height / 2 }
        val midY = positionFromMidY ?: positionFromBaselineSwitch

        val positionedItem = PositionedItem(
            frame = LayoutRect.make(
                x,
                midY ?: y,
                item.size
            ),
            parentInArticle = point,
            displayItem = item,
            children = listOf()
        )
        // Later expressions in this namespace can read the video's frame by its id.
        item.id?.let { spacedNamespace.set(it, positionedItem) }
        return positionedItem
    }

    private fun positionVideoCalculate(item: DisplayItem.Video, mySpacedNs: SplitNamespace, tree: ExpressionTreeNode): Double? {
        return calculatePosition(tree, item, mySpacedNs)?.let { result ->
            rounder(result)
        }
    }
}
