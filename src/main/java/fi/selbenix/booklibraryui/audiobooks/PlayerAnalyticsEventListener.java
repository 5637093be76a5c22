/*
 * Callbacks for playback start, progress and end, at whole-item and per-track level, each
 * receiving the item's non-null Guid and an int index.
 */
package fi.selbenix.booklibraryui.audiobooks;

import androidx.annotation.NonNull;

import fi.selbenix.common.Guid;

public interface PlayerAnalyticsEventListener {

    void onDidStartPlayback(@NonNull Guid guid, int index);
    void onPlaybackDidProgress(@NonNull Guid guid, int index);
    void onDidEndPlayback(@NonNull Guid guid, int index);

    void onDidStartTrackPlayback(@NonNull Guid guid, int index);
    void onTrackPlaybackDidProgress(@NonNull Guid guid, int index);
    void onDidEndTrackPlayback(@NonNull Guid guid, int index);
}
