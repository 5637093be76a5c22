/*
 * Routes image decoding and size probing to a native AVIF decoder or to the shared BitmapUtils,
 * based only on whether the path ends in ".avif". The external functions are JNI entry points, so
 * their native implementation has to be loaded before an AVIF path is handled. The bitmap decode
 * paths turn any AVIF failure into a logged warning and a null bitmap, while size decoding lets
 * errors propagate.
 */
package fi.selbenix.editions.reader.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.cache.BitmapUtils
import fi.selbenix.editions.reader.cache.ImageCache

import java.io.IOException
import java.io.InputStream

object ExtendedFormatsBitmapUtils {
     @JvmStatic
     fun isAvif(filePath: String) = filePath.endsWith(".avif")

     @JvmStatic
     fun decodeSampledBitmapFromStream(
          filePath: String,
          inputStream: InputStream,
          reqWidth: Int,
          reqHeight: Int,
          cache: ImageCache,
          options: BitmapFactory.Options?
     ): Bitmap? =
          if (isAvif(filePath)) {
               // Catching Throwable also covers errors such as UnsatisfiedLinkError or
               // OutOfMemoryError from the native decode.
               try {
                    decodeAVIF(
                         inputStream,
                         reqWidth, reqHeight,
                         (options?.inPreferredConfig ?: Bitmap.Config.RGB_565).ordinal
                    )
               } catch (e: Throwable) {
                    Log.warn(e); null
               }
          } else {
               BitmapUtils.decodeSampledBitmapFromFile(
                    inputStream, reqWidth, reqHeight, cache, options)
          }

     @JvmStatic
     @Throws(IOException::class)
     fun decodeSizeFromBitmapStream(filePath: String, inputStream: InputStream): IntSize =
            if(isAvif(filePath)) {
               // This path has no catch, so native failures reach the caller.
               decodeAVIFSize(inputStream)
            } else {
               BitmapUtils.decodeSizeFromBitmapStream(inputStream)
            }

     @JvmStatic
     fun avifDecodeSampledBitmapFromStream(
          filePath: String,
          inputStream: InputStream,
          reqWidth: Int,
          reqHeight: Int
     ): Bitmap? =
          if (isAvif(filePath)) {
               try {
                    decodeAVIF(inputStream, reqWidth, reqHeight, Bitmap.Config.RGB_565.ordinal)
               } catch (e: Throwable) { Log.warn(e); null }
          } else {
               // Non-AVIF paths return null without reading the stream.
               null
          }

     @JvmStatic
     external fun decodeAVIFSize(stream: InputStream): IntSize

     @JvmStatic
     external fun decodeAVIF(
          stream: InputStream,
          reqWidth: Int,
          reqHeight: Int,
          bitmapConfigOrdinal: Int
     ): Bitmap
}
