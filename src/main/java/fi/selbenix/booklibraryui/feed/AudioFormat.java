/*
 * Two audio format constants, with getEntries returning a Kotlin EnumEntries list built once from
 * values().
 */
package fi.selbenix.booklibraryui.feed;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AudioFormat {
    DASH,
    MP3;

    private static final EnumEntries<AudioFormat> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<AudioFormat> getEntries() {
        return $ENTRIES;
    }
}
