/*
 * Builds the constant names every layout evaluation starts from, in put order: standard functions,
 * screen bindings, template macros, the section background, colors, text styles, date formats and
 * textSizeMultiplier. On a key clash, a later put replaces an earlier one.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

fun makeStandardNames(
    assetAccess: AssetAccess,
    dateFormatters: DateFormatters,
    fonts: Fonts,
    functionEnvironment: FunctionEnvironment,
    log: StylingLog,
    layoutSpec: LayoutSpecification,
    scaler: ValueScaler,
    screenLayouter: ScreenLayouter,
    typefaceMetrics: TypefaceMetrics,
    variants: DisplayColorVariants?
): Map<String, Any?> {
    val names = LinkedHashMap<String, Any?>()
    names.putAll(makeStandardFunctionsMap(functionEnvironment))
    names.putAll(screenLayouter.bindings.values)
    names.putAll(Templates(layoutSpec).macros)
    val colors = makeNamespaceMapWithStringListToAny(
        layoutSpec.colors.map { it.name to DisplayColorVariants.specColors(it.variants) }.toMap()
    )

    // The constants namespace shares the names map, so names added later are visible through it.
    val constants = SplitNamespace(
        MapNamespace(names),
        colors
    )

    // Text styles are made with a context whose namespace reaches the colors layer, so style
    // expressions can refer to color names.
    val staticContext = DefaultContext(assetAccess, dateFormatters, fonts, scaler, constants, typefaceMetrics)
    val textNames = layoutSpec.textStyles.mapNotNull { (name, descriptor) ->
        DisplayTextStyle.make(descriptor, log, typefaceMetrics, staticContext)?.let {
            name to EvaluationNamespaceTextStyleWrapper(it)
        }
    }.toMap()

    if (variants != null) {
        // Only when a section background color exists, so otherwise the name resolves to null.
        names.putAll(mapOf("sectionBackgroundColor" to variants))
    }

    names.putAll(colors)
    names.putAll(textNames)
    names.putAll(dateFormatters.specDateFormats)
    names["textSizeMultiplier"] = scaler.screenScale
    return names
}
