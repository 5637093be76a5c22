/*
 * Declares one callback that is handed a View to update.
 */
package fi.selbenix.booklibraryui;

import android.view.View;

public interface FeaturedHeaderViewUpdater {
    void updateView(View view);
}
