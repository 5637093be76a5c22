/*
 * Names the two tab bar positions, TOP and BOTTOM, exposed in declaration order through
 * getEntries.
 */
package fi.selbenix.booklibraryui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TabBarType {

    TOP,
    BOTTOM;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

}
