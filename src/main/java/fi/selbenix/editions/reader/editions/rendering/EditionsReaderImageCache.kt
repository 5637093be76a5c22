/*
 * Keeps rendered page bitmaps in memory within a budget of a fifth of the VM's maximum heap,
 * evicting the entries with the oldest used value first. Thumbnails are keyed by page UUID and
 * full-page images by EditionsReaderImageKey. Plain and tiled images share the second map, so
 * storing one kind under a key replaces the other. Every public method locks on the instance, and
 * each setter runs purge() while still holding that lock.
 */
package fi.selbenix.editions.reader.editions.rendering

import android.graphics.Bitmap
import java.util.UUID

class EditionsReaderImageCache {
  private val thumbnails = mutableMapOf<UUID, EditionsReaderImageCacheEntry>()
  private val images = mutableMapOf<EditionsReaderImageKey, EditionsReaderImageCacheEntry>()
  /**
   * With a 512 MiB heap limit the budget is about 102 MiB; a result of 0 turns eviction off in
   * purge().
   */
  private val maxSize: Long = Runtime.getRuntime().maxMemory() / 5

  private fun purge() {
    if (maxSize == 0L) return

    // Each pass removes whichever of the two oldest entries has the earlier used value, with ties
    // evicting the image, then sums all sizes again. A single bitmap larger than the budget ends
    // up removing every entry, including the one just stored.
    while (totalSize > maxSize) {
      val leastUsedThumbnail = thumbnails.entries
          .minByOrNull { it.value.used }

      val leastUsedImage = images.entries
          .minByOrNull { it.value.used }

      if (leastUsedThumbnail != null && leastUsedImage != null) {
        if (leastUsedThumbnail.value.used.before(leastUsedImage.value.used)) {
          thumbnails.remove(leastUsedThumbnail.key)
        } else {
          images.remove(leastUsedImage.key)
        }
      } else if (leastUsedThumbnail != null) {
        thumbnails.remove(leastUsedThumbnail.key)
      } else if (leastUsedImage != null) {
        images.remove(leastUsedImage.key)
      } else {
        return
      }
    }
  }

  private val totalSize: Long
    get() {
      val thumbnailsSize = thumbnails.values.sumOf { imageMemory(it.image).toLong() }
      val imagesSize = images.values.sumOf { imageMemory(it.image).toLong() }

      return thumbnailsSize + imagesSize
    }

  fun clear() {
    synchronized(this) {
      thumbnails.clear()
      images.clear()
    }
  }

  fun getThumbnail(uuid: UUID): Bitmap? {
    synchronized(this) {
      val cachedThumbnail = thumbnails[uuid]
      cachedThumbnail?.update()

      return (cachedThumbnail?.image as? PageBitmap.Image)?.bitmap
    }
  }

  fun setThumbnail(uuid: UUID, image: Bitmap) {
    synchronized(this) {
      thumbnails[uuid] = EditionsReaderImageCacheEntry(PageBitmap.Image(image))
      purge()
    }
  }

  fun getImage(key: EditionsReaderImageKey): Bitmap? {
    synchronized(this) {
      val cachedImage = images[key]
      cachedImage?.update()

      // A hit on a tiled entry still calls update() but yields null here.
      return (cachedImage?.image as? PageBitmap.Image)?.bitmap
    }
  }

  fun setImage(key: EditionsReaderImageKey, image: Bitmap) {
    synchronized(this) {
      images[key] = EditionsReaderImageCacheEntry(PageBitmap.Image(image))
      purge()
    }
  }

  fun getTiledImage(key: EditionsReaderImageKey): PageBitmap.TiledImage? {
    synchronized(this) {
      val cachedImage = images[key]
      cachedImage?.update()

      return cachedImage?.image as? PageBitmap.TiledImage
    }
  }

  fun setTiledImage(key: EditionsReaderImageKey, image: PageBitmap.TiledImage) {
    synchronized(this) {
      images[key] = EditionsReaderImageCacheEntry(image)
      purge()
    }
  }
}

/**
 * Bytes held by a page bitmap.
 */
internal fun imageMemory(pageBitmap: PageBitmap): Int =
    when (pageBitmap) {
        is PageBitmap.Image -> pageBitmap.bitmap.byteCount
        is PageBitmap.TiledImage -> pageBitmap.tiledBitmap.sizeOf().toInt()
    }
