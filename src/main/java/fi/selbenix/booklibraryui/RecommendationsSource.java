/*
 * Names where recommendations come from, DISK or NETWORK, with $ENTRIES giving both constants in
 * declaration order.
 */
package fi.selbenix.booklibraryui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RecommendationsSource {
    DISK,
    NETWORK;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
