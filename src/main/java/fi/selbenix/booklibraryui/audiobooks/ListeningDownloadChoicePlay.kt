/*
 * Download choice that starts playback at the given position.
 */
package fi.selbenix.booklibraryui.audiobooks

internal data class ListeningDownloadChoicePlay(
    val position: Position,
) : ListeningDownloadChoice()
