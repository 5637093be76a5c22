/*
 * Java-side wrappers around native page rasterisers that combine a base-layer, an upper-layer and
 * a stencil stream into RGB_565 bitmaps. Each wrapper allocates the destination bitmaps itself and
 * passes the config ordinal to native code. It returns the bitmaps only when the native call
 * reports success, otherwise null. The static initialiser loads the native library when the class
 * is first used.
 */
package fi.selbenix.editions.reader.rendering;

import android.graphics.Bitmap;

import java.io.InputStream;

public class MDFPageRenderer {

  static {
    System.loadLibrary("maggio_native");
  }

  public static native boolean renderPage(Bitmap bitmap, InputStream baseLayerStream, InputStream upperLayerStream, InputStream stencilStream, String cacheID, int width, int height, int bitmapConfig, boolean useGammaCorrection);
  @Deprecated
  public static native boolean renderTiledPage(Bitmap[] bitmap, InputStream baseLayerStream, InputStream upperLayerStream, InputStream stencilStream, String cacheID, int width, int height, int bitmapConfig, int tileCount, boolean useGammaCorrection);
  public static native boolean renderTiledPage2(Bitmap[] bitmap, InputStream baseLayerStream, InputStream upperLayerStream, InputStream stencilStream, String cacheID, int width, int height, int bitmapConfig, int tileCount, boolean useGammaCorrection);

  public static Bitmap renderPage(InputStream baseLayerStream, InputStream upperLayerStream, InputStream stencilStream, String cacheID, int width, int height, boolean useGammaCorrection) {
    final Bitmap.Config config = Bitmap.Config.RGB_565;
    Bitmap bitmap = Bitmap.createBitmap(width, height, config);
    // On a false native result the allocated bitmap is discarded and null is returned.
    if (renderPage(bitmap, baseLayerStream, upperLayerStream, stencilStream, cacheID, width, height, config.ordinal(), useGammaCorrection)) {
      return bitmap;
    }
    return null;
  }

  public static Bitmap[] renderTiledPage(InputStream baseLayerStream, InputStream upperLayerStream, InputStream stencilStream, String cacheID, int width, int height, boolean useGammaCorrection) {
    // Eight tiles per side, so 64 bitmaps.
    final int defaultTileCount = 8;
    return renderTiledPage(baseLayerStream, upperLayerStream, stencilStream, cacheID, width, height, useGammaCorrection, defaultTileCount);
  }

  // the last row and column of tiles also take the remainder of the size
  public static Bitmap[] renderTiledPage2(InputStream baseLayerStream, InputStream upperLayerStream, InputStream stencilStream, String cacheID, int width, int height, boolean useGammaCorrection, int tileCount) {
    final Bitmap.Config config = Bitmap.Config.RGB_565;
    int totalTileCount = tileCount * tileCount;
    Bitmap[] bitmaps = new Bitmap[totalTileCount];
    // Tiles are row-major: index i is row i / tileCount, column i % tileCount. For example,
    // 1003x802 with 4 tiles gives 250x200 tiles, a last column 253 wide and a last row 202 high,
    // so the tiles cover the page exactly.
    int tileWidth = width / tileCount;
    int tileHeight = height / tileCount;
    int lastTileWidth = tileWidth + (width % tileCount);
    int lastTileHeight = tileHeight + (height % tileCount);
    for (int i = 0; i < totalTileCount; i++) {
      int tileRow = i / tileCount;
      int tileColumn = i % tileCount;
      int lastRow = tileCount - 1;
      int lastColumn = tileCount - 1;
      int currentWidth = (tileColumn == lastColumn) ? lastTileWidth : tileWidth;
      int currentHeight = (tileRow == lastRow) ? lastTileHeight : tileHeight;
      bitmaps[i] = Bitmap.createBitmap(currentWidth, currentHeight, config);
    }

    if (renderTiledPage2(bitmaps, baseLayerStream, upperLayerStream, stencilStream, cacheID, width, height, config.ordinal(), tileCount, useGammaCorrection)) {
      return bitmaps;
    }
    return null;
  }

  @Deprecated
  public static Bitmap[] renderTiledPage(InputStream baseLayerStream, InputStream upperLayerStream, InputStream stencilStream, String cacheID, int width, int height, boolean useGammaCorrection, int tileCount) {
    final Bitmap.Config config = Bitmap.Config.RGB_565;
    int totalTileCount = tileCount * tileCount;
    Bitmap[] bitmaps = new Bitmap[totalTileCount];
    for (int i = 0; i < totalTileCount; ++i) {
      // Every tile is width / tileCount by height / tileCount, rounded down. For example, width
      // 1003 with 8 tiles gives 125-pixel tiles spanning 1000 pixels. A tileCount of zero throws
      // ArithmeticException here.
      bitmaps[i] = Bitmap.createBitmap(width / tileCount, height / tileCount, config);
    }
    if (renderTiledPage(bitmaps, baseLayerStream, upperLayerStream, stencilStream, cacheID, width, height, config.ordinal(), tileCount, useGammaCorrection)) {
      return bitmaps;
    }
    return null;
  }

}
