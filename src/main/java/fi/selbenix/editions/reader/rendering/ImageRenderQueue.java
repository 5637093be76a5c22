/*
 * Turns requests for page images at a given size into deduplicated render jobs whose results are
 * cached and handed to weakly held listeners on the main thread. The public renderImage clamps the
 * requested size on a private background HandlerThread, then moves to the main thread. There it
 * either serves a memory-cache hit at once, attaches the listener to a matching pending job, or
 * creates an ImageRenderOperation and hands it to the RuleEngine. Operation callbacks are reposted
 * to the main thread before they touch mJobs or the cache. cancelRenderings detaches a listener
 * and cancels any job left with no listeners.
 */
package fi.selbenix.editions.reader.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.reader.EditionsReader;
import fi.selbenix.editions.reader.EditionsReaderGlobals;
import fi.selbenix.editions.reader.cache.ImageCache;
import fi.selbenix.editions.reader.cache.ImageCacheManager;
import fi.selbenix.editions.reader.cache.ReferenceCount;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.PageOrientation;
import fi.selbenix.editions.reader.model.Thumbnail;
import fi.selbenix.editions.reader.util.ExtendedFormatsBitmapUtils;
import fi.selbenix.editions.reader.util.ImagePurpose;
import fi.selbenix.editions.reader.util.ZoomFactor;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageRenderQueue implements Operation.Listener {

  /**
   * cacheHit is true when the image came from the memory cache and no rendering was done. In both
   * delivery paths the queue releases its image reference right after this callback returns.
   */
  public interface RenderListener {
    void onRenderImage(
      final PageOrientation pageOrientation,
      final int width,
      final int height,
      final ReferenceCount<TiledBitmap> image,
      final int imagePurpose,
      final boolean cacheHit
    );
  }

  /**
   * Bookkeeping for one pending render: the request parameters used to spot duplicates, the
   * listeners sharing the result, where to cache it, and the operation doing the work. isCancelled
   * is set once the last listener is removed, so completion skips delivery.
   */
  public static class ImageRenderJob {
    PageOrientation pageOrientation;
    int width;
    int height;
    int imagePurpose;
    /**
     * Weak references, so a pending render does not keep a listener reachable; cleared entries are
     * pruned in cancelRenderings.
     */
    ArrayList<WeakReference<RenderListener>> listeners;
    String cacheKey;
    ImageCache imageCache;
    /**
     * 1 for a single-bitmap size, 2 when the size exceeds the canvas limits, as chosen in
     * renderImageWithCheckedSize.
     */
    int legacyTileSizeDivider;
    Operation operation;
    boolean isCancelled;
  }

  /**
   * The tiled variant uses MDFPageRenderer's default grid of 8 by 8 tiles.
   */
  public static Bitmap[] drawTiledBitmapScaled(InputStream baseLayerStream, InputStream upperLayerStream, InputStream stencilStream, String cacheID, int width, int height, boolean useGammaCorrection) {
    return MDFPageRenderer.renderTiledPage(baseLayerStream, upperLayerStream, stencilStream, cacheID, width, height, useGammaCorrection);
  }

  public static Bitmap drawBitmapScaled(InputStream baseLayerStream, InputStream upperLayerStream, InputStream stencilStream, String cacheID, int width, int height, boolean useGammaCorrection) {
    return MDFPageRenderer.renderPage(baseLayerStream, upperLayerStream, stencilStream, cacheID, width, height, useGammaCorrection);
  }

  public static Bitmap drawBitmapScaled(Bitmap bitmap, int width, int height, boolean useGammaCorrection) {
    return ImagePageRenderer.renderPage(bitmap, width, height, useGammaCorrection);
  }

  /**
   * Page GUID and orientation ordinal are joined without a separator, then size and purpose
   * follow. For example, GUID "abc", ordinal 1, 800x600 and purpose 3 give "abc1:800:600:3".
   */
  public static String makeCacheKey(PageOrientation pageOrientation, int width, int height, int imagePurpose) {
    return pageOrientation.getPage().getGuid() + pageOrientation.getOrientation().ordinal() + ":" +
      width + ":" + height + ":" + imagePurpose;
  }

  private Context mContext;
  private RuleEngine mRuleEngine;
  private Handler mMainThreadHandler;
  private Handler mBackgroundThreadHandler;
  private boolean mUseGammaCorrection;
  /**
   * A job is added when it starts and removed when it finishes, when it fails, or when its last
   * listener is cancelled.
   */
  private ArrayList<ImageRenderJob> mJobs = new ArrayList<ImageRenderJob>();

  public ImageRenderQueue(final Context context, final RuleEngine ruleEngine, final int renderVersion) {
    mContext = context;
    mRuleEngine = ruleEngine;
    HandlerThread thread;
    // Each queue starts its own thread, named after this instance, for the size checks posted in
    // renderImage.
    thread = new HandlerThread(this.toString());
    thread.start();
    mBackgroundThreadHandler = new Handler(thread.getLooper());
    mMainThreadHandler = AndroidVersionUtils.mainLooperHandler();
    // Gamma correction is used from render version 2 on
    mUseGammaCorrection = (renderVersion >= 2);
  }

  /**
   * Thumbnail purposes use the thumbnail cache; every other purpose uses the full-size cache.
   */
  public static int resolveImageCacheId(final int imagePurpose) {
    return ImagePurpose.isSizeThumbnail(imagePurpose) ? ImageCacheManager.CACHE_ID_THUMBNAILS : ImageCacheManager.CACHE_ID_FULLSIZE;
  }

  public static ImageCache resolveImageCache(final int imagePurpose) {
    return EditionsReader.getInstance().getImageCache(resolveImageCacheId(imagePurpose));
  }

  /**
   * Ads (non-null ad ID) may only be rendered as thumbnails. Full-size requests return the page
   * file path.
   */
  public static String resolveRelativeImageFilename(final PageOrientation pageOrientation, final int width, final int height, final boolean sizeIsThumbnail) {
    if (pageOrientation.getPage().getAdID() != null && !sizeIsThumbnail) {
      throw new IllegalArgumentException("cannot render full size image for ads");
    }
    String foundFilePath = null;
    if (sizeIsThumbnail) {
      Assertions.assertTrue(pageOrientation.areThumbnailsProcessed());
      Assertions.assertTrue(pageOrientation.getThumbnails().size() > 0);
      // Keeps the last thumbnail, in list order, that is at least as large as the request. For
      // example, with 100x150, 200x300 and 400x600 and a request of 150x200, both larger ones fit
      // and 400x600 wins because it comes later.
      for (final Thumbnail thumbnail : pageOrientation.getThumbnails()) {
        if (width <= thumbnail.getSize().width && height <= thumbnail.getSize().height) {
          foundFilePath = thumbnail.getFileReference().getFilePath();
        }
      }
      if (foundFilePath != null) {
        return foundFilePath;
      } else {
        // fall back to the last thumbnail
        return pageOrientation.getThumbnails().get(pageOrientation.getThumbnails().size() - 1).getFileReference().getFilePath();
      }
    } else {
      return pageOrientation.getPageFileReference().getFilePath();
    }
  }

  /**
   * Load a full size image or thumbnail for the given page + orientation and return it asynchronously to the listener.
   *
   * @param listener        listener to receive result
   * @param pageOrientation page and orientation that the image is requested for
   * @param uncheckedSize   size that the caller intends to display the image in
   *
   * @see PageOrientation#getPageFileReference()
   */
  public void renderImage(final RenderListener listener,
                          final PageOrientation pageOrientation,
                          final IntSize uncheckedSize,
                          final int imagePurpose) {
    // Reading the source size may open the image file, so it runs on the background thread. The
    // job and cache work that follows is posted to the main thread, where the completion callbacks
    // also run. Any exception is logged and the request is dropped without a callback.
    mBackgroundThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        // Check that we're not requesting a larger image than source size
        final IntSize checkedSize;
        try {
          checkedSize = checkImageSize(pageOrientation, uncheckedSize, ImagePurpose.isSizeThumbnail(imagePurpose));
        } catch (Exception exp) {
          Log.error(exp);
          return;
        }
        mMainThreadHandler.post(new Runnable() {
          @Override
          public void run() {
            try {
              renderImageWithCheckedSize(listener, pageOrientation, checkedSize, imagePurpose);
            } catch (Exception exp) {
              Log.error(exp);
            }
          }
        });
      }
    });
  }

  /**
   * If either requested dimension exceeds the source, the whole source size is returned, not a
   * per-dimension clamp. For example, 2000x1000 against a 1600x1200 source gives 1600x1200. If the
   * source size cannot be read, the desired size is used unchanged.
   */
  private IntSize checkImageSize(PageOrientation pageOrientation, IntSize desiredSize, boolean sizeIsThumbnail) {
    final String relativeImageFilename = resolveRelativeImageFilename(pageOrientation, desiredSize.width, desiredSize.height, sizeIsThumbnail);
    IntSize sourceSize = desiredSize;
    try {
      if (relativeImageFilename != null) {
        // Size of the source image file
        sourceSize = ExtendedFormatsBitmapUtils.decodeSizeFromBitmapStream(
          relativeImageFilename,
          pageOrientation.getPage().getIssue().getIssueFileSource().fileStream(relativeImageFilename)
        );
      } else {
        // With no file path, the limit is the page's maximum render size for this orientation at
        // the device zoom factor.
        final Page page = pageOrientation.getPage();
        final float zoomFactor = ZoomFactor.zoomFactor(mContext);
        sourceSize = page.maximumZoomedRenderSizeForOrientation(pageOrientation.getOrientation(), zoomFactor);
      }
    } catch (Exception exp) {
      Log.error(exp);
      return desiredSize;
    }
    if (desiredSize.width > sourceSize.width || desiredSize.height > sourceSize.height) {
      return sourceSize;
    }
    return desiredSize;
  }

  private void renderImageWithCheckedSize(final RenderListener listener, final PageOrientation pageOrientation, final IntSize size, final int imagePurpose) {
    // The divider is 2 only when the canvas limits are known and the size exceeds them. While the
    // canvas is uninitialised, single-bitmap rendering (1) is assumed.
    if (EditionsReaderGlobals.CANVAS.isInitialized() && !EditionsReaderGlobals.CANVAS.isWithinMaxDimensions(size.width, size.height)) {
      // Cannot fit into one tile, use tiled rendering
      if (pageOrientation.getPage().getIssue().isNativeRenderVariant()) {
        throw new IllegalStateException("m2021 variants are not supported on this device");
      }
      renderImage(listener, pageOrientation, size.width, size.height, imagePurpose, 2);
    } else {
      renderImage(listener, pageOrientation, size.width, size.height, imagePurpose, 1);
    }
  }

  /**
   * These precondition exceptions reach the main-thread catch in the public renderImage, which
   * only logs them.
   */
  private void renderImage(final RenderListener listener, final PageOrientation pageOrientation, final int width, final int height, final int imagePurpose, final int legacyTileSizeDivider) {
    if (pageOrientation.getPage().getIssue().getIssueFileSource() == null) {
      throw new IllegalStateException("Issue must have base path");
    }
    if (width <= 0 || height <= 0) {
      throw new UnsupportedOperationException("Width and height must be more than zero (" + width + ", " + height + ")");
    }

    final int cacheID = resolveImageCacheId(imagePurpose);
    final ImageCache cache = resolveImageCache(imagePurpose);
    final String cacheKey = makeCacheKey(pageOrientation, width, height, imagePurpose);
    ReferenceCount<TiledBitmap> image;

    // Use the cached image if there is one
    image = cache.getBitmapFromMemCache(cacheKey);
    // A hit is delivered synchronously with cacheHit true, then the reference returned by the
    // lookup is released.
    if (image != null) {
      listener.onRenderImage(pageOrientation, width, height, image, imagePurpose, true);
      image.release();
      cache.getStats().log(width, height, null, null, true, null);
    } else {
      // Search for an identical job and plug into that one, if it exists
      ImageRenderJob identicalJob = null;
      // Jobs match on the same PageOrientation instance, the same width and height, and the same
      // purpose. Divider is not compared.
      for (final ImageRenderJob existingJob: mJobs) {
        // PageOrientation is compared by reference, so an equal but distinct instance starts a
        // separate job even though it has the same cache key.
        if ((existingJob.pageOrientation == pageOrientation)
          && (existingJob.width == width)
          && (existingJob.height == height)
          && (existingJob.imagePurpose == imagePurpose)) {
          identicalJob = existingJob;
          break;
        }
      }
      if (identicalJob != null) {
        Log.debug("identical job already submitted");
        // Make sure that the listener is not already listening the identical job
        boolean isAlreadyListening = false;
        // Cleared references never match, so the same listener is added at most once per job.
        for (final WeakReference<RenderListener> weakListener: identicalJob.listeners) {
          final RenderListener existingListener = weakListener.get();
          if ((existingListener != null) && (existingListener == listener)) {
            isAlreadyListening = true;
            break;
          }
        }
        if (!isAlreadyListening) {
          identicalJob.listeners.add(new WeakReference<RenderListener>(listener));
        }
        // Returning here skips the cache-stats debug dump below.
        return;
      } else {
        if (ImagePurpose.isSizeThumbnail(imagePurpose)) {
          if (!pageOrientation.areThumbnailsProcessed() || pageOrientation.getThumbnails() == null) {
            throw new IllegalStateException("Thumbnails must exist");
          }
        }
        // Queue a new job
        final ImageRenderJob newJob = new ImageRenderJob();
        newJob.pageOrientation = pageOrientation;
        newJob.width = width;
        newJob.height = height;
        newJob.listeners = new ArrayList<WeakReference<RenderListener>>();
        newJob.listeners.add(new WeakReference<RenderListener>(listener));
        newJob.imagePurpose = imagePurpose;
        newJob.cacheKey = cacheKey;
        newJob.imageCache = cache;
        newJob.legacyTileSizeDivider = legacyTileSizeDivider;
        // The job is registered before its operation starts, so a later identical request on the
        // main thread finds it.
        mJobs.add(newJob);
        startJob(newJob);
      }
    }

    if (Log.isDebug()) {
      Log.debug(cache.getStats().dumpToString());
    }
  }

  private void startJob(final ImageRenderJob job) {
    if (Log.isVerbose()) {
      Log.verbose("startJob, width: " + job.width + ", height: " + job.height + ", imagePurpose: " + ImagePurpose.toString(job.imagePurpose) + ", pageIndex: " + job.pageOrientation.getPage().getIndexInIssue());
    }
    // The job is attached as user info so the callbacks can recover it. The listener is set before
    // the operation is handed to the rule engine.
    Operation operation = new ImageRenderOperation(
      job.pageOrientation,
      job.width,
      job.height,
      job.imagePurpose,
      mUseGammaCorrection
    );
    operation.setListener(this);
    operation.setUserInfo(job);
    job.operation = operation;

    mRuleEngine.addOperation(operation);
  }

  /**
   * Removes the given listener and any cleared weak references from every job. When a job's list
   * becomes empty, its operation is cancelled and the job is flagged. Jobs are collected and
   * removed after the loop, so mJobs is not modified while it is being iterated.
   */
  public void cancelRenderings(RenderListener listener) {
    ArrayList<ImageRenderJob> jobsForCancellation = new ArrayList<ImageRenderJob>();

    // Remove the listener from any job
    for (final ImageRenderJob job: mJobs) {
      for (int listenerIndex = 0; listenerIndex < job.listeners.size(); listenerIndex++) {
        WeakReference<RenderListener> listenerRef = job.listeners.get(listenerIndex);
        RenderListener existingListener = listenerRef.get();
        if (existingListener == null || existingListener == listener) {
          job.listeners.remove(listenerRef);
          // Steps back so the element shifted into this slot is examined next.
          listenerIndex--;
          // Mark job for full cancellation if no listeners left
          if (job.listeners.size() == 0) {
            jobsForCancellation.add(job);
            job.operation.cancel();
            job.isCancelled = true;
            Log.info("Cancelling job " + job);
          }
        }
      }
    }

    if (Log.isDebug()) {
      Log.debug("found " + jobsForCancellation.size() + " jobs to be cancelled");
    }
    // Remove the cancelled jobs
    mJobs.removeAll(jobsForCancellation);
  }

  /**
   * The job is removed on the main thread, matching the thread where jobs are added.
   */
  @Override
  public void operationDidFailWithError(final Operation operation, final Exception error) {
    mMainThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        final ImageRenderJob job = (ImageRenderJob) operation.getUserInfo();
        mJobs.remove(job);
        if (!job.isCancelled) {
          for (final WeakReference<RenderListener> listener : job.listeners) {
            final RenderListener listenerRecipient = listener.get();
          }
        }
      }
    });
  }

  @Override
  public void operationDidFinish(final Operation operation, final Object result) {
    mMainThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        // The result is cached even for a cancelled job. The cache's reference-counted handle is
        // what listeners receive, and the queue releases it after delivery. The isCancelled check
        // covers cancellation that lands after Operation.run's final cancel check.
        final TiledBitmap image = (TiledBitmap) result;
        final ImageRenderJob job = (ImageRenderJob) operation.getUserInfo();
        final ImageCache imageCache = job.imageCache;
        final String cacheKey = job.cacheKey;
        final ReferenceCount<TiledBitmap> cachedImageRef = (cacheKey != null && imageCache != null) ?
                imageCache.addBitmapToCache(cacheKey, image) : null;
        mJobs.remove(job);
        if (!job.isCancelled) {
          for (final WeakReference<RenderListener> listener : job.listeners) {
            final RenderListener listenerRecipient = listener.get();
            if (listenerRecipient != null) {
              listenerRecipient.onRenderImage(job.pageOrientation, job.width, job.height, cachedImageRef, job.imagePurpose, false);
            }
          }
        }
        if (cachedImageRef != null) {
          cachedImageRef.release();
        }
      }
    });
  }
}
