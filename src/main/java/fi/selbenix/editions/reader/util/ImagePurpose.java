/*
 * Integer codes for what a rendering is for, with a check for the two thumbnail codes and readable
 * names for logs.
 */
package fi.selbenix.editions.reader.util;

/**
 * What a rendered page image is for; thumbnails and full pages go to separate caches.
 */
public final class ImagePurpose {
    public static final int THUMBNAIL = 1;
    public static final int GRID_THUMBNAIL = 2;
    public static final int PAGE = 3;
    public static final int ZOOMED_PAGE = 4;

    private ImagePurpose() {
    }

    /**
     * True only for THUMBNAIL and GRID_THUMBNAIL; both page codes count as full size.
     */
    public static boolean isSizeThumbnail(int imagePurpose) {
        return imagePurpose == THUMBNAIL || imagePurpose == GRID_THUMBNAIL;
    }

    public static String toString(int imagePurpose) {
        switch (imagePurpose) {
            case THUMBNAIL:
                return "thumbnail";
            case GRID_THUMBNAIL:
                return "grid thumbnail";
            case PAGE:
                return "page";
            case ZOOMED_PAGE:
                return "zoomed page";
            default:
                // Codes outside 1 to 4 still print, e.g. unknown(7).
                return "unknown(" + imagePurpose + ")";
        }
    }
}
