/*
 * Lists the filter choices for the library list and maps each one to a title string resource and
 * an icon drawable resource. getEntries returns the constants in declaration order. The two
 * getters pick a resource by switching on the constant and throw for any constant that has no
 * case, so a new constant needs a branch in both switches.
 */
package fi.selbenix.booklibraryui.controllers;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import fi.selbenix.booklibraryui.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@SuppressWarnings({"SpellCheckingInspection", "unused", "WeakerAccess"})
public enum Filter {
    // Declaration order here sets the order that getEntries returns, not the order of the switch
    // cases below.
    ALL,
    AUDIOBOOKS,
    EBOOKS,
    CURRENTLY_READING,
    COMPLETED,
    DOWNLOADED,
    MUSIC,
    PLAYLISTS,
    PODCASTS,
    UPCOMING,
    ;

    public static EnumEntries<Filter> getEntries() {
        return entries;
    }

    // Built from values() when the class initialises, after all constants exist, and the same
    // read-only list is returned on every getEntries call.
    private static final EnumEntries<Filter> entries = EnumEntriesKt.enumEntries(values());

    @StringRes
    public final int getTitleResourceId() {
        switch (this) {
            case ALL:
                return R.string.booklibraryui_filter_all;
            case PODCASTS:
                return R.string.booklibraryui_filter_podcasts;
            case AUDIOBOOKS:
                return R.string.booklibraryui_filter_audiobooks;
            // EBOOKS uses the epubs title string but the books drawable, so the two resource names
            // do not share a suffix.
            case EBOOKS:
                return R.string.booklibraryui_filter_epubs;
            case CURRENTLY_READING:
                return R.string.booklibraryui_filter_currently_reading;
            case COMPLETED:
                return R.string.booklibraryui_filter_completed;
            case DOWNLOADED:
                return R.string.booklibraryui_filter_downloaded;
            case PLAYLISTS:
                return R.string.booklibraryui_filter_playlists;
            case MUSIC:
                return R.string.booklibraryui_filter_music;
            case UPCOMING:
                return R.string.booklibraryui_filter_upcoming;
            // Reached only if a constant has no case above. All ten current constants are covered,
            // so adding a constant without a branch fails here at runtime.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @DrawableRes
    public final int getImageResourceId() {
        switch (this) {
            case ALL:
                return R.drawable.booklibraryui_filter_all;
            case PODCASTS:
                return R.drawable.booklibraryui_filter_podcasts;
            case AUDIOBOOKS:
                return R.drawable.booklibraryui_filter_audiobooks;
            case EBOOKS:
                return R.drawable.booklibraryui_filter_books;
            case CURRENTLY_READING:
                return R.drawable.booklibraryui_filter_currently_reading;
            case COMPLETED:
                return R.drawable.booklibraryui_filter_completed;
            case DOWNLOADED:
                return R.drawable.booklibraryui_filter_downloaded;
            case PLAYLISTS:
                return R.drawable.booklibraryui_filter_playlists;
            case MUSIC:
                return R.drawable.booklibraryui_filter_music;
            case UPCOMING:
                return R.drawable.booklibraryui_filter_upcoming;
            // The same rule holds as for the title switch: a missing case for a new constant
            // throws here instead of returning a drawable.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
