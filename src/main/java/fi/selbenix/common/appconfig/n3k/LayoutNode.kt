package fi.selbenix.common.appconfig.n3k

/**
 * One node of a layout tree. In the JSON each node is an object whose "type" key names the case
 * ("styling", "text", "image", "container", "forEach", "rectangle", "video", "fragment", "spacer");
 * the other keys are the node's fields.
 */
sealed class LayoutNode {
    data class StylingContent(val node: StylingContentNode) : LayoutNode()
    data class Text(val node: TextNode) : LayoutNode()
    data class Image(val node: ImageNode) : LayoutNode()
    data class ContainerContent(val node: ContainerContentNode) : LayoutNode()
    data class ForEach(val node: ForEachNode) : LayoutNode()
    data class Rectangle(val node: RectangleNode) : LayoutNode()
    data class Video(val node: VideoNode) : LayoutNode()
    data class Fragment(val node: FragmentNode) : LayoutNode()
    object Spacer : LayoutNode()
}
