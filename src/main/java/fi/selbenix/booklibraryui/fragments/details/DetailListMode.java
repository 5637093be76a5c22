/*
 * Single or double list layout modes, with getEntries returning a Kotlin EnumEntries list built
 * once from values().
 */
package fi.selbenix.booklibraryui.fragments.details;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DetailListMode {
    SINGLE,
    DOUBLE;

    private static final EnumEntries<DetailListMode> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<DetailListMode> getEntries() {
        return $ENTRIES;
    }
}
