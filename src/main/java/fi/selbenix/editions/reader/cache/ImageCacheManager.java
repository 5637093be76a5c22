/*
 * Keeps ImageCache instances keyed by integer cache id. Each id must be registered once with
 * setUpCache before getCache can return it; an unknown id makes getCache throw, and registering an
 * id twice throws as well. The float overload builds an ImageCache from memory-size parameters,
 * and clearAllCaches clears every registered cache.
 */
package fi.selbenix.editions.reader.cache;

import android.util.SparseArray;

/**
 * Holds ImageCache objects keyed by cache id.
 */
public class ImageCacheManager {

    public static final int CACHE_ID_THUMBNAILS = 1;
    public static final int CACHE_ID_FULLSIZE = 2;

    private SparseArray<ImageCache> mCaches;

    public void setUpCache(int cacheId, float memCacheSizePercent) {
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams();
        params.setMemCacheSizePercent(memCacheSizePercent);
        setUpCache(cacheId, new ImageCache(params));
    }

    public void setUpCache(int cacheId, ImageCache cache) {
        // Duplicates are refused, so an existing cache is never silently replaced.
        if (mCaches.get(cacheId) != null) {
            throw new IllegalStateException("cache already exists: " + cacheId);
        }
        mCaches.put(cacheId, cache);
    }

    public ImageCacheManager(int nCaches) {
        // nCaches only sizes the array up front; more caches can still be added.
        mCaches = new SparseArray<ImageCache>(nCaches);
    }

    public void clearAllCaches() {
        for (int i = 0, size = mCaches.size(); i < size; i++) {
            // SparseArray is walked by position, so keyAt(i) yields each registered id in turn.
            mCaches.get(mCaches.keyAt(i)).clearCache();
        }
    }

    public ImageCache getCache(int cacheId) {
        ImageCache cache = mCaches.get(cacheId);
        if (cache == null) {
            throw new IllegalArgumentException("no such cache: " + cacheId);
        }
        return cache;
    }
}
