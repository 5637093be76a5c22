/*
 * Turns a BlurHash string into an opaque bitmap of a given size. decodeColors checks the hash and
 * turns it into linear RGB weights for a grid of cosine components. decodeScaling then sums those
 * cosines at each output pixel, placing the pixel inside the crop rectangle of the original image
 * so the placeholder lines up with the cropped real image. A malformed hash, a non-positive output
 * size or an original dimension of zero gives null.
 */
package fi.selbenix.maggio.library.util

import android.graphics.Bitmap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.withSign

/**
 * Decodes a BlurHash (a few characters describing an image's colours as a small cosine series) into
 * a placeholder bitmap shown while the real image loads.
 */
internal object BlurHashDecoder {
    private const val CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#$%*+,-.:;=?@[]^_{|}~"

    /**
     * Draws the part of the hashed image that [scaleDimensions] crops (its source rectangle, in the
     * original image's coordinates) at [width] x [height]. Null for a hash that doesn't decode.
     */
    fun decodeScaling(blurHash: String?, width: Int, height: Int, scaleDimensions: SkipScale.ScaleDimensions): Bitmap? {
        val colors = decodeColors(blurHash ?: return null) ?: return null
        if (width <= 0 || height <= 0) return null
        val (numX, numY) = components(blurHash)
        val d = scaleDimensions
        val originalWidth = d.originalWidth.takeIf { it > 0 }?.toDouble() ?: return null
        val originalHeight = d.originalHeight.takeIf { it > 0 }?.toDouble() ?: return null
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            // The pixel centre (y + 0.5) is mapped into the crop and then into 0..1 of the
            // original: with sourceY 0, sourceY2 equal to the original height and a height of 2, v
            // is 0.25 and 0.75.
            val v = (d.sourceY + (y + 0.5) * (d.sourceY2 - d.sourceY) / height) / originalHeight
            for (x in 0 until width) {
                val u = (d.sourceX + (x + 0.5) * (d.sourceX2 - d.sourceX) / width) / originalWidth
                var r = 0.0
                var g = 0.0
                var b = 0.0
                for (j in 0 until numY) {
                    for (i in 0 until numX) {
                        val basis = cos(PI * u * i) * cos(PI * v * j)
                        val color = colors[i + j * numX]
                        r += color[0] * basis
                        g += color[1] * basis
                        b += color[2] * basis
                    }
                }
                // Alpha is fixed at 255, and each channel is packed into its ARGB_8888 byte.
                pixels[x + y * width] = (0xff shl 24) or (linearToSrgb(r) shl 16) or (linearToSrgb(g) shl 8) or linearToSrgb(b)
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    private fun components(hash: String): Pair<Int, Int> {
        val sizeFlag = decode83(hash, 0, 1)
        // The first character packs both counts: a flag of 21 gives 4 columns and 3 rows.
        return Pair(sizeFlag % 9 + 1, sizeFlag / 9 + 1)
    }

    /** The linear RGB weight of each cosine component, or null for a malformed hash. */
    private fun decodeColors(hash: String): Array<DoubleArray>? {
        // A shorter hash can't hold the size, the maximum and the first colour read below.
        if (hash.length < 6) return null
        val (numX, numY) = components(hash)
        // Each component takes two characters after a four-character header, so 4 by 3 components
        // need 4 + 2 * 12 = 28 characters.
        if (hash.length != 4 + 2 * numX * numY || hash.any { CHARS.indexOf(it) < 0 }) return null
        val maxValue = (decode83(hash, 1, 2) + 1) / 166.0
        return Array(numX * numY) { i ->
            if (i == 0) {
                // Component 0 is the four characters from index 2, read as 24-bit RGB and turned
                // into linear values.
                val value = decode83(hash, 2, 6)
                doubleArrayOf(srgbToLinear(value shr 16), srgbToLinear((value shr 8) and 255), srgbToLinear(value and 255))
            } else {
                // Component i sits at characters 4 + 2i and 5 + 2i. Its value holds three base-19
                // digits. Each digit is shifted by 9, divided by 9 into -1..1, squared with its
                // sign kept and scaled by the maximum. A value of 180 gives -1 for red and 0 for
                // green and blue.
                val value = decode83(hash, 4 + i * 2, 6 + i * 2)
                doubleArrayOf(
                    signedSquare((value / (19 * 19) - 9) / 9.0) * maxValue,
                    signedSquare((value / 19 % 19 - 9) / 9.0) * maxValue,
                    signedSquare((value % 19 - 9) / 9.0) * maxValue,
                )
            }
        }
    }

    /**
     * Reads characters from..to-1 as base-83 digits, most significant first, each worth its
     * position in CHARS.
     */
    private fun decode83(text: String, from: Int, to: Int): Int =
        (from until to).fold(0) { value, index -> value * 83 + CHARS.indexOf(text[index]) }

    private fun signedSquare(value: Double): Double = (value * value).withSign(value)

    private fun srgbToLinear(value: Int): Double {
        val v = value / 255.0
        return if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
    }

    private fun linearToSrgb(value: Double): Int {
        val v = value.coerceIn(0.0, 1.0)
        val srgb = if (v <= 0.0031308) v * 12.92 else 1.055 * v.pow(1 / 2.4) - 0.055
        // Values outside 0..1 are clamped first, and adding 0.5 before truncating rounds to the
        // nearest level.
        return (srgb * 255 + 0.5).toInt().coerceIn(0, 255)
    }
}
