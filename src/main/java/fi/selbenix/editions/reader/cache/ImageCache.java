/*
 * Keeps rendered page images in an LruCache measured in kilobytes, each entry wrapped in a
 * ReferenceCount whose finalizer recycles every non-null bitmap of the image. The cache owns one
 * count per entry and gives it up when the entry is evicted, replaced or cleared. Each reference
 * returned by a lookup or an add carries one more count that the caller must release. Stats holds
 * only what callers log to it.
 */
package fi.selbenix.editions.reader.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.rendering.TiledBitmap;

import java.util.Locale;

/**
 * A memory cache of rendered page images, sized as a share of the app's memory. Lookups hand out
 * a retained reference that the caller releases; an image leaving the cache is recycled once no
 * one holds it.
 */
public class ImageCache {
    public static class ImageCacheParams {
        private float mMemCacheSizePercent = 0.1f;

        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            mMemCacheSizePercent = percent;
        }

        public int getMemCacheSizeKilobytes() {
            // The share is taken of the heap limit in bytes, then turned into kilobytes: 0.1 of
            // 268435456 bytes gives 26214 KB.
            return Math.round(mMemCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /**
     * Counts of cache use, for the debug log.
     */
    public static class Stats {
        private int mHits;
        private int mDecodes;
        private int mRegionDecodes;
        private long mPixels;

        public synchronized void log(int width, int height, Boolean decoded, Boolean regionDecoded, Boolean cacheHit, Boolean tiled) {
            if (Boolean.TRUE.equals(cacheHit)) {
                mHits++;
            }
            if (Boolean.TRUE.equals(decoded)) {
                mDecodes++;
                mPixels += (long) width * height;
            }
            if (Boolean.TRUE.equals(regionDecoded)) {
                mRegionDecodes++;
            }
        }

        public synchronized String dumpToString() {
            return String.format(Locale.US, "ImageCache stats: %d hits, %d decodes (%d pixels), %d region decodes", mHits, mDecodes, mPixels, mRegionDecodes);
        }
    }

    private static final ReferenceCount.Finalizer<TiledBitmap> RECYCLER = image -> {
        for (Bitmap bitmap : image.bitmaps) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    };

    private final LruCache<String, ReferenceCount<TiledBitmap>> mMemoryCache;
    private final Stats mStats = new Stats();

    public ImageCache(ImageCacheParams params) {
        // Capacity and entry sizes share the kilobyte unit, and both are kept at least 1, so a
        // tiny heap still gives a working cache and no entry weighs zero.
        mMemoryCache = new LruCache<String, ReferenceCount<TiledBitmap>>(Math.max(1, params.getMemCacheSizeKilobytes())) {
            @Override protected int sizeOf(String key, ReferenceCount<TiledBitmap> value) {
                return Math.max(1, (int) (value.get().sizeOf() / 1024));
            }

            // Runs on eviction, on replacing a key and on evictAll; it drops only the cache's
            // count, so an image a caller still holds stays usable until that caller releases it.
            @Override protected void entryRemoved(boolean evicted, String key, ReferenceCount<TiledBitmap> oldValue, ReferenceCount<TiledBitmap> newValue) {
                oldValue.release();
            }
        };
    }

    /**
     * A retained reference, or null when the key is not cached.
     */
    public synchronized ReferenceCount<TiledBitmap> getBitmapFromMemCache(String key) {
        ReferenceCount<TiledBitmap> reference = mMemoryCache.get(key);
        // Retaining under the cache lock keeps an eviction from finalizing the image between the
        // lookup and the retain.
        return reference == null ? null : reference.retain();
    }

    /**
     * Caches the image and returns a retained reference to it.
     */
    public synchronized ReferenceCount<TiledBitmap> addBitmapToCache(String key, TiledBitmap image) {
        ReferenceCount<TiledBitmap> reference = new ReferenceCount<>(image, RECYCLER);
        // The count starts at one for the cache; this retain adds the caller's, so a new image is
        // counted twice.
        reference.retain();
        mMemoryCache.put(key, reference);
        return reference;
    }

    public synchronized void clearCache() {
        Log.debug("Clearing image cache");
        mMemoryCache.evictAll();
    }

    public Stats getStats() {
        return mStats;
    }
}
