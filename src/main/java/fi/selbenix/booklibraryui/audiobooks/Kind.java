/*
 * Three media kinds; getEntries returns a list built once from values(), avoiding the array copy
 * that each values() call makes.
 */
package fi.selbenix.booklibraryui.audiobooks;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Kind {
    BOOK,
    MUSIC,
    PODCAST;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
