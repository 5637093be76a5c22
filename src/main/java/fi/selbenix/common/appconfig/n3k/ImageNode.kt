/*
 * Describes one image element of a configuration tree as a Gson-deserialized data class. Most
 * layout and appearance values are held as ExpressionTreeNode values, while mode, crop and size
 * parameters are fixed enums. Mode also converts itself to the scaled image provider's mode.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.ui.ScaledImageUrlProvider

data class ImageNode(
    val backgroundColor: ExpressionTreeNode?,
    val fallbackImage: ExpressionTreeNode?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val metadata: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val mode: Mode,
    val imageCrop: Crop,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val sizeParameters: SizeParameters,
    val source: ExpressionTreeNode,
    override val tapTarget: ExpressionTreeNode?,
    override val tapTargets: List<ExpressionTreeNode>?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
) : TappableNode {

    enum class Mode {
        /**
         * Gson matches the SerializedName strings, so constants can be renamed freely, but
         * changing a string breaks parsing of existing JSON.
         */
        @SerializedName("fit")
        FIT,

        @SerializedName("fill")
        FILL;

        /**
         * The when is exhaustive, so any new Mode constant needs its own branch here. FILL maps to
         * CROP because filling the frame is requested from the provider as a crop.
         */
        val scaledImageMode: ScaledImageUrlProvider.ScaledImageMode
            get() = when (this) {
                FIT -> {
                    ScaledImageUrlProvider.ScaledImageMode.FIT
                }

                FILL -> {
                    ScaledImageUrlProvider.ScaledImageMode.CROP
                }
            }
    }

    enum class SizeParameters {
        @SerializedName("screen")
        SCREEN,

        @SerializedName("layout")
        LAYOUT,

        @SerializedName("none")
        NONE,
    }

    enum class Crop {
        @SerializedName("none")
        NONE,

        @SerializedName("circle")
        CIRCLE,
    }

    /**
     * Each positionSwitch entry pairs a condition with alternative midY, x and y values that
     * mirror the node's own position fields.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val midY: ExpressionTreeNode?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    )
}
