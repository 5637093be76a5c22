/*
 * Three display states, content, loading and error, also exposed as a cached Kotlin EnumEntries
 * list.
 */
package fi.selbenix.booklibraryui.feed;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ViewState {
    CONTENT,
    LOADING,
    ERROR;

    private static final EnumEntries<ViewState> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ViewState> getEntries() {
        return $ENTRIES;
    }
}
