/*
 * Choice between a network and a local source, with getEntries returning a cached Kotlin
 * EnumEntries list of both constants.
 */
package fi.selbenix.booklibraryui.feed;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SourcePreference {
    NETWORK,
    LOCAL;

    private static final EnumEntries<SourcePreference> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<SourcePreference> getEntries() {
        return $ENTRIES;
    }
}
