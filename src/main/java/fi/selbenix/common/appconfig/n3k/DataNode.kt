package fi.selbenix.common.appconfig.n3k

/**
 * Data attached to a node; in the JSON `{"fallbackImage": {"source": …, "blurhash": …}}`.
 */
sealed class DataNode {
    data class FallbackImage(val fallbackImage: FallbackImageNode) : DataNode()

    data class FallbackImageNode(
        val source: ExpressionTreeNode,
        val blurhash: ExpressionTreeNode?,
    )
}
