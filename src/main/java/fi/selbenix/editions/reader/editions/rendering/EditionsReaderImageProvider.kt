/*
 * Serves page bitmaps by looking in the shared cache first. On a miss it renders through
 * EditionsReaderImageRenderer and stores the result. Failed renders return null and are not
 * cached, so the next request tries again.
 */
package fi.selbenix.editions.reader.editions.rendering

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.editions.reader.editions.Page

class EditionsReaderImageProvider(val displayDpiScale: Float) {
  val cache = EditionsReaderImageCache()
  val renderer = EditionsReaderImageRenderer()

  fun purgeCache() = cache.clear()

  fun requestThumbnail(page: Page): Bitmap? {
    return cache.getThumbnail(page.id)
        ?: renderer.renderThumbnail(page.paths)?.also {
          cache.setThumbnail(page.id, it)
        }
  }

  fun requestImage(
    page: Page,
    pixelSize: IntSize
  ): Bitmap? {
    val key = EditionsReaderImageKey(page.id, pixelSize)

    return cache.getImage(key)
        ?: renderer.renderImage(page.paths, pixelSize, displayDpiScale)?.also {
          cache.setImage(key, it)
        }
  }

  fun requestTiledImage(
    page: Page,
    pixelSize: IntSize
  ): PageBitmap.TiledImage? {
    val key = EditionsReaderImageKey(page.id, pixelSize)

    // The cache check and the store are separate locked calls, so two concurrent misses for one
    // key may both render; the later store replaces the earlier.
    return cache.getTiledImage(key) ?: renderer.renderTiledImage(page.paths, pixelSize, displayDpiScale)
        ?.let { PageBitmap.TiledImage(it) }
        ?.also { cache.setTiledImage(key, it) }
  }
}
