/*
 * Marks whether a result came from disk or network; getEntries returns a cached EnumEntries of
 * both.
 */
package fi.selbenix.booklibraryui.metadata;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ResultSource {
    DISK,
    NETWORK;

    private static final EnumEntries<ResultSource> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ResultSource> getEntries() {
        return $ENTRIES;
    }
}
