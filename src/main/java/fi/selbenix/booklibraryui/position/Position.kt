/*
 * Groups the optional positions for each supported media type and picks one by type.
 */
package fi.selbenix.booklibraryui.position

data class Position(val epub: EpubPosition?, val audio: AudioPosition?, val epub3: Epub3Position?) {

    /**
     * Returns the field matching the media type, or null when that format has no position.
     */
    fun value(mediaType: MediaType): Any? {
        return when (mediaType) {
            MediaType.EPUB -> epub
            MediaType.AUDIO -> audio
            MediaType.EPUB3 -> epub3
        }
    }
}
