package fi.selbenix.booklibraryui.imageloading;

import fi.selbenix.booklibraryui.R;

public final class CoverInfoProviderKt {
    static final int FALLBACK_DEFAULT = R.drawable.booklibraryui_missing_cover;
    static final int FALLBACK_PLAYLIST = R.drawable.booklibraryui_empty_playlist;

    /**
     * Keeps a positive value and otherwise uses the fallback when one is given. For example, 0
     * with FALLBACK_DEFAULT gives FALLBACK_DEFAULT, while -1 with null stays -1.
     */
    static final int fallbackIfZeroOrNegative(int value, Integer fallback) {
        return (value > 0 || fallback == null) ? value : fallback.intValue();
    }
}
