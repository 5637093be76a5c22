// Stand-in for the native common bitmap and palette managers of the page renderer (libmaggio_native.so): under Robolectric they hold nothing.
package fi.selbenix.editions.nativestandin;

import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Reports the renderer library as loaded; the managers it would keep per issue are not needed by
 * the placeholder renderer.
 */
@Implements(value = IssueRenderingLifecycle.class, isInAndroidSdk = false)
public class ShadowIssueRenderingLifecycle {
    @Implementation
    protected static boolean loadNativeLibraries() {
        return true;
    }

    @Implementation
    protected static void loadCommonBitmapManager(String commonManagerID, byte[] commonManagersData) {
    }

    @Implementation
    protected static void createCommonPaletteManager(String commonManagerID) {
    }

    @Implementation
    protected static void invalidateCommonBitmapManager(String commonManagerID) {
    }

    @Implementation
    protected static void invalidateCommonPaletteManager(String commonManagerID) {
    }
}
