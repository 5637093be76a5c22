package fi.selbenix.maggio.library.n3k

/**
 * Collects all display items that have ids into the map, keyed by id.
 */
internal fun DisplayItem.addDisplayItems(map: MutableMap<String, Any>) {
    when (this) {
        is DisplayItem.Image -> {
            // A later item with the same id overwrites an earlier one.
            id?.let { nodeId -> map[nodeId] = this }
        }
        is DisplayItem.Rectangle -> {
            id?.let { nodeId -> map[nodeId] = this }
        }
        is DisplayItem.Styling -> {
            id?.let { nodeId -> map[nodeId] = this }
            // Recurses so ids nested inside Styling are collected too.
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

private fun <NS : EvaluationNamespaceWritable> NS.addToSelf(size: Size, offset: LayoutPoint, absoluteDefaultOffset: LayoutPoint) {
    modifySelf { self ->
        self["height"] = size.height
        self["width"] = size.width
        self["defaultX"] = offset.x
        self["defaultY"] = offset.y
        // Translation is derived from the absolute default offset, while defaultX/defaultY hold
        // the given offset.
        self["translateX"] = makeTranslateX(absoluteDefaultOffset)
        self["translateY"] = makeTranslateY(absoluteDefaultOffset)
    }
}

private fun <NS : EvaluationNamespaceWritable> NS.modifySelf(modify: (MutableMap<String, Any>) -> Unit) {
    // No-op when the namespace has no writable "self" map.
    val self = this["self"] as? MutableMapNamespace ?: return
    modify(self.values)
}

/**
 * Orders the sticky items before the non-sticky ones, keeping their relative order.
 */
internal fun List<ColumnPositionedItem>.pickStickiesFirst(): List<ColumnPositionedItem> {
    // groupBy keeps encounter order within each group, so relative order survives.
    val itemsByStickiness = groupBy { if (it.sticky != null) "stickies" else "normal" }
    val stickies = itemsByStickiness["stickies"] ?: emptyList()
    val normal = itemsByStickiness["normal"] ?: emptyList()
    return stickies + normal
}

internal fun squeezableItem(nodeId: String?, items: List<PositionedItem>): PositionedItem? {
    for (item in items) {
        // A parent is checked before its children, and the first match wins; a null nodeId matches
        // items whose nodeId is null.
        if (item.isSqueezable && item.nodeId == nodeId) return item

        // Depth-first search through the children.
        val child = squeezableItem(nodeId, item.children)
        if (child != null) return child
    }
    return null
}
