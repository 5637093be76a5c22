package fi.selbenix.editions.reader.loading;

import fi.selbenix.editions.reader.model.Issue;

/**
 * Told when an issue of the native-rendered variant is loaded, so its common bitmap store can be
 * handed to the renderer.
 */
public interface CommonBitmapManagerInfoLoadListener {
    boolean isCommonBitmapManagerLoaded();

    void loadedCommonBitmapManagerInfoForIssue(Issue issue);
}
