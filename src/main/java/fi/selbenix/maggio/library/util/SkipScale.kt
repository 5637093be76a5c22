package fi.selbenix.maggio.library.util

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.roundToInt

internal object SkipScale {
    data class ScaleDimensions(
        val originalWidth: Int,
        val originalHeight: Int,
        val width: Int,
        val height: Int,
        val sourceX: Int,
        val sourceY: Int,
        val sourceX2: Int,
        val sourceY2: Int
    ) {
        fun replacingSize(newWidth: Int, newHeight: Int): ScaleDimensions {
            return copy(width = newWidth, height = newHeight)
        }
    }

    enum class Mode {
        STRETCH, FIT, CROP,
    }

    /**
     * Returns the largest box with the w:h aspect that fits inside the original size after
     * clamping it to w x h. A 0 dimension means w or h. Example: (800, 800, 1000, 500) clamps to
     * 800x500 and yields (800, 400).
     */
    fun boundingBox(
        _originalWidth: Int,
        _originalHeight: Int,
        w: Int,
        h: Int,
    ): Pair<Int, Int> {
        val originalWidth = if (_originalWidth == 0 || _originalWidth > w) w else _originalWidth
        val originalHeight = if (_originalHeight == 0 || _originalHeight > h) h else _originalHeight

        val imageaspect = w * originalHeight
        val screenaspect = originalWidth * h
        var width = originalWidth
        var height = originalHeight
        if (imageaspect > screenaspect)
            height = (screenaspect.toDouble() / w).roundToInt()
        else
            width = (imageaspect.toDouble() / h).roundToInt()
        return Pair(width, height)
    }

    /**
     * Returns the largest box with the originalWidth:originalHeight aspect that fits in w x h.
     * Example: (200, 100, 1000, 1000) yields (1000, 500).
     */
    fun cropBox(
        originalWidth: Int,
        originalHeight: Int,
        w: Int,
        h: Int,
    ): Pair<Int, Int> {
        val imageAspect = originalWidth.toDouble() / originalHeight
        val ratio = if (w.toDouble()/h > imageAspect)
            Pair(h * imageAspect, h.toDouble())
        else
            Pair(w.toDouble(), w.toDouble() / imageAspect)

        return Pair(ratio.first.roundToInt(), ratio.second.roundToInt())
    }

    /**
     * Places a crop box inside a w x h area around the focus point, moving it along one axis only.
     *
     * @param originalWidth The crop box width
     * @param originalHeight The crop box height
     * @param w The width of the area to crop from
     * @param h The height of the area to crop from
     */
    fun cropOrigin(
        originalWidth: Int,
        originalHeight: Int,
        w: Int,
        h: Int,
        focusX: Double,
        focusY: Double,
    ): Pair<Int, Int> {
        val x: Int
        val y: Int
        // The crop box fills the area on at least one axis, so it only needs to move along the
        // other.
        if (originalWidth < w) {
            x = selectSpan(originalWidth, w, focusX)
            y = 0
        } else {
            x = 0
            y = selectSpan(originalHeight, h, focusY)
        }

        return Pair(x, y)
    }

    /**
     * Centres a span of size on focus * outputSize, clamped to stay inside the output. Size must
     * not exceed outputSize, or coerceIn throws. Example: (500, 1000, 0.5) gives 250.
     */
    fun selectSpan(size: Int, outputSize: Int, focus: Double): Int {
        val span = outputSize.toDouble() * focus - size.toDouble() / 2.0
        return span.coerceIn(0.0, (outputSize - size).toDouble()).roundToInt()
    }

    /**
     * Computes the output size and the source area for scaling an image to the view size multiplied by the given
     * factor.
     *
     * @param imageWidth The width of the image
     * @param imageHeight The height of the image
     * @param viewWidth The width of the view
     * @param viewHeight The height of the view
     * @param factor 1 for no scaling, 2 for double size and so on.
     * @param mode The mode to use.
     * @param focusX 0-1 number referring to the horizontal position to focus on.
     * @param focusY 0-1 number referring to the vertical position to focus on.
     * @param maxFactor The largest factor allowed, 0 for no limit.
     */
    fun skipscale(
        imageWidth: Int,
        imageHeight: Int,
        viewWidth: Int,
        viewHeight: Int,
        factor: Int = 0,
        mode: Mode = Mode.FIT,
        focusX: Double = 0.0,
        focusY: Double = 0.0,
        maxFactor: Int = 0,
    ): ScaleDimensions {
        // In CROP mode an explicit 0.0 focus cannot be told apart from the default, and both
        // centre the crop.
        val fx = if (mode == Mode.CROP && focusX == 0.0) 0.5 else focusX
        val fy = if (mode == Mode.CROP && focusY == 0.0) 0.5 else focusY

        // The default factor 0 becomes 1. A maxFactor of 0 means no cap.
        val finalFactor = factor.coerceIn(1, if (maxFactor > 0) maxFactor else Int.MAX_VALUE)
        val requiredWidth = viewWidth * finalFactor
        val requiredHeight = viewHeight * finalFactor

        return when (mode) {
            Mode.STRETCH -> {
                // Each axis is capped at the image size on its own, so the aspect may change.
                val width = if (requiredWidth > imageWidth) imageWidth else requiredWidth
                val height = if (requiredHeight > imageHeight) imageHeight else requiredHeight

                ScaleDimensions(
                    originalWidth = imageWidth,
                    originalHeight = imageHeight,
                    width = width,
                    height = height,
                    sourceX = 0,
                    sourceY = 0,
                    sourceX2 = imageWidth,
                    sourceY2 = imageHeight,
                )
            }
            Mode.FIT -> {
                // The output keeps the image aspect, fits inside the required size, and never
                // exceeds the image size.
                val box = boundingBox(requiredWidth, requiredHeight, imageWidth, imageHeight)
                ScaleDimensions(
                    originalWidth = imageWidth,
                    originalHeight = imageHeight,
                    width = box.first,
                    height = box.second,
                    sourceX = 0,
                    sourceY = 0,
                    sourceX2 = imageWidth,
                    sourceY2 = imageHeight,
                )
            }
            Mode.CROP -> {
                var box = cropBox(requiredWidth, requiredHeight, imageWidth, imageHeight)
                val outerBox = box
                // Output at the required size only when it fits inside the crop box on both axes
                if (requiredWidth <= outerBox.first && requiredHeight <= outerBox.second) {
                    // Otherwise the output stays at crop-box size, so the image is never upscaled.
                    box = Pair(requiredWidth, requiredHeight)
                }

                val origin = cropOrigin(outerBox.first, outerBox.second, imageWidth, imageHeight, fx, fy)
                ScaleDimensions(
                    originalWidth = imageWidth,
                    originalHeight = imageHeight,
                    width = box.first,
                    height = box.second,
                    sourceX = origin.first,
                    sourceY = origin.second,
                    sourceX2 = origin.first + outerBox.first,
                    sourceY2 = origin.second + outerBox.second,
                )
            }
        }
    }

    fun cropAndResize(image: Bitmap, dimensions: ScaleDimensions): Bitmap {
        val cropWidth = dimensions.sourceX2 - dimensions.sourceX
        val cropHeight = dimensions.sourceY2 - dimensions.sourceY
        // Source coordinates become fractions of the original size, so the bitmap may have a
        // different resolution. Example: sourceX 250 of originalWidth 1000 on a 500-wide bitmap
        // gives 125 px.
        val cropRect = RectF(
            dimensions.sourceX.toFloat() / dimensions.originalWidth.toFloat(),
            dimensions.sourceY.toFloat() / dimensions.originalHeight.toFloat(),
            ((dimensions.sourceX + cropWidth).toFloat() / dimensions.originalWidth.toFloat()),
            ((dimensions.sourceY + cropHeight).toFloat() / dimensions.originalHeight.toFloat()),
        )
        val cropRectPx = Rect(
            (image.width * cropRect.left).toInt(),
            (image.height * cropRect.top).toInt(),
            (image.width * cropRect.right).toInt(),
            (image.height * cropRect.bottom).toInt(),
        )
        val result = Bitmap.createBitmap(image, cropRectPx.left, cropRectPx.top, cropRectPx.width(), cropRectPx.height())
        return Bitmap.createScaledBitmap(result, dimensions.width, dimensions.height, true)
    }
}
