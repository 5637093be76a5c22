/*
 * Wraps a laid-out display item with its frame and parent offset, and exposes its geometry by name
 * to expression evaluation. Names resolve to frame coordinates, baselines or an article-relative
 * frame, and unknown names give null.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedItem(
    /**
     * The frame of the `DisplayItem` inside a `DisplayBlock`. The origin position is relative to the `DisplayBlock`'s position.
     */
    val frame: LayoutRect,
    /**
     * The origin of the parent `DisplayBlock` relative to the article origin.
     */
    val parentInArticle: LayoutPoint,
    val displayItem: DisplayItem,
    val children: List<PositionedItem>
) : EvaluationNamespace {
    val nodeId get() = displayItem.nodeId

    /**
     * A text item's baseline is its frame top plus top padding plus the text's own baseline
     * offset: y=10, padding top 4 and first baseline 12 give 26. Other items fall back to maxY.
     * articleFrame shifts the frame by parentInArticle, while its baselines stay measured from
     * that frame's top.
     */
    override operator fun get(name: String): Any? {
        return when (name) {
            "baseline", "firstBaseline" -> (displayItem as? DisplayItem.Text)?.let { textItem ->
                (frame.y + textItem.padding.top) + textItem.textFirstBaseline
            } ?: frame.maxY
            "lastBaseline" -> (displayItem as? DisplayItem.Text)?.let { textItem ->
                (frame.y + textItem.padding.top) + textItem.textLastBaseline
            } ?: frame.maxY
            "height" -> frame.height
            "width" -> frame.width
            "x" -> frame.x
            "y" -> frame.y
            "minX" -> frame.x
            "minY" -> frame.y
            "maxX" -> frame.maxX
            "maxY" -> frame.maxY
            "midX" -> frame.midX
            "midY" -> frame.midY
            "articleFrame" -> ArticleRelativePositionedItem(
                frame = LayoutRect(
                    x = frame.x + parentInArticle.x,
                    y = frame.y + parentInArticle.y,
                    width = frame.width,
                    height = frame.height,
                ),
                firstBaseline = (displayItem as? DisplayItem.Text)?.let { textItem ->
                    textItem.padding.top + textItem.textFirstBaseline
                },
                lastBaseline = (displayItem as? DisplayItem.Text)?.let { textItem ->
                    textItem.padding.top + textItem.textLastBaseline
                },
            )
            else -> null
        }
    }

    /**
     * Only text, image, rectangle and video items are squeezable; styling and spacers are not.
     */
    val isSqueezable : Boolean get() = displayItem.let { item ->
        when (item) {
            is DisplayItem.Styling -> false
            is DisplayItem.Text,
            is DisplayItem.Image,
            is DisplayItem.Rectangle,
            is DisplayItem.Video -> true
            DisplayItem.Spacer -> false
        }
    }
}
