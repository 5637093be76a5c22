/*
 * Produces page bitmaps from an edition's files. Thumbnails come from decoding the thumbnail
 * stream. Full pages, whole or split into tiles, come from passing the page's three data streams
 * to MDFPageRenderer. Both page methods need all three streams; if one is missing they return null
 * after closing any that did open.
 */
package fi.selbenix.editions.reader.editions.rendering

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.editions.reader.editions.EditionPageFilePaths
import fi.selbenix.editions.reader.rendering.MDFPageRenderer
import fi.selbenix.editions.reader.rendering.TiledBitmap
import fi.selbenix.editions.reader.util.ExtendedFormatsBitmapUtils

class EditionsReaderImageRenderer {
  /**
   * Passed both to renderTiledPage2 and to the TiledBitmap wrapper, so the rendered content and
   * its wrapper agree on it.
   */
  val tileSize = 8

  fun renderThumbnail(pageImagePaths: EditionPageFilePaths): Bitmap? =
      pageImagePaths.thumbnailStream()?.let {
        ExtendedFormatsBitmapUtils.avifDecodeSampledBitmapFromStream(
          pageImagePaths.thumbnailPath,
          it,
          512,
          512
        )
      }

  fun renderImage(
    pageImagePaths: EditionPageFilePaths,
    pixelSize: IntSize,
    displayDpiScale: Float
  ): Bitmap? {
    val mdfStream = pageImagePaths.mdfStream()
    val bitmapStoreStream = pageImagePaths.bitmapStoreStream()
    val textStoreStream = pageImagePaths.textStoreStream()

    // The last flag is true for a display scale of 2.0 or more; for example, 2.625 gives true and
    // 1.5 gives false.
    return if (mdfStream != null && bitmapStoreStream != null && textStoreStream != null) {
      MDFPageRenderer.renderPage(
        mdfStream,
        bitmapStoreStream,
        textStoreStream,
        pageImagePaths.fileSource.issueContentsDir.absolutePath,
        pixelSize.width,
        pixelSize.height,
        displayDpiScale >= 2.0f
      )
    } else {
      // Close whichever streams did open, so a partial set is not left open.
      mdfStream?.close()
      bitmapStoreStream?.close()
      textStoreStream?.close()
      null
    }
  }

  fun renderTiledImage(
    pageImagePaths: EditionPageFilePaths,
    pixelSize: IntSize,
    displayDpiScale: Float
  ): TiledBitmap? {
    val mdfStream = pageImagePaths.mdfStream()
    val bitmapStoreStream = pageImagePaths.bitmapStoreStream()
    val textStoreStream = pageImagePaths.textStoreStream()

    return if (mdfStream != null && bitmapStoreStream != null && textStoreStream != null) {
      val content = MDFPageRenderer.renderTiledPage2(
        mdfStream,
        bitmapStoreStream,
        textStoreStream,
        pageImagePaths.fileSource.issueContentsDir.absolutePath,
        pixelSize.width,
        pixelSize.height,
        displayDpiScale >= 2.0f,
        tileSize
      )

      // A null render result stays null; otherwise the content is wrapped with the requested
      // width, height and tile size.
      content?.let { TiledBitmap(it, pixelSize.width, pixelSize.height, tileSize) }
    } else {
      mdfStream?.close()
      bitmapStoreStream?.close()
      textStoreStream?.close()
      null
    }
  }
}
