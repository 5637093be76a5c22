/*
 * Holds private copies of the three media type keys that MediaTypeSerialization writes as
 * literals.
 */
package fi.selbenix.booklibraryui.position;

public final class MediaTypeSerializationKt {
  private static final String KEY_EPUB = "epub";

  private static final String KEY_AUDIO = "audio";

  private static final String KEY_EPUB3 = "epub3";
}
