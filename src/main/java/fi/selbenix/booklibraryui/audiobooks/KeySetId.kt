/*
 * Key set id bytes tagged with their source: a track or a key id.
 */
package fi.selbenix.booklibraryui.audiobooks

internal class KeySetId(
    val bytes: ByteArray,
    val source: Source,
) {
    enum class Source {
        TRACK,
        KEY_ID,
    }
}
