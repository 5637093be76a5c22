/*
 * Enumerates three media formats, EPUB, AUDIO and EPUB3, and exposes them through a cached Kotlin
 * EnumEntries list.
 */
package fi.selbenix.booklibraryui.position;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MediaType {
  EPUB,
  AUDIO,
  EPUB3;

  private static final EnumEntries<MediaType> ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<MediaType> getEntries() {
    return ENTRIES;
  }
}
