package fi.selbenix.booklibraryui.audiobooks;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

public final class PlaybackSpeedProvider {
    public static final PlaybackSpeedProvider INSTANCE = new PlaybackSpeedProvider();
    private PlaybackSpeedProvider() {
    }

    /**
     * Each speed's first field equals its list position, 0 to 7; inserting a speed means
     * renumbering the rest.
     */
    private static final List<PlaybackSpeed> speeds = Arrays.asList(
            new PlaybackSpeed(0, 0.5f, "0.5x"),
            new PlaybackSpeed(1, 0.75f, "0.75x"),
            new PlaybackSpeed(2, 1.0f, "1x"),
            new PlaybackSpeed(3, 1.1f, "1.1x"),
            new PlaybackSpeed(4, 1.25f, "1.25x"),
            new PlaybackSpeed(5, 1.5f, "1.5x"),
            new PlaybackSpeed(6, 1.75f, "1.75x"),
            new PlaybackSpeed(7, 2.0f, "2x"));

    @NonNull
    public List<PlaybackSpeed> getSpeeds() {
        // Returns the shared list itself, so set() by a caller changes it for everyone.
        return speeds;
    }

    /**
     * Must stay declared after speeds, since static fields initialise in text order. Index 2 is
     * 1.0x, so inserting earlier shifts the default.
     */
    @NonNull
    private static final PlaybackSpeed default_ = speeds.get(2);

    @NonNull
    public PlaybackSpeed getDefault() {
        return default_;
    }
}
