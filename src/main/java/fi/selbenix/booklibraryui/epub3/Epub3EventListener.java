/*
 * Callbacks reporting that an item keyed by Guid was presented, progressed or dismissed.
 */
package fi.selbenix.booklibraryui.epub3;

import fi.selbenix.common.Guid;

public interface Epub3EventListener {
    void onPresented(Guid guid);

    void onDidProgress(Guid guid, double progress, boolean openedFromToc);

    void onDismissed(Guid guid);
}
