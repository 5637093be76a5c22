package fi.selbenix.editions.reader;

import fi.selbenix.editions.reader.util.DisplayResolution;

/**
 * Device facts the renderer needs, set once when the reader is configured.
 */
public enum EditionsReaderGlobals {
    CANVAS;

    private static final int MAX_DIMENSION = 4096;
    private static final int LOW_MEMORY_MAX_DIMENSION = 2048;

    private boolean mInitialized;
    private int mMaxDimension = MAX_DIMENSION;
    private DisplayResolution mDisplayResolution;

    public void setDeviceInfo(boolean lowMemory, DisplayResolution displayResolution) {
        mMaxDimension = lowMemory ? LOW_MEMORY_MAX_DIMENSION : MAX_DIMENSION;
        mDisplayResolution = displayResolution;
        mInitialized = true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public DisplayResolution getDisplayResolution() {
        return mDisplayResolution;
    }

    /**
     * Whether one bitmap of this size can be drawn on a canvas; larger pages are drawn in tiles.
     */
    public boolean isWithinMaxDimensions(int width, int height) {
        return width <= mMaxDimension && height <= mMaxDimension;
    }
}
