/*
 * Picks a screen layout from a layout specification for the current view and answers column
 * geometry questions for it. The companion make picks the first layout whose conditional holds. It
 * then builds a namespace of view data, colors, standard functions, macros and bindings, and uses
 * it to evaluate the layout's columns and background color. The instance works out bounds, column
 * count, origins and widths on each access from viewInfo, rootWidth and the evaluated Columns, and
 * get serves some of them to expressions.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ScreenLayout
import fi.selbenix.common.appconfig.n3k.ScreenLayoutContentNode
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

public class ScreenLayouter(
    public val assetAccess: AssetAccess,
    public val bindings: Bindings,
    public val columns: Columns?,
    public val dateFormatters: DateFormatters,
    public val functionEnvironment: FunctionEnvironment,
    public val layoutSpec: LayoutSpecification,
    public val scaler: ValueScaler,
    public val screenLayout: ScreenLayoutContentNode,
    public val typefaceMetrics: TypefaceMetrics,
    public val viewInfo: ViewInfo,
    public val backgroundColor: DisplayColorVariants?,
) : EvaluationNamespace {
    public companion object {
        public fun make(
            assetAccess: AssetAccess,
            dateFormatters: DateFormatters,
            functionEnvironment: FunctionEnvironment,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            sectionInfo: FeedSectionInfo,
            viewInfo: ViewInfo,
            textSizeMultiplier: Double,
            typefaceMetrics: TypefaceMetrics,
        ): ScreenLayouter? {
            val scaler = ValueScaler(viewInfo.scale, textSizeMultiplier)
            val baseEvaluationContext = DefaultContext(
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                fonts = Fonts(emptyList()),
                scaler = scaler,
                namespace = MapNamespace(),
                typefaceMetrics = typefaceMetrics,
            )
            // Each conditional sees only the view and the standard functions, over a base context
            // with no fonts. If none holds, make returns null.
            val screenLayout = layoutSpec.screenLayouts.firstOrNull {
                evaluateConditional(it.conditional, functionEnvironment, viewInfo, log) { namespace ->
                    baseEvaluationContext.withOverlayNamespace(namespace)
                }
            } ?: return null

            // Unlike bounds, this keeps a rootWidth of zero or below as is; only a missing
            // rootWidth falls back to the view width.
            val rootWidth = screenLayout.content.rootWidth ?: viewInfo.bounds.width
            val assetPackImages = EvaluationNamespaceAssetImageLoader(
                assetAccess = assetAccess,
                valueScaler = scaler,
            )
            val selfMap = mutableMapOf<String, Any>(
                "rootWidth" to rootWidth,
                "assetPackImages" to assetPackImages,
                "section" to sectionInfo,
                "view" to viewInfo,
            )
            val namespaceMap = mutableMapOf<String, Any>("self" to selfMap)

            val colors = layoutSpec.colors.map { it.name to DisplayColorVariants.specColors(it.variants) }
            namespaceMap += makeNamespaceMapWithStringListToAny(mapOf(*colors.toTypedArray()))

            // Standard functions are added after the colors, so they override colors of the same name.
            namespaceMap += makeStandardFunctionsMap(functionEnvironment)
            // Each += replaces entries with the same key, so later maps win. Macros override
            // functions and colors, and the bindings, added last, override everything.
            namespaceMap += Templates(layoutSpec).macros

            namespaceMap += mapOf("textSizeMultiplier" to textSizeMultiplier)

            val evaluationContext = DefaultContext(
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                fonts = Fonts.make(layoutSpec),
                scaler = scaler,
                namespace = MapNamespace(namespaceMap),
                typefaceMetrics = typefaceMetrics,
            )

            val bindings = Bindings.tryWithSpec(
                spec = layoutSpec,
                log = log,
                evaluationContext = evaluationContext,
            )
            namespaceMap += bindings.values

            val layoutEvaluationContext = evaluationContext.withOverlayNamespace(MapNamespace(namespaceMap))

            return ScreenLayouter(
                assetAccess = assetAccess,
                bindings = bindings,
                columns = screenLayout.makeColumns(log, layoutEvaluationContext),
                dateFormatters = dateFormatters,
                functionEnvironment = functionEnvironment,
                layoutSpec = layoutSpec,
                scaler = scaler,
                screenLayout = screenLayout.content,
                typefaceMetrics = typefaceMetrics,
                viewInfo = viewInfo,
                backgroundColor = screenLayout.makeBackgroundColor(log, layoutEvaluationContext),
            )

        }

        private fun ScreenLayout.makeBackgroundColor(
            log: StylingLog,
            context: EvaluationContext,
        ): DisplayColorVariants? {
            // Null comes back without a warning when there is no background expression or it
            // evaluates to null. A non-color result or any Exception is logged and also gives
            // null.
            val backgroundColor = content.backgroundColor ?: return null

            val color = try {
                val value = backgroundColor.evaluate(context) ?: return null
                value as? DisplayColorVariants
                    ?: run {
                        log.warn("Expected a DisplayColorVariants value as background color, found $value")
                        return null
                    }
            } catch (e: Exception) {
                log.warn("Failed to evaluate background color for screen layout", e, mapOf("screenLayout.content" to content))
                return null
            }

            return color
        }
    }

    /**
     * With no columns, the whole bounds width is available. Otherwise a count of zero or below
     * means numberOfColumns, capped at MAX_COLUMNS. For example, width 300, separator 20 and count
     * 2 give 300*2 + 20*1 = 620.
     */
    public fun availableWidth(columnCount: Int): Double {
        val columns = this.columns ?: return this.bounds.width

        val columnCount = min(columnCount.takeIf { it > 0 } ?: this.numberOfColumns, MAX_COLUMNS)
        return columns.width * columnCount + columns.separator * (columnCount - 1)
    }

    public val bounds: LayoutRect
        get() = run {
            val bounds = viewInfo.bounds
            // A positive rootWidth centres a rect of that width: view width 1000 and rootWidth 800
            // give x = 100 and width 800. x ignores the view's own x and goes negative when
            // rootWidth exceeds the view width.
            val rootWidth = screenLayout.rootWidth?.takeIf { it > 0 } ?: return@run bounds
            val deltaXToRoot = bounds.width - rootWidth
            LayoutRect(
                x = deltaXToRoot / 2,
                y = bounds.y,
                width = bounds.width - deltaXToRoot,
                height = bounds.height,
            )
        }

    public val numberOfColumns: Int
        get() = run {
            val columns = this.columns ?: return@run 1
            if (columns.width < 0.0001) {
                // A near-zero column width counts as a single column
                return@run 1
            }
            // Counts one column plus as many width+separator steps as fit in the rest. Bounds 800,
            // sides 20, width 300 and separator 20 give (760 - 300) / 320, which floors to 1, so 2
            // columns. The result is not capped at MAX_COLUMNS and can be 0 or negative when less
            // than one column width remains.
            val availableWidth = bounds.width - columns.sides * 2
            return@run 1 + floor(ceil(availableWidth - columns.width) / floor(columns.width + columns.separator)).toInt()
        }

    public fun makeRounder(): (Double) -> Double = viewInfo.scale.makeRound()

    public val origin: LayoutPoint
        get() = run {
            val bounds = bounds
            // With columns, x is the side margin alone, not offset by bounds.x.
            if (this.columns != null) LayoutRect.point(columns.sides, bounds.y) else bounds.origin
        }

    /**
     * Rebuilt on every access. The namespace has self.rootWidth, self.view and self.columnCount,
     * the standard functions and the binding values, but no colors or macros. Returns the rule of
     * the first entry whose condition holds, or null.
     */
    public val smallGroupItemReordering: LayoutModifiers.SmallGroupItemReordering.Rule?
        get() = run {
            val reorderSmallGroupItems = layoutSpec.layoutModifiers.reorderSmallGroupItems
                ?: return@run null

            val rootWidth = screenLayout.rootWidth ?: viewInfo.bounds.width
            val map = mapOf(
                "rootWidth" to rootWidth,
                "view" to viewInfo,
                "columnCount" to numberOfColumns,
            )
            val namespaceMap = mutableMapOf<String, Any>("self" to map)
            namespaceMap += makeStandardFunctionsMap(functionEnvironment)
            namespaceMap += bindings.values

            val evaluationContext = DefaultContext(
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                fonts = Fonts.make(layoutSpec),
                scaler = scaler,
                namespace = MapNamespace(namespaceMap),
                typefaceMetrics = typefaceMetrics,
            )

            reorderSmallGroupItems.rules.firstOrNull { it.condition.evaluateConditional(evaluationContext) }
                ?.rule
        }

    public fun originX(columnIndex: Int): Double {
        if (columnIndex >= MAX_COLUMNS) return origin.x
        val columns = this.columns ?: return origin.x
        // Column n starts at sides + n*(width+separator), so the second column starts at 20 +
        // 1*(300+20) = 340. An index from MAX_COLUMNS up, or no columns, gives origin.x.
        return columns.sides + columns.width * columnIndex + columns.separator * columnIndex
    }

    /**
     * "width" is the raw view width rather than bounds, and "contentAreaWidth" goes through
     * availableWidth, so it is capped at MAX_COLUMNS.
     */
    override fun get(name: String): Any? = when (name) {
        "columnCount" -> numberOfColumns
        "width" -> viewInfo.bounds.width
        "contentAreaWidth" -> availableWidth(numberOfColumns)
        else -> null
    }
}
