package fi.selbenix.booklibraryui.epub3;

import org.readium.r2.shared.publication.Publication;

public final class Epub3LibraryKt {
    private static final String KEY_DRM_KEYS = "epub3_drm_keys";

    /**
     * Touching Publication forces its class to load, so a NoClassDefFoundError means the Readium
     * library is absent at runtime.
     */
    static final boolean isEpub3LibraryAvailable() {
        try {
            Publication.class.getClasses();
            return true;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }
}
