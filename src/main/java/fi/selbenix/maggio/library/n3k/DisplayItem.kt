/*
 * Models the finished display items that a layout produces: text, image, rectangle, spacer,
 * styling container and video. Styling holds child items, so a tree of items can be built. Every
 * kind except Spacer implements EvaluationNamespace, exposing a few named values through get, and
 * any other name gives null. The shared members at the end use exhaustive when blocks over the
 * sealed subclasses, so adding a subclass means updating limitHeight, nodeId and nodeSize.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import android.text.SpannableString

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FloatSide
import fi.selbenix.common.appconfig.n3k.FlowAlignment
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.VideoNode
import fi.selbenix.maggio.library.news.ArticleImageMetadata
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

import kotlin.math.max
import kotlin.math.min

sealed class DisplayItem {
    /**
     * Text positions are optional expression trees (x, y, midY), with an optional list of
     * conditional position nodes, and are kept apart from the already measured size.
     */
    data class Text(
        val backgroundColor: DisplayColorVariants,
        val id: String?,
        val firstBaseline: ExpressionTreeNode?,
        val fontDescriptor: FontDescriptor,
        val foregroundColor: DisplayColorVariants,
        val letterSpacing: Double,
        val lineHeightMultiplier: Double,
        val lineSpacing: Double,
        val midY: ExpressionTreeNode?,
        val padding: EdgeInsets,
        val positionSwitch: List<TextNode.ConditionalPositionNode>?,
        val size: Size,
        override val tapTargets: List<Any>,
        val spannableString: SpannableString,
        val textFirstBaseline: Double,
        val textLastBaseline: Double,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * The padded names add padding.width or padding.height to the measured size, so a width of
         * 100 with a padding width of 16 gives 116.
         */
        override operator fun get(name: String): Any? {
            return when (name) {
                "width" -> size.width
                "height" -> size.height
                "widthWithPadding" -> size.width + padding.width
                "heightWithPadding" -> size.height + padding.height
                else -> null
            }
        }
    }

    /**
     * Image content is either a drawable that is already loaded or a URL, held in content.
     */
    data class Image(
        val backgroundColor: DisplayColorVariants,
        val content: ImageContent,
        val id: String?,
        val midY: ExpressionTreeNode?,
        val metadata: ArticleImageMetadata?,
        val mode: ImageNode.Mode,
        val imageCrop: ImageNode.Crop,
        val padding: EdgeInsets,
        val positionSwitch: List<ImageNode.ConditionalPositionNode>?,
        val size: Size,
        val sizeParameters: ImageNode.SizeParameters,
        override val tapTargets: List<Any>,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * Each image holds exactly one of the two content forms, and the image and url accessors
         * below read from it.
         */
        sealed class ImageContent {
            data class Image(val image: Drawable) : ImageContent()
            data class URL(val url: java.net.URL) : ImageContent()
        }

        /**
         * Null when content is a URL, and url is null when content is a drawable, so at most one
         * of the two accessors is non-null.
         */
        val image: Drawable?
            get() = (content as? ImageContent.Image)?.image

        val url: java.net.URL?
            get() = (content as? ImageContent.URL)?.url

        /**
         * Only width and height are exposed here; the padded names that Text supports return null
         * for images.
         */
        override operator fun get(name: String): Any? {
            return when (name) {
                "width" -> size.width
                "height" -> size.height
                else -> null
            }
        }
    }

    /**
     * A Rectangle is filled either with a single colour or with a gradient, chosen through
     * Background.
     */
    data class Rectangle(
        val background: Background,
        val id: String?,
        val midY: ExpressionTreeNode?,
        val positionSwitch: List<RectangleNode.ConditionalPositionNode>?,
        val size: Size,
        override val tapTargets: List<Any>,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    ) : DisplayItem(), EvaluationNamespace {
        sealed class Background {
            data class Color(val color: DisplayColorVariants) : Background()
            data class Gradient(val gradient: DisplayGradient) : Background()
        }

        override operator fun get(name: String): Any? {
            return when (name) {
                "width" -> size.width
                "height" -> size.height
                else -> null
            }
        }
    }

    /**
     * Spacer is a single shared object with no id, no size and no tap targets.
     */
    data object Spacer : DisplayItem() {
        override val tapTargets: List<Any> = listOf()
    }

    /**
     * anchor is the only var in this class. Because Styling is a data class, changing anchor also
     * changes equals and hashCode for an instance that is already stored in a hashed collection.
     */
    data class Styling(
        var anchor: String?,
        val backgroundColor: DisplayColorVariants,
        val bindings: List<Map<String, ExpressionTreeNode>>,
        val borderColor: DisplayColorVariants?,
        val borderWidth: Double?,
        val childLayout: ChildLayout,
        val cornerRadius: Double,
        val children: List<DisplayItem>,
        val columnSpan: Int,
        val float: FloatSide?,
        val height: Double?,
        val id: String?,
        val listLayoutStyle: NewsListCellLayoutStyle?,
        val maxY: ExpressionTreeNode?,
        val minHeight: ExpressionTreeNode?,
        val padding: EdgeInsets,
        val positionSwitch: List<StylingContentNode.ConditionalPositionNode>?,
        val rowScrollEnabled: Boolean,
        val scrollBackground: DisplayColorVariants?,
        val shadow: DisplayShadow?,
        val sizingNames: Map<String, Any> = emptyMap(),
        val squeezeOrder: List<String>,
        val sticky: Sticky?,
        override val tapTargets: List<Any>,
        val width: Double?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * Children are either stacked vertically or flowed horizontally with a given alignment.
         */
        sealed class ChildLayout {
            data object LinearVertical : ChildLayout()
            data class FlowHorizontal(val flowAlignment: FlowAlignment) : ChildLayout()
        }

        /**
         * The results differ in type: width and height are nullable Doubles, while x and y are
         * unevaluated expression trees, so callers must handle both.
         */
        override operator fun get(name: String): Any? {
            return when (name) {
                "width" -> width
                "height" -> height
                "x" -> x
                "y" -> y
                else -> null
            }
        }
    }

    /**
     * Video has no tapTargets constructor parameter; its tap targets are fixed in the class body.
     */
    data class Video(
        val backgroundColor: DisplayColorVariants,
        val content: VideoContent,
        val fallbackImages: List<FallbackImage>?,
        val id: String?,
        val loop: Boolean,
        val midY: ExpressionTreeNode?,
        val padding: EdgeInsets,
        val positionSwitch: List<VideoNode.ConditionalPositionNode>?,
        val size: Size,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * The only video content form is a URL, so VideoContent has a single case.
         */
        sealed interface VideoContent {
            data class URL(val url: java.net.URL) : VideoContent
        }

        /**
         * A property declared in the class body is left out of the data class equals, hashCode and
         * copy, so two videos compare the same whatever their tap targets.
         */
        override val tapTargets: List<IgnoreTap> = listOf(IgnoreTap)

        override operator fun get(name: String): Any? {
            return when (name) {
                "width" -> size.width
                "height" -> size.height
                else -> null
            }
        }
    }

    /**
     * FallbackImage is not a DisplayItem. Its ImageContent is a separate type from
     * Image.ImageContent, even though both have the same shape, so a value of one cannot be passed
     * where the other is expected.
     */
    data class FallbackImage(val content: ImageContent, val blurhash: String?) {
        sealed class ImageContent {
            data class Image(val image: Drawable) : ImageContent()
            data class URL(val url: java.net.URL) : ImageContent()
        }
    }

    /**
     * Each subclass must supply tapTargets, either as a constructor parameter or as a fixed value.
     */
    abstract val tapTargets: List<Any>

    // Clamps the item's height to the range [0, maxHeight]; spacers and stylings are returned unchanged.
    fun limitHeight(maxHeight: Double): DisplayItem =
        when (this) {
            is Text -> copy(size = Size(size.width, max(0.0, min(size.height, maxHeight))))
            is Image -> copy(size = Size(size.width, max(0.0, min(size.height, maxHeight))))
            is Rectangle -> copy(size = Size(size.width, max(0.0, min(size.height, maxHeight))))
            is Video -> copy(size = Size(size.width, max(0.0, min(size.height, maxHeight))))
            // For example, a height of 120 with maxHeight 80 becomes 80, and any maxHeight below
            // zero gives 0 through the outer max.
            Spacer -> this
            is Styling -> this
        }

    /**
     * Null for Spacer and for any item that was built with a null id.
     */
    val nodeId: String?
        get() =
            when (this) {
                is Text -> id
                is Image -> id
                is Rectangle -> id
                is Video -> id
                is Styling -> id
                Spacer -> null
            }

    /**
     * Styling gives null here even when its own width and height are set, so callers need those
     * fields to size a container.
     */
    val nodeSize: Size?
        get() =
            when (this) {
                is Text -> size
                is Image -> size
                is Rectangle -> size
                is Video -> size
                is Styling -> null
                Spacer -> null
            }
}
