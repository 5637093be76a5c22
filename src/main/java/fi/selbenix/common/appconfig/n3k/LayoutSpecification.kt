package fi.selbenix.common.appconfig.n3k

/**
 * The news list layout spec (N3K), parsed with Gson after GsonSetup's registerTypeAdapters. Every
 * parameter has a default, so Gson builds it through the no-argument constructor and an omitted
 * key keeps its default.
 */
data class LayoutSpecification(
    val enable: Boolean = true,
    val fonts: List<FontFamily> = emptyList(),
    val colors: List<ColorDefinition> = emptyList(),
    val textStyles: Map<String, TextStyle> = emptyMap(),
    val templates: Map<String, Template> = emptyMap(),
    val dateFormats: Map<String, ExpressionTreeNode> = emptyMap(),
    val bindings: List<ConditionalBindings> = emptyList(),
    val screenLayouts: List<ScreenLayout> = emptyList(),
    val titleLayouts: List<ItemLayout> = emptyList(),
    val articleLayouts: List<ItemLayout> = emptyList(),
    val bannerLayouts: List<ItemLayout> = emptyList(),
    val ignoreArticles: ExpressionTreeNode? = null,
    val fragmentLayouts: List<FragmentLayout> = emptyList(),
    val layoutModifiers: LayoutModifiers = LayoutModifiers(),
) {
    /**
     * A named colour; the name is a namespace path, e.g. ["text", "primary"].
     */
    data class ColorDefinition(val name: List<String>, val variants: ColorVariants)

    data class FragmentLayout(val name: String, val content: StylingContentNode)
}
