/*
 * Sealed set of player errors; General carries only a message.
 */
package fi.selbenix.booklibraryui.audiobooks

public sealed class AudiobookPlayerError {
    public class General(public val exceptionMessage: String) : AudiobookPlayerError()
}
